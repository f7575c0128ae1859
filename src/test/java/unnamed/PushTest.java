package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jalnovia.main.PEMidlet;

import stub.MailServer;

/**
 * Push messages sent as datagrams to the push port of the JAD's MIDlet-Push-1
 * (a free port here), and the queue and prefix rules. The app reaches the stub mail server
 * through a proxy that counts connections: one per mail check.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {
    static MailServer server;
    static AppHarness h;
    static int pushPort;
    static final AtomicInteger checks = new AtomicInteger();
    static File box;

    @BeforeClass
    public static void start() throws Exception {
        box = Files.createTempDirectory("mailbox").toFile();
        File mail = new File("stubs/mailbox/01-gbk-plain.eml");
        Files.copy(mail.toPath(), new File(box, mail.getName()).toPath());
        server = new MailServer(0, box);
        server.start();
        final ServerSocket proxy = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket a = proxy.accept();
                    checks.incrementAndGet();
                    Socket b = new Socket("127.0.0.1", server.getPort());
                    pump(a, b);
                    pump(b, a);
                }
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
        DatagramSocket probe = new DatagramSocket(0);
        pushPort = probe.getLocalPort();
        probe.close();
        Properties props = new Properties();
        props.setProperty("Mail-Port", String.valueOf(proxy.getLocalPort()));
        props.setProperty("MIDlet-Push-1", "datagram://:" + pushPort + ", com.jalnovia.main.PEMidlet, *");
        h = AppHarness.start(props);
        h.waitForMenu();
        h.waitForStartup();
    }

    @AfterClass
    public static void stop() {
        h.stop();
        server.stop();
    }

    static void pump(final Socket from, final Socket to) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } catch (Exception e) {
            }
            try {
                from.close();
                to.close();
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void push(String text) throws Exception {
        DatagramSocket s = new DatagramSocket();
        byte[] data = text.getBytes("ISO-8859-1");
        s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), pushPort));
        s.close();
    }

    /** Waits until no thread is in a mail check, and the queue is empty. */
    static void waitForChecks() {
        AppHarness.waitUntil(() -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    if (e.getClassName().equals(AppHarness.MIDLET) && e.getMethodName().equals("checkMail")) {
                        return false;
                    }
                }
            }
            return ServerMessageHandler.messageQueue.isEmpty();
        }, AppHarness.TIMEOUT);
    }

    /** A //UID push fetches the new mail and shows the alert, no key pressed. */
    @Test
    public void a_uidPushFetchesNewMailAndShowsAlert() throws Exception {
        int before = checks.get();
        push("//UID=1234");
        AppHarness.waitUntil(() -> h.current() instanceof Alert, AppHarness.TIMEOUT);
        assertEquals("\u60a8\u6536\u5230\u4e861\u5c01\u65b0\u90ae\u4ef6\uff01", ((Alert) h.current()).getString());
        assertEquals(1, PEMidlet.records.length);
        waitForChecks();
        assertEquals("one push, one check", before + 1, checks.get());
    }

    /** Only //UID (any case) starts a check; //COF and other text do nothing. */
    @Test
    public void b_onlyUidPrefixStartsACheck() throws Exception {
        int before = checks.get();
        push("//COF:1/2/");
        push("hello //UID");
        push("//uid");
        AppHarness.waitUntil(() -> checks.get() > before, AppHarness.TIMEOUT);
        waitForChecks();
        Thread.sleep(500);
        assertEquals(before + 1, checks.get());
        assertTrue(h.isRunning());
    }

    /** A //UID during a check only queues; the check's end then runs exactly one more. */
    @Test
    public void c_uidDuringACheckRunsOneMoreCheckAfterIt() throws Exception {
        int before = checks.get();
        ServerMessageHandler.messageQueue.addElement("emn"); // a check is running
        push("//UID");
        push("//UID");
        AppHarness.waitUntil(() -> ServerMessageHandler.messageQueue.size() == 3, AppHarness.TIMEOUT);
        Thread.sleep(500);
        assertEquals("queued only", before, checks.get());
        PEMidlet.instance.notifyNewMail(0); // the running check ends
        waitForChecks();
        Thread.sleep(500);
        assertEquals(before + 1, checks.get());
    }

    /** //BOM wipes the account and mails and closes the app; the next start is a first start. */
    @Test
    public void d_bomPushWipesAndExitsAndNextStartIsFirst() throws Exception {
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("acc1"));
        push("//BOM");
        AppHarness.waitUntil(() -> !h.isRunning(), AppHarness.TIMEOUT);
        assertEquals(null, RecordStore.listRecordStores());
        assertEquals(null, PEMidlet.records);

        PEMidlet.firstRun = false;
        h.restart();
        h.waitForMenu();
        h.waitForStartup();
        assertTrue(PEMidlet.firstRun);
        assertTrue(PEMidlet.records == null || PEMidlet.records.length == 0);
        assertFalse(PEMidlet.hasNewMail);
    }
}
