/*
 * Picks UTF-8 when a strict scan of the bytes passes, else GbkCodec, and falls back to the
 * platform default if either throws.
 */
package unnamed;

/**
 * Text bytes of an unnamed charset: UTF-8 when they are well-formed UTF-8, else GBK, else the
 * platform default.
 */
public final class MimeWordCodec {
    public final String decode(byte[] bytes) {
        try {
            if (isUtf8(bytes)) {
                return new String(bytes, "UTF-8");
            }
            return new GbkCodec().decode(bytes);
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    private static boolean isUtf8(byte[] b) {
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xFF;
            // Lead bytes C2-DF take one continuation byte, E0-EF two, F0-F4 three; 80-C1 and
            // anything above F4 fail. C3 A9 passes; a lone C3 fails the next check.
            int n = c < 0x80 ? 0 : c >= 0xC2 && c < 0xE0 ? 1 : c >= 0xE0 && c < 0xF0 ? 2
                : c >= 0xF0 && c < 0xF5 ? 3 : -1;
            if (n < 0 || i + n >= b.length) {
                return false;
            }
            for (int k = 1; k <= n; k++) {
                if ((b[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += n + 1;
        }
        return true;
    }
}
