/*
 * Starts the app with no server port and checks what the first start sets up: the account, the
 * accounts list and the icons. It then drops the static account and restarts, so that the second
 * round of checks sees the same values read back from storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.jalnovia.main.PEMidlet;

/** Start-up, first start and a later one. */
public class StartupTest {
    @Test
    public void firstStartCreatesTheAccountFromTheJadAndALaterStartLoadsIt() throws Exception {
        AppHarness h = AppHarness.start(null);
        try {
            h.waitForMenu();
            h.waitForStartup();
            assertEquals("samsung", PEMidlet.vendor);
            assertTrue(MailResources.screenWidth > 0);
            assertNotNull(MailResources.icons[1]);
            assertTrue(PEMidlet.firstRun);
            assertEquals("1", PEMidlet.account.getUser());
            assertEquals("127.0.0.1", PEMidlet.account.getHost());
            assertEquals(2143, PEMidlet.account.getPort());
            assertEquals("*1", PEMidlet.settings.getAccounts());
            // The password is userId followed by a fixed domain.
            assertEquals(PEMidlet.userId + "@wo.com.cn", PEMidlet.account.getPassword());
            // Kept so that the restart can be checked to load the same value.
            String password = PEMidlet.account.getPassword();

            PEMidlet.firstRun = false;
            // Cleared so the checks after restart must come from what the first start stored, not
            // from statics that are still set.
            PEMidlet.account = null;
            h.restart();
            h.waitForMenu();
            h.waitForStartup();
            assertFalse(PEMidlet.firstRun);
            assertEquals("*1", PEMidlet.settings.getAccounts());
            assertEquals("1", PEMidlet.account.getUser());
            assertEquals(password, PEMidlet.account.getPassword());
            assertEquals(2143, PEMidlet.account.getPort());
        } finally {
            h.stop();
        }
    }
}
