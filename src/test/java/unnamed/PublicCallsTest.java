/*
 * Runs one app instance at its menu against a stub mail server, which takes a free port by asking
 * for port 0. Both live in static fields: they are started once before the tests and stopped once
 * after. The tests check four things. runAndWait blocks its calling thread until OK is fired.
 * testConnection gives 0 while the server listens and -1 once it is stopped. reset clears the user
 * id and the counters record store. openUrl with an empty string sends no platform request. The
 * connection test stops the shared server itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import com.jalnovia.main.PEMidlet;

import stub.MailServer;

/** The message screen, testConnection, reset and openUrl. */
public class PublicCallsTest {
    static MailServer server;
    static AppHarness h;

    @BeforeClass
    public static void start() throws Exception {
        File box = Files.createTempDirectory("mailbox").toFile();
        server = new MailServer(0, box);
        server.start();
        h = AppHarness.startAtMenu(server.getPort());
    }

    @AfterClass
    public static void stop() {
        h.stop();
        server.stop();
    }

    @Test
    public void messageScreenBlocksItsCallerUntilOk() throws Exception {
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        final boolean[] result = new boolean[1];
        Thread caller = new Thread(() -> result[0] = new ScreenLauncher("T", "M").runAndWait());
        caller.start();
        LauncherScreen screen = h.waitFor(LauncherScreen.class);
        // The pause gives runAndWait time to return if it did not block; the caller still being
        // alive afterwards shows that it waits.
        Thread.sleep(500);
        assertTrue(caller.isAlive());
        h.fire(MailResources.okCommand, screen);
        caller.join(AppHarness.TIMEOUT);
        assertFalse(caller.isAlive());
        assertTrue(result[0]);
        // After OK, the display is back on the app's current screen.
        assertSame(PEMidlet.instance.getCurrentScreen(), h.current());
    }

    @Test
    public void testConnectionIsZeroWithTheServerUpAndMinusOneWithItDown() {
        assertEquals(0, new MailClient(PEMidlet.instance).testConnection());
        server.stop();
        AppHarness.waitUntil(() -> { // the port may take a moment to close
            try {
                // A successful connect means the port is still open, so the wait goes on.
                new Socket("127.0.0.1", server.getPort()).close();
                return false;
            } catch (IOException e) {
                return true;
            }
        }, AppHarness.TIMEOUT);
        assertEquals(-1, new MailClient(PEMidlet.instance).testConnection());
    }

    @Test
    public void resetClearsUserAndStoreAndOpenUrlIgnoresEmpty() throws Exception {
        final Vector<String> requests = new Vector<String>();
        // The listener records the text of every emulator message; a URL request shows up as a
        // message whose text ends with that URL.
        Message.addListener((level, title, text, e) -> requests.add(text));
        // The store must exist before reset, so that its absence afterwards can only be due to
        // reset.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(Counters.storeName));
        PEMidlet.instance.reset();
        assertEquals("", PEMidlet.userId);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(Counters.storeName));

        PEMidlet.openUrl("");
        PEMidlet.openUrl("http://127.0.0.1/x");
        AppHarness.waitUntil(() -> !requests.isEmpty(), AppHarness.TIMEOUT);
        // The pause lets any late message from the empty URL arrive before counting; exactly one
        // request then proves that "" produced none.
        Thread.sleep(300);
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).endsWith("http://127.0.0.1/x"));
    }
}
