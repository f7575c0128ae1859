/*
 * Drives the whole app through AppHarness against a local MailServer whose mailbox is a temp
 * directory seeded with one mail, orig1.eml. Each send is checked by parsing, with Jakarta Mail,
 * the next delv-*.eml file that the server writes into that directory. The tests run in name order
 * and share the harness, the server and the stored records, so later tests depend on earlier ones:
 * b_ expects a_'s delivery in the inbox, and the counts per folder type carry over between tests.
 * The helpers compose a mail from the menu's new-mail entry, fire the send command, then wait for
 * the sent count to grow and for every Downloader.run frame to leave the threads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jalnovia.main.PEMidlet;

/**
 * Sending mail through the program's own start against the stand-in mail server: write and send,
 * reply and forward, drafts and the outbox; and the rules of the send path.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendMailTest {
    /**
     * Shared by all tests. d_ and the sendMails test replace it with a new server on the same
     * port, so this field must always hold the running one for stop() to close it.
     */
    private static AppHarness h;
    private static stub.MailServer server;
    private static File box;

    @BeforeClass
    public static void start() throws Exception {
        // The mailbox directory. Delivered mails land beside orig1.eml, whose file name gives the
        // UID orig1 that a forward later carries.
        box = Files.createTempDirectory("box").toFile();
        // Every line ends in CRLF. The Cc header is what reply-all is checked against in b_.
        String eml = "From: =?UTF-8?B?5byg5LiJ?= <zhang@example.com>\r\nTo: me@wo.com.cn\r\n"
                + "Cc: li@example.com\r\nSubject: =?UTF-8?B?5Lya6K6u?=\r\nMessage-ID: <1@x>\r\n"
                + "Date: Mon, 1 Jan 2024 10:00:00 +0800\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nhello\r\n";
        // Written as ISO-8859-1 so that each char becomes exactly one byte; the text is all ASCII.
        Files.write(new File(box, "orig1.eml").toPath(), eml.getBytes(StandardCharsets.ISO_8859_1));
        // Port 0 lets the OS pick a free port. Once start has run, getPort returns the bound port,
        // and that is the port startAtMenu receives.
        server = new stub.MailServer(0, box);
        server.start();
        h = AppHarness.startAtMenu(server.getPort());
    }

    @AfterClass
    public static void stop() {
        h.stop();
        server.stop();
    }

    /**
     * Counts the records of one folder type, treating a null result as 0. The assertions show
     * which type is which: type 1 holds received mail, 2 the unsent outbox, 3 sent mail and 4
     * drafts.
     */
    private static int count(int type) {
        MailFolder[] r = PEMidlet.getRecords(type, null);
        return r == null ? 0 : r.length;
    }

    private static int total() {
        // All stored records of every type, or 0 while nothing is stored.
        return PEMidlet.records == null ? 0 : PEMidlet.records.length;
    }

    private static File[] delivered() {
        // Matches only the files the server wrote for a DELV, so orig1.eml and any .tmp file are
        // left out.
        File[] f = box.listFiles((d, n) -> n.startsWith("delv-") && n.endsWith(".eml"));
        // Sorting by name puts the server's clock and counter in order, so the file at index
        // before is the first delivery after the earlier ones.
        Arrays.sort(f);
        return f;
    }

    /** Waits for the next delivery and parses it. */
    private static MimeMessage nextDelivery(int before) throws Exception {
        // Polls until there are more than before files, then parses the file at that index. A
        // second delivery that arrives meanwhile does not shift which file is read.
        AppHarness.waitUntil(() -> delivered().length > before, AppHarness.TIMEOUT);
        try (InputStream in = new FileInputStream(delivered()[before])) {
            return new MimeMessage(Session.getInstance(new Properties()), in);
        }
    }

    private static String text(MimeMessage m) throws Exception {
        // A sent mail arrives here as a multipart with its text in part 0. A mail that is not
        // multipart would fail this cast.
        return (String) ((Multipart) m.getContent()).getBodyPart(0).getContent();
    }

    private static ActionScreen compose(String to, String cc, String subject, String body) {
        // Going through a fresh menu form gives each compose the same starting point, whatever
        // screen the last step left behind.
        PEMidlet.instance.setScreen(PEMidlet.instance.createForm());
        h.waitFor(MenuForm.class);
        h.select(MailResources.newMailLabel);
        ActionScreen a = h.waitFor(ActionScreen.class);
        // Form item 0 is To, 1 is Cc, 3 is Subject and 4 is the body; item 2 is left as it is.
        field(a, 0).setString(to);
        field(a, 1).setString(cc);
        field(a, 3).setString(subject);
        field(a, 4).setString(body);
        return a;
    }

    private static TextField field(Form f, int i) {
        return (TextField) f.get(i);
    }

    /** Waits until no network job (Downloader) runs. */
    private static void idle() {
        // Scans every thread's stack for a Downloader.run frame and returns true only once no
        // thread has one. This means the job started by a command has finished, not merely
        // started.
        AppHarness.waitUntil(() -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    if (e.getClassName().equals(Downloader.class.getName()) && e.getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        }, AppHarness.TIMEOUT);
    }

    private static void send() {
        // Taken before firing, so the wait below needs a new type-3 record rather than one left by
        // an earlier test.
        int sentBefore = count(3);
        h.fire(MailResources.sendCommand, h.current());
        AppHarness.waitUntil(() -> count(3) > sentBefore, AppHarness.TIMEOUT);
        // The sent record can appear before the job's thread ends. Waiting here keeps the next
        // step or test from starting while that thread is still running.
        idle();
    }

    @Test
    public void a_newMailArrivesWithWhatWasTypedAndMovesToSent() throws Exception {
        int before = delivered().length;
        compose("wang@example.com, \u8001\u674e <li@example.com>", "cc@example.com", "\u4f60\u597d Hi",
                "\u7b2c\u4e00\u884c\nline two");
        send();
        MimeMessage m = nextDelivery(before);
        // The list goes out as one value, encoded as a whole when it holds non-ASCII.
        assertEquals("wang@example.com,\u8001\u674e <li@example.com>", MimeUtility.decodeText(m.getHeader("To")[0]));
        // Cc is parsed as an address, while To is compared as decoded text because it goes out as
        // one value.
        assertEquals("cc@example.com", ((InternetAddress) m.getRecipients(Message.RecipientType.CC)[0]).getAddress());
        assertEquals("\u4f60\u597d Hi", m.getSubject());
        assertEquals("\u7b2c\u4e00\u884c\nline two", text(m));
        // A new mail carries no forwarded UID.
        assertNull(m.getHeader("X-Forward-UID"));
        // A successful send leaves nothing in the outbox.
        assertEquals(0, count(2));
        assertEquals("\u4f60\u597d Hi", PEMidlet.getRecords(3, null)[0].getSubject());
    }

    private static MailListScreen list(String label) {
        PEMidlet.instance.setScreen(PEMidlet.instance.createForm());
        h.waitFor(MenuForm.class);
        h.select(label);
        return h.waitFor(MailListScreen.class);
    }

    @Test
    public void b_replyReplyAllAndForwardCarryTheirPrefixesAndTheForwardItsUid() throws Exception {
        list(MailResources.inboxLabel);
        h.fire(MailResources.receiveCommand.getLabel());
        // The stand-in's mailbox also holds the first test's delivery, so both arrive.
        AppHarness.waitUntil(() -> count(1) == 2, AppHarness.TIMEOUT);
        idle();
        MailFolder[] inbox = PEMidlet.getRecords(1, null);
        // The two inbox entries may arrive in either order. The index is set to the entry whose
        // subject matches orig1, which the later Re:, Fw: and X-Forward-UID checks rely on.
        MailResources.savedSelectedIndex = "\u4f1a\u8bae".equals(inbox[0].getSubject()) ? 0 : 1;
        // The list is reopened after the index is set, and the commands below are fired on this
        // list.
        list(MailResources.inboxLabel);

        int before = delivered().length;
        h.fire(MailResources.replyCommand.getLabel());
        ActionScreen a = h.waitFor(ActionScreen.class);
        // The reply fills in the subject with the Re: prefix and no space after it.
        assertEquals("Re:\u4f1a\u8bae", field(a, 3).getString());
        send();
        MimeMessage m = nextDelivery(before);
        assertEquals("Re:\u4f1a\u8bae", m.getSubject());
        // A plain reply goes only to the original sender; the next line checks that it has no Cc.
        assertTrue(MimeUtility.decodeText(m.getHeader("To")[0]), MimeUtility.decodeText(m.getHeader("To")[0]).endsWith("<zhang@example.com>"));
        assertNull(m.getHeader("Cc"));
        assertNull(m.getHeader("X-Forward-UID"));

        h.waitFor(MailListScreen.class);
        h.fire(MailResources.replyAllCommand.getLabel());
        a = h.waitFor(ActionScreen.class);
        send();
        m = nextDelivery(before + 1);
        // Reply-all puts the sender first, then the original To, joined by a comma with no space.
        // The original Cc stays in Cc.
        assertTrue(MimeUtility.decodeText(m.getHeader("To")[0]).endsWith("<zhang@example.com>,me@wo.com.cn"));
        assertEquals("li@example.com", m.getHeader("Cc")[0]);

        h.waitFor(MailListScreen.class);
        h.fire(MailResources.forwardAltCommand.getLabel());
        a = h.waitFor(ActionScreen.class);
        assertEquals("Fw:\u4f1a\u8bae", field(a, 3).getString());
        // The forward's recipient is typed in here; its subject already has the Fw: prefix.
        field(a, 0).setString("fw@example.com");
        send();
        m = nextDelivery(before + 2);
        assertEquals("Fw:\u4f1a\u8bae", m.getSubject());
        assertEquals("fw@example.com", m.getHeader("To")[0]);
        // The UID is orig1.eml's file name without the extension, as the server derives it.
        assertEquals("orig1", m.getHeader("X-Forward-UID")[0]);
        // Replies and the forward add no inbox records, so the count stays at the two received
        // mails.
        assertEquals(2, count(1));
    }

    @Test
    public void c_draftReopensWithItsFieldsSavingReplacesItAndSentItMovesToSent() throws Exception {
        compose("d@example.com", "", "\u8349\u7a3f", "draft body");
        // Read after compose, so the saved draft is the only change this count sees.
        int total = total();
        h.fire(MailResources.saveCommand, h.current());
        // Saving from a new compose screen returns to the menu.
        AppHarness.waitUntil(() -> count(4) == 1 && h.current() instanceof MenuForm, AppHarness.TIMEOUT);
        assertEquals(total + 1, total());

        list(MailResources.draftLabel);
        // The fire key on the draft list reopens the selected draft; the list holds only this one.
        h.key(MailResources.keyFire);
        ActionScreen a = h.waitFor(ActionScreen.class);
        assertEquals("d@example.com", field(a, 0).getString());
        assertEquals("\u8349\u7a3f", field(a, 3).getString());
        assertEquals("draft body", field(a, 4).getString());
        field(a, 3).setString("\u8349\u7a3f 2");
        h.fire(MailResources.saveCommand, a);
        AppHarness.waitUntil(() -> h.current() instanceof MailListScreen, AppHarness.TIMEOUT);
        // Saving a reopened draft replaces its record, so the total is still one more than before
        // the first save.
        assertEquals(total + 1, total());
        assertEquals("\u8349\u7a3f 2", PEMidlet.getRecords(4, null)[0].getSubject());

        int before = delivered().length;
        // Sent by the label of the draft screen's own send command.
        h.fire(MailResources.sendCommand.getLabel());
        MimeMessage m = nextDelivery(before);
        assertEquals("\u8349\u7a3f 2", m.getSubject());
        assertEquals("draft body", text(m));
        // A sent draft is left in neither the drafts nor the outbox.
        AppHarness.waitUntil(() -> count(4) == 0 && count(2) == 0, AppHarness.TIMEOUT);
        idle();
        assertEquals("\u8349\u7a3f 2", PEMidlet.getRecords(3, null)[0].getSubject());
    }

    @Test
    public void d_stubStoppedTheMailStaysInTheOutboxAndEditedItIsSentLater() throws Exception {
        // Read before stop because the new server must bind the same port the app was started
        // with.
        int port = server.getPort();
        server.stop();
        compose("x@example.com", "", "later", "b");
        // Fired directly instead of through send(), because no type-3 record can appear while the
        // server is down.
        h.fire(MailResources.sendCommand, h.current());
        AppHarness.waitUntil(() -> h.current() instanceof Alert, AppHarness.TIMEOUT);
        idle();
        // The failed mail is kept as a single outbox record.
        assertEquals(1, count(2));
        int total = total();

        // The new server starts with an empty record of served UIDs but reuses the same mailbox
        // directory.
        server = new stub.MailServer(port, box);
        server.start();
        list(MailResources.outboxLabel);
        h.fire(MailResources.editCommand.getLabel());
        ActionScreen a = h.waitFor(ActionScreen.class);
        assertEquals("x@example.com", field(a, 0).getString());
        // Only the body is changed, and the edited text is what goes out.
        field(a, 4).setString("edited");
        int before = delivered().length;
        send();
        assertEquals("edited", text(nextDelivery(before)));
        assertEquals(0, count(2));
        // The edited mail moves from the outbox to sent, so the total is unchanged.
        assertEquals(total, total());
    }

    /**
     * sendMails: a mail that fails leaves the next ones counted; attachments of one whole 10240-byte
     * chunk and of a chunk and 30 bytes (fewer than the 34 carried over) go out whole.
     */
    @Test
    public void sendMailsCountsEachMailAndSendsAttachmentsWhole() throws Exception {
        // As in d_, the port is kept so the callback can restart the server on it.
        int port = server.getPort();
        // 10270 is 10240 plus 30.
        byte[][] files = {new byte[10240], new byte[10270]};
        MailMessage[] mails = new MailMessage[3];
        for (int i = 0; i < 3; i++) {
            mails[i] = new MailMessage();
            mails[i].setTo("att@example.com");
            mails[i].setSubject("att" + i);
            mails[i].setAccountId(PEMidlet.account.getUser());
            // Index 900+i places each attachment's file under
            // PushMail/M<index>/<fileId>.<fileType>, which is where the lines below write it.
            mails[i].setNextIndex(900 + i);
            if (i > 0) {
                // Random seeded with i fills files[i-1] with the same bytes on every run.
                new java.util.Random(i).nextBytes(files[i - 1]);
                Attachment a = new Attachment();
                a.setFileId("1");
                a.setFileType("bin");
                a.setFileName("f.bin");
                // Both attachments that must be read from disk and sent carry status code 2.
                a.setStatusCode((byte) 2);
                mails[i].setAttachments(new Attachment[] {a});
                File f = new File(h.phoneDir, "PushMail/M" + (900 + i) + "/1.bin");
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), files[i - 1]);
            }
        }
        int before = delivered().length;
        // the stub is down for the first mail only
        int sent = new MailClient(status -> {
            try {
                if (status.equals("\u5f00\u59cb\u53d1\u9001\u7b2c 1 \u5c01\u90ae\u4ef6!")) {
                    server.stop();
                } else if (status.equals("\u5f00\u59cb\u53d1\u9001\u7b2c 2 \u5c01\u90ae\u4ef6!")) {
                    // Assigned to the static field so that stop() in @AfterClass stops this new
                    // server.
                    server = new stub.MailServer(port, box);
                    server.start();
                }
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }).sendMails(mails);
        // The failed first mail is not counted; the two mails after it are.
        assertEquals(2, sent);
        for (int i = 0; i < 2; i++) {
            // Deliveries 0 and 1 are att1 and att2, which carry files[0] (10240 bytes) and
            // files[1] (10270 bytes).
            MimeMessage m = nextDelivery(before + i);
            assertEquals("att" + (i + 1), m.getSubject());
            // Body part 1 is the attachment. Its input stream undoes the transfer encoding, so its
            // bytes compare directly to the originals.
            InputStream in = ((Multipart) m.getContent()).getBodyPart(1).getInputStream();
            java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                got.write(b);
            }
            assertArrayEquals(files[i], got.toByteArray());
        }
    }

    @Test
    public void sendWithoutRecipientShowsTheAlertAndStoresNothing() {
        ActionScreen a = compose("", "", "s", "b");
        int total = total();
        h.fire(MailResources.sendCommand, a);
        Alert alert = h.waitFor(Alert.class);
        assertEquals(MailResources.noAddressMsg, alert.getString());
        // A send refused for lack of a recipient stores no record.
        assertEquals(total, total());
    }
}
