package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.jalnovia.main.PEMidlet;

/** Activation by text message at start. */
public class ActivationTest {
    @Test
    public void startSendsTheActivationOnceTheIdIsStored() throws Exception {
        AppHarness h = AppHarness.start(null);
        try {
            h.waitForMenu();
            h.waitForStartup();
            assertEquals(1, AppHarness.sms().size());
            String[] sms = AppHarness.sms().get(0);
            assertEquals(MailResources.serviceNumber, sms[0]);
            // generated ids: the user id "405c6" + ten digits, the IMEI digits only
            assertTrue(sms[1], sms[1].matches("ZZC#[0-9]+/405c61[0-9]{9}/samsung/microemulator-2.0/100"));
            assertEquals("ZZC#", sms[1].substring(0, 4));
            assertTrue(sms[1].contains("/" + PEMidlet.userId + "/"));
            assertEquals(PEMidlet.userId, PEMidlet.settings.getUserId());

            assertTrue(PEMidlet.isAuthorized());
            assertArrayEquals(new String[] {MailResources.serviceNumber, "CKTYX5#" + PEMidlet.userId},
                    AppHarness.sms().get(1));

            // the phone gives the same id at the next start: it is stored, so nothing is sent
            System.setProperty("com.samsung.imsi", PEMidlet.userId);
            h.restart();
            h.waitForMenu();
            h.waitForStartup();
            assertEquals(2, AppHarness.sms().size());
        } finally {
            h.stop();
        }
    }
}
