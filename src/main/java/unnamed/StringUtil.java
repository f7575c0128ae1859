package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static text, time and drawing helpers. Local dates are written "yyyy-MM-dd HH:mm:ss" (now(),
 * formatDate(long)); a mail's date from its Date header is kept as milliseconds in a numeric
 * string (parseDate).
 */
public final class StringUtil {
    private static final String[] MONTHS = {"jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec"};

    private StringUtil() {
    }

    /** Splits s at every sep: "a b" gives {"a","b"}, "a  b" gives {"a","","b"}. */
    public static String[] split(String s, String sep) {
        Vector v = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(sep, start)) >= 0) {
            v.addElement(s.substring(start, pos));
            start = pos + sep.length();
        }
        v.addElement(s.substring(start));
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /** Splits an address list at ',' or ';', trimmed, empty entries dropped; null when none. */
    public static String[] splitList(String s) {
        if (s == null) {
            return null;
        }
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == ',' || s.charAt(i) == ';') {
                String item = s.substring(start, i).trim();
                if (item.length() > 0) {
                    v.addElement(item);
                }
                start = i + 1;
            }
        }
        if (v.size() == 0) {
            return null;
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /** Header names: compared trimmed, in any letter case. */
    public static boolean sameName(String a, String b) {
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    public static boolean isNumeric(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Trims and drops one pair of surrounding double quotes; null gives "". */
    public static String unquote(String s) {
        if (s == null) {
            return "";
        }
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static int unsigned(byte b) {
        return b & 0xFF;
    }

    public static String hash(String s) {
        return Integer.toHexString(s == null ? 0 : s.hashCode());
    }

    /** The value of a "Name: value" header line, trimmed. */
    public static String headerValue(String line, String name) {
        if (line == null) {
            return "";
        }
        int pos = line.indexOf(':');
        if (pos >= 0 && sameName(line.substring(0, pos), name)) {
            line = line.substring(pos + 1);
        }
        return line.trim();
    }

    /**
     * The value of parameter name in a header value such as
     * "Content-Type: multipart/mixed; boundary=\"b1\"", quotes removed; "" when absent.
     */
    public static String getParam(String header, String name) {
        if (header == null) {
            return "";
        }
        String lower = header.toLowerCase();
        String key = name.toLowerCase() + "=";
        int pos = 0;
        while ((pos = lower.indexOf(key, pos)) >= 0) {
            // the name must start the parameter, so "filename=" is not taken for "name="
            if (pos == 0 || " ;\t".indexOf(lower.charAt(pos - 1)) >= 0) {
                break;
            }
            pos += key.length();
        }
        if (pos < 0) {
            return "";
        }
        pos += key.length();
        if (pos < header.length() && header.charAt(pos) == '"') {
            int end = header.indexOf('"', pos + 1);
            return header.substring(pos + 1, end < 0 ? header.length() : end);
        }
        int end = pos;
        while (end < header.length() && " ;\t\r\n".indexOf(header.charAt(end)) < 0) {
            end++;
        }
        return header.substring(pos, end);
    }

    /**
     * Decodes the RFC 2047 encoded words (B or Q, any charset the platform knows, GBK through
     * GbkCodec) in a header value. White space between two encoded words is dropped; the result
     * is trimmed.
     */
    public static String decodeHeader(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        int pos = 0;
        boolean lastWasWord = false;
        while (pos < s.length()) {
            int start = s.indexOf("=?", pos);
            int charsetEnd = start < 0 ? -1 : s.indexOf('?', start + 2);
            int encodingEnd = charsetEnd < 0 ? -1 : s.indexOf('?', charsetEnd + 1);
            int end = encodingEnd < 0 ? -1 : s.indexOf("?=", encodingEnd + 1);
            if (end < 0) {
                out.append(s.substring(pos));
                break;
            }
            if (encodingEnd != charsetEnd + 2) {
                out.append(s.substring(pos, start + 2));
                pos = start + 2;
                lastWasWord = false;
                continue;
            }
            String between = s.substring(pos, start);
            if (!lastWasWord || between.trim().length() > 0) {
                out.append(between);
            }
            String word = decodeWord(s.substring(start + 2, charsetEnd), s.charAt(charsetEnd + 1),
                    s.substring(encodingEnd + 1, end));
            if (word == null) {
                out.append(s.substring(start, end + 2));
                lastWasWord = false;
            } else {
                out.append(word);
                lastWasWord = true;
            }
            pos = end + 2;
        }
        return out.toString().trim();
    }

    /** Text from storage that may still hold encoded words; null gives "". */
    public static String decodeText(String s) {
        return decodeHeader(s);
    }

    private static String decodeWord(String charset, char enc, String text) {
        byte[] bytes;
        if (enc == 'B' || enc == 'b') {
            bytes = Base64Codec.decode(text);
        } else if (enc == 'Q' || enc == 'q') {
            bytes = decodeQuotedPrintable(text.replace('_', ' '));
        } else {
            return null;
        }
        return decodeCharset(bytes, charset);
    }

    /** Bytes in a named charset as text; GB charsets through GbkCodec, unknown ones as Latin-1. */
    static String decodeCharset(byte[] bytes, String charset) {
        String cs = charset.toLowerCase();
        int star = cs.indexOf('*');
        if (star >= 0) {
            cs = cs.substring(0, star);
        }
        try {
            if (cs.startsWith("gb")) {
                return new GbkCodec().decode(bytes);
            }
            return new String(bytes, cs.equals("utf8") ? "UTF-8" : cs.toUpperCase());
        } catch (Exception e) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                sb.append((char) (bytes[i] & 0xFF));
            }
            return sb.toString();
        }
    }

    /** "=XX" becomes byte XX, "=" at a line end joins the lines, anything else is kept. */
    public static byte[] decodeQuotedPrintable(String s) {
        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '=') {
                if (i + 2 < s.length() && s.charAt(i + 1) == '\r' && s.charAt(i + 2) == '\n') {
                    i += 3;
                    continue;
                }
                if (i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                    i += 2;
                    continue;
                }
                if (i + 2 < s.length()) {
                    try {
                        os.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                        i += 3;
                        continue;
                    } catch (NumberFormatException e) {
                    }
                }
            }
            os.write(c);
            i++;
        }
        return os.toByteArray();
    }

    /** True when the text holds a character outside 7-bit ASCII. */
    public static boolean needsEncoding(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0x7F) {
                return true;
            }
        }
        return false;
    }

    /** One UTF-8 base64 encoded word. */
    public static String encodeValue(String s) {
        return new StringBuffer("=?utf-8?B?")
            .append(new String(Base64Codec.encode(MailClient.toUtf8Bytes(s.toCharArray()))))
            .append("?=").toString();
    }

    /** "Name <addr>" gives Name, "<addr>" or "addr" gives addr. */
    public static String trimAddress(String s) {
        if (s == null) {
            return "";
        }
        int lt = s.indexOf('<');
        if (lt < 0) {
            return unquote(s);
        }
        String name = unquote(s.substring(0, lt));
        if (name.length() > 0) {
            return name;
        }
        int gt = s.indexOf('>', lt);
        return s.substring(lt + 1, gt < 0 ? s.length() : gt).trim();
    }

    /** File sizes in list labels: "(512B)", "(12K)", "(1.5M)". */
    public static String formatSize(int size) {
        if (size < 1024) {
            return "(" + size + "B)";
        }
        if (size < 1024 * 1024) {
            return "(" + (size / 1024) + "K)";
        }
        return "(" + (size / (1024 * 1024)) + "." + (size % (1024 * 1024) * 10 / (1024 * 1024)) + "M)";
    }

    public static long timestamp() {
        return System.currentTimeMillis();
    }

    /** The current local time, "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return formatDate(timestamp());
    }

    /** Local time of millis, "yyyy-MM-dd HH:mm:ss". */
    public static String formatDate(long millis) {
        return formatDate(millis, (byte) 3, true);
    }

    /**
     * Local time of millis. mode bits: 1 "yyyy-MM-dd", 2 "HH:mm" (with ":ss" when seconds),
     * 4 "MM-dd"; several bits are joined by a space.
     */
    public static String formatDate(long millis, byte mode, boolean seconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer();
        if ((mode & 1) != 0) {
            sb.append(c.get(Calendar.YEAR)).append('-');
            sb.append(two(c.get(Calendar.MONTH) + 1)).append('-').append(two(c.get(Calendar.DAY_OF_MONTH)));
        }
        if ((mode & 4) != 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(two(c.get(Calendar.MONTH) + 1)).append('-').append(two(c.get(Calendar.DAY_OF_MONTH)));
        }
        if ((mode & 2) != 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(two(c.get(Calendar.HOUR_OF_DAY))).append(':').append(two(c.get(Calendar.MINUTE)));
            if (seconds) {
                sb.append(':').append(two(c.get(Calendar.SECOND)));
            }
        }
        return sb.toString();
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** Millis of a local "yyyy-MM-dd HH:mm:ss" time as now() writes it. */
    public static long parseTime(String s) {
        String[] dt = split(s.trim(), " ");
        String[] d = split(dt[0], "-");
        String[] t = split(dt.length > 1 ? dt[1] : "0:0:0", ":");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, Integer.parseInt(d[0]));
        c.set(Calendar.MONTH, Integer.parseInt(d[1]) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d[2]));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
        c.set(Calendar.SECOND, t.length > 2 ? Integer.parseInt(t[2]) : 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime().getTime();
    }

    public static long toSeconds(String s) {
        return parseTime(s) / 1000;
    }

    /**
     * An RFC 2822 date ("Tue, 1 Jul 2003 10:52:37 +0200") as milliseconds in a numeric string;
     * "" when it cannot be read.
     */
    public static String parseDate(String s) {
        try {
            s = s.trim();
            int comma = s.indexOf(',');
            if (comma >= 0) {
                s = s.substring(comma + 1).trim();
            }
            String[] f = split(s, " ");
            Vector v = new Vector();
            for (int i = 0; i < f.length; i++) {
                if (f[i].length() > 0) {
                    v.addElement(f[i]);
                }
            }
            int day = Integer.parseInt((String) v.elementAt(0));
            String mon = ((String) v.elementAt(1)).toLowerCase();
            int month = -1;
            for (int i = 0; i < MONTHS.length; i++) {
                if (mon.startsWith(MONTHS[i])) {
                    month = i;
                }
            }
            int year = Integer.parseInt((String) v.elementAt(2));
            if (year < 50) {
                year += 2000;
            } else if (year < 1000) {
                year += 1900;
            }
            String[] t = split((String) v.elementAt(3), ":");
            int offset = 0;
            if (v.size() > 4) {
                String z = (String) v.elementAt(4);
                if (z.length() == 5 && (z.charAt(0) == '+' || z.charAt(0) == '-')) {
                    offset = Integer.parseInt(z.substring(1, 3)) * 60 + Integer.parseInt(z.substring(3, 5));
                    if (z.charAt(0) == '-') {
                        offset = -offset;
                    }
                }
            }
            if (month < 0) {
                return "";
            }
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
            c.set(Calendar.SECOND, t.length > 2 ? Integer.parseInt(t[2]) : 0);
            c.set(Calendar.MILLISECOND, 0);
            return String.valueOf(c.getTime().getTime() - offset * 60000L);
        } catch (Exception e) {
            return "";
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void pause(int ms) {
        sleep(ms);
    }

    public static void reset() {
        System.gc();
    }

    public static String fitToWidth(String s, int width, Font font) {
        return MailClient.truncateToWidth(s, font, width);
    }

    /** Text with a one-pixel shadow: shadow colour first, then the text colour on top. */
    public static void drawText(String s, int x, int y, Graphics g, int shadow, int color) {
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Nearest-neighbour scaling with alpha; the image itself when a size is not positive. */
    public static Image scaleImage(Image src, int w, int h) {
        if (src == null || w <= 0 || h <= 0) {
            return src;
        }
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = y * sh / h;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[sy * sw + x * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }
}
