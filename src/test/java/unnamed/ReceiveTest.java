package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import com.jalnovia.main.PEMidlet;

import stub.MailServer;

/** Receiving: the inbox's receive command against the stand-in server and stubs/mailbox. */
public class ReceiveTest {

    @Test
    public void receiveListsTheFourMailsDecodedAndThenNone() throws Exception {
        MailServer server = new MailServer(0, AppHarness.sampleMailbox());
        server.start();
        AppHarness h = AppHarness.startAtMenu(server.getPort());
        try {
            receive(h);
            h.waitUntil(() -> PEMidlet.records != null && PEMidlet.records.length == 4
                    && h.current() instanceof Alert, AppHarness.TIMEOUT);
            assertEquals("\u60a8\u6536\u5230\u4e864\u5c01\u65b0\u90ae\u4ef6\uff01", ((Alert) h.current()).getString());
            Set<String> listed = new HashSet<String>();
            for (MailFolder m : PEMidlet.records) {
                String sender = StringUtil.trimAddress(StringUtil.decodeText(m.getFrom()));
                listed.add(sender + "|" + m.getSubject());
                assertTrue(m.getDate(), StringUtil.isNumeric(m.getDate()));
                // each stored body (GBK, UTF-8 base64, quoted-printable, in alternative) ends signed
                assertTrue(sender, AttachmentCodec.fromFolder(m).getBody().trim().endsWith(sender));
            }
            assertEquals(new HashSet<String>(Arrays.asList(
                    "\u5f20\u4e09|\u4f1a\u8bae\u901a\u77e5",            // GBK, base64 words
                    "\u738b\u4e94|\u51fa\u5dee\u5b89\u6392",            // UTF-8 alternative
                    "\u8d75\u516d|\u5e74\u7ec8\u603b\u7ed3",            // UTF-8, Q words
                    "\u5b59\u4e03|\u4f1a\u8bae\u7eaa\u8981\u548c\u622a\u56fe")), listed);

            // nothing new: the job ends on the inbox, no alert, the count stays
            h.waitUntil(() -> ServerMessageHandler.messageQueue.isEmpty(), AppHarness.TIMEOUT);
            receive(h);
            h.waitUntil(() -> !(h.current() instanceof Downloader) && ServerMessageHandler.messageQueue.isEmpty(),
                    AppHarness.TIMEOUT);
            assertTrue(String.valueOf(h.current()), h.current() instanceof MailListScreen);
            assertEquals(4, PEMidlet.records.length);
        } finally {
            h.stop();
            server.stop();
        }
    }

    /** Shows the inbox and fires its receive command; waits until the job has started. */
    private static void receive(AppHarness h) {
        MailListScreen inbox = new MailListScreen(1);
        PEMidlet.instance.setScreen(inbox);
        h.waitUntil(() -> h.current() == inbox, AppHarness.TIMEOUT);
        h.fire(MailResources.receiveCommand, inbox);
        // the job's screen stays at least 100 ms (PEMidlet.setScreen): poll closely
        long end = System.currentTimeMillis() + AppHarness.TIMEOUT;
        while (!(h.current() instanceof Downloader)) {
            assertTrue("receive job not started", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }
}
