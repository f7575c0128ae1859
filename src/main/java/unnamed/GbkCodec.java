package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * GBK (and its subset GB2312) bytes as text, through the platform's GBK converter.
 */
public final class GbkCodec {
    public final String decode(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, "GBK");
    }
}
