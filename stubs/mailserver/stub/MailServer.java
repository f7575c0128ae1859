/*
 * STAND-IN: this is not the product's mail server. The push-mail server that MailClient talks to
 * cannot be had, so this small server stands in for it in runs and tests. It speaks MailClient's
 * protocol (see shared GAPS.md: greeting, AUTH, SACH xR, FECH xHA / xB / xHM[n] / xB[n], DELV ...
 * MSG) over a local mailbox folder of .eml files, parsing their MIME with angus-mail.
 *
 * Run: java -cp <test-classes>:<classpath> stub.MailServer <port> <mailboxDir>
 */
package stub;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in push-mail server. Mailbox = a folder of .eml files; a mail's UID is its file name
 * without ".eml" (white space replaced by '_'). Per user id (from AUTH) it remembers the UIDs it
 * has served (FECH xHA), so SACH xR lists only the others; a mail added to the folder later is new.
 * Each DELV is stored as a new "delv-....eml" in the same folder.
 */
public class MailServer {
    private final File dir;
    private int port;
    private ServerSocket server;
    private volatile boolean running;
    private Thread acceptor;
    private boolean verbose;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> served = new ConcurrentHashMap<String, Set<String>>();
    private final AtomicInteger deliveries = new AtomicInteger();
    private final Session session = Session.getInstance(new Properties());

    public MailServer(int port, File mailboxDir) {
        this.port = port;
        this.dir = mailboxDir;
    }

    public int getPort() {
        return port;
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        running = true;
        acceptor = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket s = server.accept();
                        if (!running) {
                            // accepted while stop() was closing the listening socket
                            s.close();
                            break;
                        }
                        clients.add(s);
                        Thread c = new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "mail-client");
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "mail-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
            // the port is free only once the accepting thread has left accept()
            if (acceptor != null) {
                acceptor.join();
            }
        } catch (IOException | InterruptedException e) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        MailServer ms = new MailServer(Integer.parseInt(args[0]), new File(args[1]));
        ms.verbose = true;
        ms.start();
        System.err.println("stand-in mail server on 127.0.0.1:" + ms.getPort() + ", mailbox " + ms.dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    // ---- one client ----

    private void serve(Socket s) {
        String user = "";
        try {
            InputStream in = new java.io.BufferedInputStream(s.getInputStream());
            OutputStream out = new java.io.BufferedOutputStream(s.getOutputStream());
            line(out, "* OK stand-in mail server ready");
            String cmd;
            while ((cmd = readLine(in)) != null) {
                if (cmd.length() == 0) {
                    continue; // e.g. the CRLF after a forward's "MSG {0} "
                }
                log("C: " + cmd);
                String[] w = cmd.split(" ");
                String verb = w[0].toUpperCase(Locale.ROOT);
                if (verb.equals("AUTH") && w.length > 2) {
                    user = w[2];
                    line(out, "OK");
                } else if (verb.equals("SACH")) {
                    Set<String> seen = servedTo(user);
                    StringBuilder sb = new StringBuilder();
                    for (String uid : mailbox().keySet()) {
                        if (!seen.contains(uid)) {
                            sb.append(sb.length() > 0 ? " " : "").append(uid);
                        }
                    }
                    if (sb.length() > 0) {
                        line(out, sb.toString());
                    }
                    line(out, "OK");
                } else if (verb.equals("FECH") && w.length > 2) {
                    try {
                        fetch(out, user, w[1], w[2]);
                    } catch (Exception e) { // e.g. a mail angus cannot parse
                        log("FECH failed: " + e);
                        line(out, "BAD " + e.getClass().getSimpleName());
                        line(out, "NO");
                    }
                } else if (verb.equals("DELV")) {
                    deliver(in, cmd);
                    line(out, "OK");
                } else {
                    line(out, "BAD unknown command");
                }
                out.flush();
            }
        } catch (Exception e) {
            log("connection ends: " + e);
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private void fetch(OutputStream out, String user, String uid, String item) throws Exception {
        File f = mailbox().get(uid);
        if (f == null) {
            line(out, "BAD no such mail");
            line(out, "NO");
            return;
        }
        byte[] raw = crlf(Files.readAllBytes(f.toPath()));
        MimeMessage msg = new MimeMessage(session, new ByteArrayInputStream(raw));
        List<Part> parts = topParts(msg);
        byte[] data;
        if (item.equals("xHA")) {
            servedTo(user).add(uid);
            data = headerLines(msg, false);
        } else if (item.equals("xB")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.size(); i++) {
                sb.append(i + 1).append(' ').append(group(parts.get(i), i + 1)).append("\r\n");
            }
            data = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
        } else if (item.matches("x(HM|B)\\[\\d+\\]")) {
            int n = Integer.parseInt(item.substring(item.indexOf('[') + 1, item.length() - 1));
            if (n < 1 || n > parts.size()) {
                line(out, "BAD no such part");
                line(out, "NO");
                return;
            }
            Part p = parts.get(n - 1);
            data = item.startsWith("xHM") ? headerLines(p, p == msg) : body(p);
        } else {
            line(out, "BAD unknown item");
            line(out, "NO");
            return;
        }
        if (data.length == 0) {
            line(out, "* " + uid + " FECH NIL");
            line(out, "OK");
            return;
        }
        // the ")" line follows the literal's bytes at once
        out.write(("* " + uid + " FECH {" + data.length + "}\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        line(out, ")");
        line(out, "OK");
    }

    /** The top-level parts: a multipart mail's children, else the mail itself as part 1. */
    private static List<Part> topParts(MimeMessage msg) throws Exception {
        List<Part> list = new ArrayList<Part>();
        if (msg.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) msg.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                list.add(mp.getBodyPart(i));
            }
        } else {
            list.add(msg);
        }
        return list;
    }

    /** A leaf, or for a multipart part the list of its leaves: "(leaf leaf ...)". */
    private static String group(Part p, int n) throws Exception {
        if (!p.isMimeType("multipart/*")) {
            return leaf(p, n);
        }
        StringBuilder sb = new StringBuilder("(");
        Multipart mp = (Multipart) p.getContent();
        for (int i = 0; i < mp.getCount(); i++) {
            sb.append(i > 0 ? " " : "").append(group(mp.getBodyPart(i), n));
        }
        return sb.append(')').toString();
    }

    /** ("type" "subtype" ("charset"|"name" "value") NIL NIL "encoding" decodedSize) */
    private static String leaf(Part p, int n) throws Exception {
        ContentType ct = new ContentType(p.getContentType());
        String type = ct.getPrimaryType().toLowerCase(Locale.ROOT);
        String sub = ct.getSubType().toLowerCase(Locale.ROOT);
        String name = p.getFileName();
        String param;
        if (type.equals("text") && name == null && !Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
            String cs = ct.getParameter("charset");
            param = "(\"charset\" \"" + (cs == null || cs.length() == 0 ? "us-ascii" : cs) + "\")";
        } else {
            if (name == null || name.length() == 0) {
                name = "part" + n + "." + (sub.equals("rfc822") ? "eml" : sub);
            }
            // 7-bit: a non-ASCII name is sent as an encoded word, its extension left plain after it
            name = MimeUtility.decodeText(name).replace('"', '\'');
            int dot = name.lastIndexOf('.');
            name = dot > 0 ? MimeUtility.encodeText(name.substring(0, dot), "UTF-8", "B") + name.substring(dot)
                    : MimeUtility.encodeText(name, "UTF-8", "B");
            param = "(\"name\" \"" + name + "\")";
        }
        String enc = p instanceof MimeBodyPart ? ((MimeBodyPart) p).getEncoding() : ((MimeMessage) p).getEncoding();
        enc = enc == null ? "7bit" : enc.toLowerCase(Locale.ROOT);
        long size = 0;
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int r; (r = in.read(buf)) > 0;) {
            size += r;
        }
        return "(\"" + type + "\" \"" + sub + "\" " + param + " NIL NIL \"" + enc + "\" " + size + ")";
    }

    /** Header lines as stored, each ending CRLF, no blank line; for the mail as part 1 its Content-* lines. */
    private static byte[] headerLines(Part p, boolean contentOnly) throws Exception {
        StringBuilder sb = new StringBuilder();
        Enumeration<String> e = p instanceof MimeMessage ? ((MimeMessage) p).getAllHeaderLines()
                : ((MimeBodyPart) p).getAllHeaderLines();
        while (e.hasMoreElements()) {
            String h = e.nextElement();
            if (!contentOnly || h.regionMatches(true, 0, "Content-", 0, 8)) {
                sb.append(h).append("\r\n");
            }
        }
        if (contentOnly && sb.length() == 0) {
            sb.append("Content-Type: text/plain\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The part's body as stored (still encoded); a multipart body starts at its first "--boundary" line. */
    private static byte[] body(Part p) throws Exception {
        InputStream in = p instanceof MimeMessage ? ((MimeMessage) p).getRawInputStream()
                : ((MimeBodyPart) p).getRawInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int r; (r = in.read(buf)) > 0;) {
            bos.write(buf, 0, r);
        }
        byte[] b = bos.toByteArray();
        if (p.isMimeType("multipart/*")) {
            String s = new String(b, StandardCharsets.ISO_8859_1);
            String start = "--" + new ContentType(p.getContentType()).getParameter("boundary");
            int i = s.startsWith(start) ? 0 : s.indexOf("\r\n" + start);
            if (i > 0) {
                b = Arrays.copyOfRange(b, i + 2, b.length);
            }
        }
        return b;
    }

    // ---- DELV ----

    /**
     * "DELV N FROM {n} " or "DELV F uid FROM {n} " (line), then raw: sender, fields "NAME {len} value ",
     * last "MSG {size} " and size bytes. Stored as a new .eml; a forward names the forwarded UID in
     * X-Forward-UID and, when its body came empty, carries the original as a message/rfc822 part.
     */
    private void deliver(InputStream in, String cmd) throws Exception {
        String[] w = cmd.split(" ");
        boolean forward = w.length > 1 && w[1].equalsIgnoreCase("F");
        String fwdUid = forward && w.length > 2 ? w[2] : null;
        String sender = new String(readN(in, size(cmd)), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        byte[] msgBody;
        while (true) {
            int c;
            while ((c = read(in)) == ' ' || c == '\r' || c == '\n') {
            }
            StringBuilder name = new StringBuilder();
            for (; c != ' '; c = read(in)) {
                name.append((char) c);
            }
            StringBuilder len = new StringBuilder();
            while ((c = read(in)) != '}') {
                len.append((char) c);
            }
            read(in); // the space after "}"
            byte[] value = readN(in, len.toString().replace("{", ""));
            if (name.toString().equalsIgnoreCase("MSG")) {
                msgBody = value;
                break;
            }
            fields.put(name.toString().toUpperCase(Locale.ROOT), new String(value, StandardCharsets.ISO_8859_1).trim());
        }
        log("DELV " + (forward ? "F " + fwdUid : "N") + " from " + sender + " " + fields);

        StringBuilder h = new StringBuilder();
        h.append("From: ").append(sender).append("\r\n");
        String[][] names = {{"TO", "To"}, {"CC", "Cc"}, {"BCC", "Bcc"}, {"SUBJECT", "Subject"},
            {"CONTENT-TYPE", "Content-Type"}, {"CONTENT-TRANSFER-ENCODING", "Content-Transfer-Encoding"},
            {"X-MAILER", "X-Mailer"}};
        for (String[] nm : names) {
            if (fields.containsKey(nm[0])) {
                h.append(nm[1]).append(": ").append(fields.get(nm[0])).append("\r\n");
            }
        }
        h.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
        if (forward) {
            h.append("X-Forward-UID: ").append(fwdUid).append("\r\n");
        }
        h.append("\r\n");
        ByteArrayOutputStream eml = new ByteArrayOutputStream();
        eml.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        eml.write(msgBody);
        File orig = fwdUid == null ? null : mailbox().get(fwdUid);
        String ct = fields.get("CONTENT-TYPE");
        if (forward && msgBody.length == 0 && orig != null && ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            String b = "--" + new ContentType(ct).getParameter("boundary");
            eml.write((b + "\r\nContent-Type: message/rfc822\r\nContent-Disposition: attachment; filename=\""
                    + fwdUid + ".eml\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            eml.write(crlf(Files.readAllBytes(orig.toPath())));
            eml.write(("\r\n" + b + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        String base = "delv-" + System.currentTimeMillis() + "-" + deliveries.incrementAndGet();
        File tmp = new File(dir, base + ".tmp");
        FileOutputStream fos = new FileOutputStream(tmp);
        try {
            fos.write(eml.toByteArray());
        } finally {
            fos.close();
        }
        if (!tmp.renameTo(new File(dir, base + ".eml"))) {
            throw new IOException("cannot store " + base + ".eml");
        }
    }

    private static int size(String s) {
        return Integer.parseInt(s.substring(s.lastIndexOf('{') + 1, s.lastIndexOf('}')).trim());
    }

    // ---- helpers ----

    /** UID -> file, sorted by UID. */
    private Map<String, File> mailbox() {
        Map<String, File> m = new TreeMap<String, File>();
        File[] fs = dir.listFiles();
        if (fs != null) {
            for (File f : fs) {
                String n = f.getName();
                if (f.isFile() && n.toLowerCase(Locale.ROOT).endsWith(".eml")) {
                    m.put(n.substring(0, n.length() - 4).replaceAll("\\s", "_"), f);
                }
            }
        }
        return m;
    }

    private Set<String> servedTo(String user) {
        Set<String> s = served.get(user);
        if (s == null) {
            served.putIfAbsent(user, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
            s = served.get(user);
        }
        return s;
    }

    /** Bare LF line ends become CRLF, as the wire and MailClient's parsing expect. */
    private static byte[] crlf(byte[] b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(b.length + b.length / 40);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '\n' && (i == 0 || b[i - 1] != '\r')) {
                o.write('\r');
            }
            o.write(b[i]);
        }
        return o.toByteArray();
    }

    private void line(OutputStream out, String s) throws IOException {
        out.write((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            b.write(c);
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        String s = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static int read(InputStream in) throws IOException {
        int c = in.read();
        if (c == -1) {
            throw new EOFException("end of stream inside DELV");
        }
        return c;
    }

    private static byte[] readN(InputStream in, String n) throws IOException {
        return readN(in, Integer.parseInt(n.trim()));
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) read(in);
        }
        return b;
    }

    private void log(String s) {
        if (verbose) {
            System.err.println(s);
        }
    }
}
