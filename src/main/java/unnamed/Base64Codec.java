/*
 * decode reads a whole string and handles a short tail; decodeKeyed suits text arriving in pieces
 * and returns the unread remainder to put before the next piece. Both share one loop that packs
 * six bits per alphabet character.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Base64 (RFC 2045). Decoding skips every character outside the alphabet (line breaks, padding).
 */
public final class Base64Codec {
    private static final String ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Base64Codec() {
    }

    public static byte[] encode(byte[] data) {
        // Each group of up to three bytes becomes four characters, missing bytes taken as zero and
        // shown as '='. Example: the single byte 0x4D gives n = 0x4D0000, indexes 19 and 16, so
        // "TQ==".
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            sb.append(ALPHABET.charAt(n >> 18 & 63));
            sb.append(ALPHABET.charAt(n >> 12 & 63));
            sb.append(i + 1 < data.length ? ALPHABET.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return sb.toString().getBytes();
    }

    public static byte[] decode(String s) {
        return (byte[]) decode(s, true).get("data");
    }

    /**
     * Decodes the whole groups of four characters: "data" holds their bytes, "str" the text after
     * the last whole group, to be decoded with what follows.
     */
    public static Hashtable decodeKeyed(String s) {
        return decode(s, false);
    }

    private static Hashtable decode(String s, boolean all) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        int consumed = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = ALPHABET.indexOf(s.charAt(i));
            if (v < 0) {
                continue;
            }
            bits = bits << 6 | v;
            count++;
            if (count == 4) {
                // write keeps the low eight bits, so these three calls take the three bytes out of
                // the 24 collected bits.
                os.write(bits >> 16);
                os.write(bits >> 8);
                os.write(bits);
                bits = 0;
                count = 0;
                consumed = i + 1;
            }
        }
        // Two leftover characters hold 12 bits, one byte; three hold 18 bits, two bytes; a single
        // one is dropped. Example: "TQ==" leaves 19 << 6 | 16 = 1232, and 1232 >> 4 = 0x4D.
        if (all) {
            if (count == 2) {
                os.write(bits >> 4);
            } else if (count == 3) {
                os.write(bits >> 10);
                os.write(bits >> 2);
            }
            consumed = s.length();
        }
        Hashtable h = new Hashtable();
        h.put("data", os.toByteArray());
        h.put("str", s.substring(consumed));
        return h;
    }
}
