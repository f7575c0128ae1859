package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jalnovia.main.PEMidlet;

/**
 * The rules the text viewer rests on: PageLoader's decoding and wrapping, and the page window
 * TextPageCanvas pages through (to the end and back, at every window size).
 */
public class PagerRulesTest {
    static AppHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = AppHarness.start(null);
        h.waitForMenu();
    }

    @AfterClass
    public static void end() {
        h.stop();
    }

    /** Shows the text (UTF-8 with its mark) in a viewer and waits for its first page. */
    static TextPageCanvas show(String text) throws Exception {
        byte[] utf8 = text.getBytes("UTF-8");
        byte[] data = new byte[utf8.length + 3];
        data[0] = (byte) 0xEF;
        data[1] = (byte) 0xBB;
        data[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, data, 3, utf8.length);
        Files.write(new File(h.phoneDir, "t.txt").toPath(), data);
        TextPageCanvas text0 = new TextPageCanvas(new Attachment(), "t.txt", null, 0, "/phone/t.txt");
        PEMidlet.instance.setScreen(text0);
        AppHarness.waitUntil(() -> h.current() == text0 && !text0.isActive(), AppHarness.TIMEOUT);
        return text0;
    }

    /** Presses a key on the viewer and waits until its loader has served the window for it. */
    static int key(AppHarness h, TextPageCanvas text, int key) throws InterruptedException {
        h.key(key);
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(PEMidlet.instance).callSerially(handled::countDown);
        handled.await();
        AppHarness.waitUntil(() -> !text.isActive(), AppHarness.TIMEOUT);
        return text.getSelectedPage();
    }

    static String lines(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append("line ").append(i).append('\n');
        }
        return sb.toString();
    }

    /**
     * A page is the rows that fit between title and footer bar. Texts of one to four pages, the
     * last one partly filled: down to the end, then back up.
     */
    @Test
    public void pagesToTheEndAndBackAtEveryWindowSize() throws Exception {
        int rows = (MailResources.screenHeight - 46) / 25;
        for (int pages = 1; pages <= 4; pages++) {
            TextPageCanvas text = show(lines(pages * rows - 1));
            assertEquals(rows, text.getRowsPerPage());
            assertEquals(0, text.getSelectedPage());
            for (int i = 1; i <= pages; i++) {
                assertEquals(pages + " pages", Math.min(i, pages - 1) * rows, key(h, text, MailResources.keyDown));
            }
            for (int i = pages - 2; i >= -1; i--) {
                assertEquals(pages + " pages", Math.max(i, 0) * rows, key(h, text, MailResources.keyUp));
            }
            assertEquals(pages == 1 ? 0 : rows, key(h, text, MailResources.keyDown));
        }
    }

    /**
     * Lines break at spaces and around CJK characters to fit the width, keep their line ends and
     * empty lines; only an unbreakable ASCII run stays wider, and it turns sideways scrolling on.
     */
    @Test
    public void wrapsToTheWidth() {
        Font font = MailResources.mediumFont;
        int width = font.stringWidth("abcdefghij");
        String text = "aaa bbb ccc ddd\r\n\n\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u4e00\u4e8c\u4e09\u56db\u4e94";
        String[] lines = PageLoader.wrap(text, font, width);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= width);
            joined.append(line).append('|');
        }
        assertEquals("aaa bbb |ccc ddd||", joined.substring(0, 18));
        assertEquals(text.replace("\r\n", "").replace("\n", ""), joined.toString().replace("|", ""));
        assertTrue(MailResources.linesFit);

        lines = PageLoader.wrap("go http://example.com/a/very/long/path/without/spaces ok", font, width);
        assertEquals("go ", lines[0]);
        assertEquals("http://example.com/a/very/long/path/without/spaces", lines[1]);
        assertEquals(" ok", lines[2]);
        assertFalse(MailResources.linesFit);
    }

    /** A wide line gets the footer bar: right scrolls the text sideways, left back. */
    @Test
    public void wideLineScrollsSideways() throws Exception {
        TextPageCanvas text = show("http://example.com/" + lines(40).replace(' ', '_').replace('\n', '/') + "\nend");
        java.lang.reflect.Field scroll = TextPageCanvas.class.getDeclaredField("horizontalScroll");
        scroll.setAccessible(true);
        key(h, text, MailResources.keyRight);
        assertTrue((Integer) scroll.get(text) > 0);
        key(h, text, MailResources.keyLeft);
        assertEquals(0, scroll.get(text));
    }

    /** The marks MailClient writes: UTF-16LE and UTF-8 after their marks, UTF-8 without one. */
    @Test
    public void decodesTheStoredText() throws Exception {
        assertEquals("A\u4e2d", PageLoader.decode(new byte[] {(byte) 0xFF, (byte) 0xFE, 0x41, 0, 0x2d, 0x4e}, null));
        assertEquals("A\u4e2d", PageLoader.decode(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 0x41, (byte) 0xE4, (byte) 0xB8, (byte) 0xAD}, null));
        assertEquals("A\u4e2d", PageLoader.decode(new byte[] {0x41, (byte) 0xE4, (byte) 0xB8, (byte) 0xAD}, null));
    }

    /** A stored copy that is gone ends in the "no data" alert; Back leads to the viewer's return screen. */
    @Test
    public void missingFileEndsInAlert() {
        MenuForm menu = PEMidlet.instance.createForm();
        PEMidlet.instance.setScreen(new TextPageCanvas(new Attachment(), "gone.txt", menu, 0, "/phone/gone.txt"));
        AppHarness.waitUntil(() -> h.current() instanceof AlertScreen, AppHarness.TIMEOUT);
        assertEquals(MailResources.noDataMsg, ((AlertScreen) h.current()).message);
        h.fire(MailResources.backCommand, h.current());
        assertEquals(menu, h.waitFor(MenuForm.class));
    }
}
