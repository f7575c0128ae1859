/*
 * Starts the app once and shares the harness across the tests. Each test writes through the app's
 * own classes, then reads back, either after h.restart or directly from the files. One test calls
 * the private isSoundAllowed by reflection over a range of time slots built around the current
 * hour. The last test points the account at a port with no listener and checks the receive job's
 * alert and the queue it leaves.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jalnovia.main.PEMidlet;

/**
 * The stored records and files (Controller, FileStore, AttachmentCodec), the quiet hours and the
 * receive job with its server down (Downloader).
 */
public class StorageTest {
    private static AppHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = AppHarness.start(null);
        h.waitForMenu();
        h.waitForStartup();
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    /**
     * A record of the given type with fixed sender and date text; only the id, type and subject
     * vary.
     */
    private static MailFolder entry(int id, int type, String subject) {
        MailFolder f = new MailFolder();
        f.setIndex(id);
        f.setAccountId("1");
        f.setFolderType(type);
        f.setSubject(subject);
        f.setFrom("\"\u5f20\u4e09\" <z@x.cn>");
        f.setDate("1704103200000");
        return f;
    }

    @Test
    public void mailListUidsAndSettingsSurviveARestart() {
        Controller c = new Controller();
        // Two records, type 7 then type 1; after the restart they come back in this order.
        assertTrue(c.saveFolders("1", new MailFolder[] {entry(2, 7, "\u4e3b\u9898"), entry(1, 1, "hi")}));
        assertTrue(c.saveIds("1", new String[] {"u2", "u1"}));
        PEMidlet.settings.setTimeSlot2("0 09:30-17:45");
        PEMidlet.settings.setSoundEnabled(false);
        // The settings are stored as the record "sys", separately from the mail list.
        c.saveRecord("sys", PEMidlet.settings, 1);

        // Nulling the statics forces the checks after the restart to read from storage.
        PEMidlet.records = null;
        PEMidlet.settings = null;
        h.restart();
        h.waitForMenu();
        h.waitForStartup();

        assertEquals(2, PEMidlet.records.length);
        // The account's mail count follows the loaded records: 2 here.
        assertEquals(2, PEMidlet.account.getMailCount());
        assertEquals(2, PEMidlet.records[0].getId());
        assertEquals(7, PEMidlet.records[0].getType());
        assertEquals("\u4e3b\u9898", PEMidlet.records[0].getSubject());
        assertEquals("\"\u5f20\u4e09\" <z@x.cn>", PEMidlet.records[0].getFrom());
        assertEquals("1704103200000", PEMidlet.records[0].getDate());
        assertEquals(1, PEMidlet.records[1].getId());
        // getRecords filters by type, so only the type-1 entry of the two is returned.
        assertEquals(1, PEMidlet.getRecords(1, null).length);
        assertArrayEquals(new String[] {"u2", "u1"}, c.loadIds("1"));
        assertEquals("0 09:30-17:45", PEMidlet.settings.getTimeSlot2());
        assertFalse(PEMidlet.settings.isSoundEnabled());
        assertEquals("*1", PEMidlet.settings.getAccounts());
    }

    @Test
    public void mailFilesRoundTripAndRewritesReplaceTheirContent() throws Exception {
        MailMessage mail = new MailMessage();
        mail.setAccountId("1");
        mail.setNextIndex(9);
        mail.setFolderId(1);
        mail.setUid("m9");
        mail.setTo("a@x.cn, b@x.cn");
        mail.setSubject("\u4e2d\u6587");
        StringBuffer body = new StringBuffer();
        // Each append adds 9 chars, so the loop stops at 40005 chars.
        while (body.length() < 40000) {
            body.append("\u6b63\u6587 line\r\n"); // over 64 KB of UTF-8: more than one writeUTF holds
        }
        mail.setBody(body.toString());
        Attachment a = new Attachment();
        a.setFileId("2");
        a.setFileName("a.txt");
        a.setFileType("txt");
        a.setSize(11);
        a.setStatusCode((byte) 0);
        Attachment b = new Attachment();
        b.setFileId("3");
        b.setFileName("p.png");
        mail.setAttachments(new Attachment[] {a, b});
        mail.setHasAttachments(true);

        FileStore fs = new FileStore();
        // Mode 1 fails on a file that is not there, while mode 3 opens it anyway. getOpenResult
        // gives 1 here and 0 when the existing file is reopened below.
        assertFalse(fs.open("1M9/mail.bdy", 1));
        assertTrue(fs.open("1M9/mail.bdy", 3));
        assertEquals(1, fs.getOpenResult());
        // The body and the attachment index go to two files under 1M9. The assertions below show
        // that fromFolder(mail.getFolder()) reads both back.
        fs.writeAll(AttachmentCodec.encodeMessage(mail));
        fs.close();
        assertTrue(fs.open("1M9/att.idx", 3));
        fs.writeAll(AttachmentCodec.encodeAttachments(mail.getAttachments()));
        fs.close();
        // Relative names are placed under PushMail inside the harness's phone directory.
        assertTrue(new java.io.File(h.phoneDir, "PushMail/1M9/mail.bdy").isFile());

        MailMessage read = AttachmentCodec.fromFolder(mail.getFolder());
        assertTrue(read.hasBody());
        assertEquals("m9", read.getUid());
        assertEquals("a@x.cn, b@x.cn", read.getTo());
        assertEquals("\u4e2d\u6587", read.getSubject());
        assertEquals(body.toString(), read.getBody());
        assertEquals(2, read.getAttachments().length);
        // Attachment b, which has only an id and a name set, still round-trips.
        assertEquals("p.png", read.getAttachments()[1].getFileName());

        // As saveAttachmentBody does: the index is read and rewritten, now with one entry less.
        a.setStatusCode((byte) 2);
        a.markUnavailable(false);
        assertTrue(fs.open("1M9/att.idx", 3));
        assertEquals(0, fs.getOpenResult());
        // Before the rewrite the old index still holds both entries.
        assertEquals(2, AttachmentCodec.decodeAttachments(fs.readAll()).length);
        byte[] shorter = AttachmentCodec.encodeAttachments(new Attachment[] {a});
        fs.writeAll(shorter);
        // After writeAll of fewer bytes the file has exactly that size, not the old length with
        // stale bytes at the end.
        assertEquals(shorter.length, fs.size());
        fs.close();
        Attachment[] index = AttachmentCodec.fromFolder(mail.getFolder()).getAttachments();
        assertEquals(1, index.length);
        assertEquals(2, index[0].getStatusCode());
        // The base path is the phone root plus PushMail, set on read rather than taken from the
        // attachment's own fields.
        assertEquals("/phone/PushMail/", index[0].getBasePath());

        // Writes go on at the position; chunks and reads start at their offset.
        assertTrue(FileStore.remove("1_temp001_.bdy"));
        assertTrue(fs.open("1_temp001_.bdy", 3));
        fs.seek(0);
        fs.write("abc".getBytes());
        fs.write("defg".getBytes());
        assertEquals(7, fs.size());
        // Reading 3 bytes from offset 2 of "abcdefg" gives "cde".
        assertEquals("cde", new String(fs.read(2, 3)));
        // A chunk that asks for more than is left returns only the rest: 7 minus 5 leaves 2 bytes.
        assertEquals("fg", new String(fs.readChunk(5, 10240)));
        fs.close();
        assertTrue(FileStore.remove("1_temp001_.bdy"));
        // Once removed, the file can no longer be opened in mode 1.
        assertFalse(fs.open("1_temp001_.bdy", 1));
        // Two bytes are too few for a body, so parseBody returns null.
        assertNull(AttachmentCodec.parseBody(new MailMessage(), new byte[] {1, 2}));
    }

    /** PEMidlet.isSoundAllowed: true when the new-mail sound may play now. */
    private static boolean soundPlays(String slot1, String slot2, boolean sound) throws Exception {
        // A fresh Settings object keeps any stored slot or flag from leaking in; the caller
        // restores the saved one.
        PEMidlet.settings = new Settings();
        PEMidlet.settings.setTimeSlot1(slot1);
        PEMidlet.settings.setTimeSlot2(slot2);
        PEMidlet.settings.setSoundEnabled(sound);
        // isSoundAllowed is private and static, hence the reflection and invoke(null).
        Method m = PEMidlet.class.getDeclaredMethod("isSoundAllowed");
        m.setAccessible(true);
        return ((Boolean) m.invoke(null)).booleanValue();
    }

    private static String hour(int h) {
        // Wraps into 0..23 and pads to two digits. At 1 o'clock, hour(-1) gives "23"; hour(9)
        // gives "09"; at 23 o'clock, hour(25) gives "01".
        h = (h + 24) % 24;
        return (h < 10 ? "0" : "") + h;
    }

    @Test
    public void quietHoursBlockTheSoundOnlyInsideAnActiveSlot() throws Exception {
        Settings saved = PEMidlet.settings;
        try {
            int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Two hours either side; near midnight the slot wraps past it.
            String around = hour(now - 2) + ":00-" + hour(now + 2) + ":00";
            String later = hour(now + 3) + ":00-" + hour(now + 4) + ":00";
            // By these cases a slot blocks the sound only when its flag is 0 and the current hour
            // lies inside it. Here both slots are flagged 1 around now, so the sound plays.
            assertTrue(soundPlays("1 " + around, "1 " + around, true));
            // Slot 1 flagged 0 around now blocks the sound, whatever slot 2 says.
            assertFalse(soundPlays("0 " + around, "1 " + later, true));
            assertFalse(soundPlays("0 " + later, "0 " + around, true));
            // A flag-0 slot that does not cover now does not block the sound.
            assertTrue(soundPlays("0 " + later, "1 " + around, true));
            // With the sound turned off the result is false even though no slot blocks.
            assertFalse(soundPlays("1 " + later, "1 " + later, false));
            // Both ends of a slot within one hour count as inside.
            String thisHour = hour(now) + ":00-" + hour(now) + ":59";
            // "HH:00-HH:59" covers the whole of the current hour.
            assertFalse(soundPlays("0 " + thisHour, "1 " + later, true));
        } finally {
            PEMidlet.settings = saved;
        }
    }

    @Test
    public void receivingWithTheServerDownReportsItAndTheListGoesOn() throws Exception {
        // Binding port 0 and then closing the socket gives a port that nothing listens on.
        ServerSocket closed = new ServerSocket(0);
        PEMidlet.account.setPort(closed.getLocalPort());
        closed.close();
        MailListScreen inbox = new MailListScreen(1);
        // The inbox is shown directly so that the receive command fires on a known list.
        PEMidlet.instance.setScreen(inbox);
        AppHarness.waitUntil(() -> h.current() == inbox, AppHarness.TIMEOUT);
        h.fire(MailResources.receiveCommand, inbox);
        AppHarness.waitUntil(() -> h.current() instanceof Alert, AppHarness.TIMEOUT);
        assertEquals(MailResources.fetchErrorMsg, ((Alert) h.current()).getString());
        assertSame(inbox, PEMidlet.instance.getCurrentScreen()); // what the alert gives way to
        // The pass left nothing queued, so the next receive or push is not refused.
        assertEquals(0, ServerMessageHandler.messageQueue.size());
    }
}
