/*
 * Reads mail in one shared app against one stub server, both set up once in receive(): it opens
 * the empty inbox, fires Receive and waits for a new inbox list holding four mails. NAME_ASCENDING
 * runs the tests in the order a_ to f_, because later tests rely on what earlier ones left behind.
 * b_ downloads both attachments, which e_ then saves and f_ deletes. d_ adds a fifth mail to the
 * stub's mailbox and receives it. The helpers open a mail by its subject, pick list entries, read
 * form fields and find stored attachment copies through reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jalnovia.main.PEMidlet;

/**
 * Reading mail through the program's own start: the stub's mails are received into the inbox,
 * then a mail is read, its attachments downloaded and opened, saved and deleted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadMailTest {
    static stub.MailServer server;
    static File box;
    static AppHarness h;
    static MailListScreen inbox;

    @BeforeClass
    public static void receive() throws Exception {
        // The mailbox directory is kept in box so that d_ can later drop a new mail file into it
        // for the server to serve.
        server = new stub.MailServer(0, box = AppHarness.sampleMailbox());
        server.start();
        h = AppHarness.startAtMenu(server.getPort());
        h.select(MailResources.inboxLabel);
        MailListScreen empty = h.waitFor(MailListScreen.class);
        h.fire(MailResources.receiveCommand, empty);
        // Receive replaces the list screen, so the wait needs a different instance from the empty
        // one; 30 seconds allows time to fetch and store all four mails.
        AppHarness.waitUntil(() -> h.current() instanceof MailListScreen && h.current() != empty
                && ((MailListScreen) h.current()).getItemCount() == 4, 30000);
        inbox = (MailListScreen) h.current();
    }

    @AfterClass
    public static void end() {
        h.stop();
        server.stop();
    }

    /** Opens the inbox mail whose subject holds the text, from the inbox list. */
    static AttachmentBrowser open(String subject) {
        MailListScreen list = h.waitFor(MailListScreen.class);
        // Type 1 is the inbox, as in the list's folderType. The loop assumes the list rows follow
        // the order of these records and that some subject contains the text.
        MailFolder[] mails = PEMidlet.getRecords(1, null);
        int index = 0;
        while (StringUtil.decodeText(mails[index].getSubject()).indexOf(subject) < 0) {
            index++;
        }
        // Moves the selection one key press at a time, waiting after each press until the index
        // has changed, so that no key is pressed before the previous one is handled; from 0 to
        // index 2 this means two presses of Down.
        while (list.getSelectedIndex() != index) {
            int from = list.getSelectedIndex();
            h.key(from < index ? MailResources.keyDown : MailResources.keyUp);
            AppHarness.waitUntil(() -> list.getSelectedIndex() != from, AppHarness.TIMEOUT);
        }
        h.key(MailResources.keyFire);
        return h.waitFor(AttachmentBrowser.class);
    }

    /**
     * Returns the text of the item labelled with the label plus a colon, or null if there is none.
     * Every item on the form is cast to StringItem.
     */
    static String field(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            StringItem item = (StringItem) form.get(i);
            if (item.getLabel().equals(label + ":")) {
                return item.getText();
            }
        }
        return null;
    }

    /** The mail shows its stored fields and decoded body; Back returns to the inbox. */
    @Test
    public void a_readMail() {
        AttachmentBrowser mail = open("\u622a\u56fe");
        assertEquals("\u9644\u4ef6\u662f\u4f1a\u8bae\u7eaa\u8981\u548c\u4e00\u5f20\u622a\u56fe\uff0c\u8bf7\u67e5\u6536\u3002\n\u5b59\u4e03\n",
                field(mail, MailResources.bodyLabel));
        assertTrue(field(mail, MailResources.senderLabel).indexOf("sunqi@example.com") >= 0);
        assertEquals("lisi@example.com", field(mail, MailResources.recipientLabel));
        assertTrue(field(mail, MailResources.dateLabel).startsWith("2024-12-18 "));
        assertEquals("\u4f1a\u8bae\u7eaa\u8981\u548c\u622a\u56fe", field(mail, MailResources.subjectLabel));
        h.fire(MailResources.backLabel);
        MailListScreen back = h.waitFor(MailListScreen.class);
        assertEquals(1, back.folderType);
        // After Back, the inbox list may still be filling, so the wait is on it showing all four
        // mails again.
        AppHarness.waitUntil(() -> back.getItemCount() == 4, AppHarness.TIMEOUT);
    }

    /** Opens the attachment list of the mail with the attachments. */
    static AttachmentListScreen attachments() {
        AttachmentBrowser mail = open("\u622a\u56fe");
        h.fire(MailResources.attachCommand, mail);
        return h.waitFor(AttachmentListScreen.class);
    }

    /**
     * Setting the selection and then firing the list's select command works like the user choosing
     * that row.
     */
    static void pick(List list, int index) {
        list.setSelectedIndex(index, true);
        h.fire(List.SELECT_COMMAND, list);
    }

    /**
     * The .txt downloads, opens, pages to its end and back; the list then says it is
     * downloaded; the .png downloads and opens; each Back returns to the list.
     */
    @Test
    public void b_attachmentsDownloadOpenAndPage() throws Exception {
        AttachmentListScreen list = attachments();
        assertEquals(2, list.size());
        assertTrue(list.getString(0).startsWith("1.notes.txt"));
        pick(list, 0);
        TextPageCanvas text = h.waitFor(TextPageCanvas.class);
        AppHarness.waitUntil(() -> !text.isActive(), AppHarness.TIMEOUT);
        // The viewer's loader is private, so reflection reads it to get the total line count,
        // which getTotalCount returns as a string.
        java.lang.reflect.Field f = TextPageCanvas.class.getDeclaredField("loader");
        f.setAccessible(true);
        int total = Integer.parseInt(((PageLoader) f.get(text)).getTotalCount());
        int rows = text.getRowsPerPage();
        // Ceiling division: for example, 50 lines at 12 rows give (50 + 11) / 12 = 5 pages, the
        // last one partly filled.
        int pages = (total + rows - 1) / rows;
        assertTrue("a long text: " + pages, pages > 3);
        // Each Down from page i - 1 moves the window to i * rows; one more Down on the last page
        // keeps it at (pages - 1) * rows.
        for (int i = 1; i < pages; i++) {
            assertEquals(i * rows, PagerRulesTest.key(h, text, MailResources.keyDown));
        }
        assertEquals((pages - 1) * rows, PagerRulesTest.key(h, text, MailResources.keyDown));
        // Up walks back to 0 one page at a time, and one more Up on the first page stays at 0.
        for (int i = pages - 2; i >= 0; i--) {
            assertEquals(i * rows, PagerRulesTest.key(h, text, MailResources.keyUp));
        }
        assertEquals(0, PagerRulesTest.key(h, text, MailResources.keyUp));
        h.fire(MailResources.backCommand, text);
        list = h.waitFor(AttachmentListScreen.class);
        // Once the attachment has been opened, its row in the recreated list ends with the
        // downloaded label.
        assertTrue(list.getString(0).endsWith(MailResources.downloadedLabel));

        pick(list, 1);
        ImageViewer image = h.waitFor(ImageViewer.class);
        // the list pushes its selection just after it shows the viewer
        AppHarness.waitUntil(() -> !MailResources.selectionStack.isEmpty(), AppHarness.TIMEOUT);
        h.fire(MailResources.backCommand, image);
        list = h.waitFor(AttachmentListScreen.class);
        assertTrue(list.getString(1).endsWith(MailResources.downloadedLabel));
        // The list restores the selection it pushed, so the image row is still selected.
        assertEquals(1, list.getSelectedIndex());
        h.fire(MailResources.backCommand, list);
        assertEquals(1, h.waitFor(MailListScreen.class).folderType);
    }

    /** A connection that ends inside an attachment's part headers ends its download with an error. */
    @Test
    public void c_downloadEndsWhenTheConnectionEndsInThePartHeaders() throws Exception {
        // A one-connection server on loopback plays a scripted mail server: it greets, accepts the
        // login, then answers the fetch with a literal announced as 60 bytes.
        java.net.ServerSocket peer = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (java.net.Socket s = peer.accept()) {
                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                s.getOutputStream().write("* OK\r\n".getBytes());
                in.readLine(); // AUTH
                s.getOutputStream().write("OK\r\n".getBytes());
                in.readLine(); // FECH x xHM[2]
                // Only one header line of the 60 announced bytes is sent; try-with-resources then
                // closes the socket, so the connection ends inside the part headers.
                s.getOutputStream().write("* 1 FECH {60}\r\nContent-Type: text/plain\r\n".getBytes());
            } catch (java.io.IOException e) {
            }
        }).start();
        // The account is pointed at the scripted server and set back afterwards, so that later
        // tests reach the stub again.
        int port = PEMidlet.account.getPort();
        PEMidlet.account.setPort(peer.getLocalPort());
        MailMessage mail = new MailMessage();
        mail.setUid("x");
        Attachment a = new Attachment();
        a.setFileId("2");
        int[] result = {0};
        // The status callback does nothing; a nonzero result means the fetch reported an error.
        Thread download = new Thread(() -> result[0] = new MailClient(status -> { }).fetchAttachment(mail, a));
        download.setDaemon(true);
        download.start();
        // The join is bounded so that a hung download leaves the thread alive and fails the
        // assertion below, not the whole run.
        download.join(10000);
        PEMidlet.account.setPort(port);
        peer.close();
        assertFalse("the download hangs", download.isAlive());
        assertTrue(result[0] != 0);
    }

    /** 7bit and quoted-printable text attachments longer than a decoding round are stored as sent. */
    @Test
    public void d_longTextAttachmentsAreStoredAsSent() throws Exception {
        StringBuilder plain = new StringBuilder();
        StringBuilder chinese = new StringBuilder();
        // 120 lines of each kind make both attachments longer than one decoding round.
        for (int i = 1; i <= 120; i++) {
            plain.append(String.format("Line %03d of the quarterly report, all figures in thousands.....\r\n", i));
            chinese.append(String.format("Line %03d \u5b63\u5ea6\u62a5\u544a\u7b2c%03d\u884c\r\n", i, i));
        }
        // each byte an escape, 24 to a line: the first decoding round, at 6,144 characters, ends inside one
        byte[] utf8 = ("R" + chinese).getBytes("UTF-8");
        StringBuilder qp = new StringBuilder("R");
        // Starts at 1 because the leading R stays a literal character; every later byte becomes an
        // =XX escape, and every 24th also ends the line with a soft break, for example i = 24
        // gives "=XX=\r\n".
        for (int i = 1; i < utf8.length; i++) {
            qp.append(String.format(i % 24 == 0 ? "=%02X=\r\n" : "=%02X", utf8[i] & 0xFF));
        }
        // The header prefix shared by both attachment parts; the transfer encoding name is
        // appended after it.
        String part = "\r\n--b\r\nContent-Type: text/plain; name=\"report.txt\"\r\nContent-Disposition: attachment\r\n"
                + "Content-Transfer-Encoding: ";
        // ISO-8859-1 writes each character as one byte, so the ASCII mail goes into the stub's
        // mailbox byte for byte and the next Receive finds it.
        Files.write(new File(box, "05-report.eml").toPath(), ("Subject: Quarterly report\r\nFrom: a@example.com\r\nDate: Thu, 19 Dec 2024 10:00:00 +0800\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\n"
                + "Content-Type: text/plain; charset=us-ascii\r\n\r\nSee the report." + part + "7bit\r\n\r\n" + plain
                + part + "quoted-printable\r\n\r\n" + qp + "\r\n--b--\r\n").getBytes("ISO-8859-1"));
        MailListScreen before = h.waitFor(MailListScreen.class);
        h.fire(MailResources.receiveCommand, before);
        // This Receive shows an Alert, which is dismissed before waiting for the list of five
        // mails.
        h.fire(Alert.DISMISS_COMMAND, h.waitFor(Alert.class));
        AppHarness.waitUntil(() -> h.current() instanceof MailListScreen && h.current() != before
                && ((MailListScreen) h.current()).getItemCount() == 5, 30000);
        AttachmentBrowser mail = open("Quarterly");
        h.fire(MailResources.attachCommand, mail);
        // The expected stored bytes: the 7bit text exactly as sent, and for the quoted-printable
        // part the decoded UTF-8, including its leading R.
        byte[][] sent = {plain.toString().getBytes("ISO-8859-1"), utf8};
        for (int i = 0; i < 2; i++) {
            AttachmentListScreen list = h.waitFor(AttachmentListScreen.class);
            pick(list, i);
            TextPageCanvas text = h.waitFor(TextPageCanvas.class);
            AppHarness.waitUntil(() -> !text.isActive(), AppHarness.TIMEOUT);
            byte[] file = Files.readAllBytes(stored(list, i).toPath());
            // a text attachment is stored as UTF-8 behind the UTF-8 mark EF BB BF
            assertArrayEquals(sent[i], Arrays.copyOfRange(file, 3, file.length));
            h.fire(MailResources.backCommand, text);
        }
        h.fire(MailResources.backCommand, h.waitFor(AttachmentListScreen.class));
        AppHarness.waitUntil(() -> h.current() instanceof MailListScreen && ((MailListScreen) h.current()).getItemCount() == 5, AppHarness.TIMEOUT);
    }

    /**
     * Waits for the app's alert screen and returns its message.
     */
    static String alert() {
        return h.waitFor(AlertScreen.class).message;
    }

    /** The stored copy of an attachment of the list's mail. */
    static File stored(AttachmentListScreen list, int index) throws Exception {
        // The list's mail is a private field, read through reflection.
        java.lang.reflect.Field f = AttachmentListScreen.class.getDeclaredField("message");
        f.setAccessible(true);
        Attachment a = ((MailMessage) f.get(list)).getAttachments()[index];
        // A stored copy lives under the file system root at the attachment's base path, then "M"
        // and the mail id, then the file id with the file type as its extension.
        return new File(h.fsRoot, a.getBasePath() + "M" + ((MailMessage) f.get(list)).getId() + "/" + a.getFileId() + "." + a.getFileType());
    }

    /** Save as writes the attachment's bytes to the chosen folder, once. */
    @Test
    public void e_saveAs() throws Exception {
        AttachmentListScreen list = attachments();
        list.setSelectedIndex(1, true);
        String label = MailResources.saveAsLabel + "...";
        // Saves twice: the first save succeeds, and the second finds the file already in the
        // folder.
        for (int i = 0; i < 2; i++) {
            h.fire(MailResources.saveAsCommand, list);
            InputDialog dialog = h.waitFor(InputDialog.class);
            // The dialog proposes "phone/" as the target folder.
            assertEquals("phone/", dialog.getString(0));
            h.fire(label);
            assertEquals(i == 0 ? MailResources.saveOkMsg : MailResources.fileExistsMsg, alert());
            h.fire(MailResources.backCommand, h.current());
            h.waitFor(AttachmentListScreen.class);
        }
        // The expected bytes come from the stub mail itself: with CRs removed, the text from the
        // blank line after the dot.png headers up to the closing boundary, decoded as MIME base64.
        String eml = new String(Files.readAllBytes(new File("stubs/mailbox/04-attachments.eml").toPath()), "ISO-8859-1").replace("\r", "");
        eml = eml.substring(eml.indexOf("\n\n", eml.indexOf("filename=\"dot.png\"")), eml.lastIndexOf("--mix-0004--"));
        byte[] png = java.util.Base64.getMimeDecoder().decode(eml.trim());
        assertArrayEquals(png, Files.readAllBytes(new File(h.phoneDir, "dot.png").toPath()));
        // The copy saved to the folder and the app's own stored copy both hold the decoded image.
        assertArrayEquals(png, Files.readAllBytes(stored(list, 1).toPath()));
        h.fire(MailResources.backCommand, list);
    }

    /**
     * Delete in the text viewer asks; no returns to the viewer, yes removes the stored copy
     * and its downloaded state (att.idx) and returns to the list; saving it then asks for a download.
     */
    @Test
    public void f_deleteAttachment() throws Exception {
        // The text attachment was downloaded by b_, so its stored copy exists here.
        AttachmentListScreen first = attachments();
        File copy = stored(first, 0);
        assertTrue(copy.exists());
        pick(first, 0);
        TextPageCanvas text = h.waitFor(TextPageCanvas.class);
        h.fire(MailResources.deleteCommand, text);
        // Cancel leaves the same viewer instance on the display.
        h.fire(MailResources.cancelCommand, h.waitFor(ChoiceScreen.class));
        assertEquals(text, h.waitFor(TextPageCanvas.class));
        h.fire(MailResources.deleteCommand, text);
        h.fire(MailResources.okCommand, h.waitFor(ChoiceScreen.class));
        // Deleting returns to a newly built attachment list, not to the first one.
        AppHarness.waitUntil(() -> h.current() instanceof AttachmentListScreen && h.current() != first, AppHarness.TIMEOUT);
        assertFalse(copy.exists());
        h.fire(MailResources.backCommand, h.current());
        AttachmentListScreen list = attachments();
        assertTrue(list.getString(0).startsWith("1.notes.txt"));
        assertFalse(list.getString(0).endsWith(MailResources.downloadedLabel));
        list.setSelectedIndex(0, true);
        h.fire(MailResources.saveAsCommand, list);
        // Without a stored copy, Save as shows this alert instead of the folder dialog.
        assertEquals("\u8bf7\u5148\u4e0b\u8f7d\u9644\u4ef6", alert());
    }
}
