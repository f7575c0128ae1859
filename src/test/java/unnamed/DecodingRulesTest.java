package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/** The decoding rules receiving rests on: encoded words, quoted-printable, base64, part list, dates. */
public class DecodingRulesTest {

    @Test
    public void encodedWordsInHeaders() throws Exception {
        // GBK and UTF-8, B and Q; white space between encoded words is dropped, other text kept
        assertEquals("\u4f1a\u8bae\u901a\u77e5", StringUtil.decodeHeader(" =?GBK?B?u+HS6c2o1qo=?="));
        assertEquals("\u8d75\u516d", StringUtil.decodeHeader(" =?UTF-8?Q?=E8=B5=B5?=\t =?utf-8?q?=E5=85=AD?="));
        assertEquals("Re: \u4f60\u597d world!", StringUtil.decodeHeader("Re: =?utf-8?B?5L2g5aW9IHdvcmxk?=!"));
        assertEquals("a b", StringUtil.decodeHeader("=?gb2312?Q?a_b?="));
        // a sender as the list shows it: decoded, parsed, display name only
        assertEquals("\u5f20\u4e09", StringUtil.trimAddress(AddressCodec.parse(
                StringUtil.decodeHeader(" =?GBK?B?1cXI/Q==?= <zhangsan@example.com>"))));
        assertEquals("lisi@example.com", StringUtil.trimAddress(AddressCodec.parse("<lisi@example.com>")));
        assertEquals("\"Zhang, San\" <z@x.com>,lisi@y.com",
                AddressCodec.parse("\"Zhang, San\" <z@x.com>, lisi@y.com"));
    }

    @Test
    public void quotedPrintableAndBase64() throws Exception {
        byte[] qp = StringUtil.decodeQuotedPrintable("a=3Db=\r\nc=E4=B8=AD\r\n");
        assertArrayEquals(new byte[] {'a', '=', 'b', 'c', (byte) 0xE4, (byte) 0xB8, (byte) 0xAD, '\r', '\n'}, qp);

        assertEquals("Hello World", new String(Base64Codec.decode("SGVsbG8g\r\nV29ybGQ="), "ISO-8859-1"));
        // a chunk is decoded up to its last whole group; the rest is kept for the next chunk
        Hashtable h = Base64Codec.decodeKeyed("SGVsbG8gV29y\r\nbGQ");
        assertEquals("Hello Wor", new String((byte[]) h.get("data"), "ISO-8859-1"));
        assertEquals("ld", new String(Base64Codec.decode((String) h.get("str")), "ISO-8859-1"));
        assertEquals("SGk=", new String(Base64Codec.encode("Hi".getBytes())));
    }

    @Test
    public void partListGivesOneParserPerTopLevelPart() {
        ParamParser[] parts = new MailBody(null,
                "1 ((\"text\" \"plain\" (\"charset\" \"UTF-8\") NIL NIL \"base64\" 120)"
                + " (\"text\" \"html\" (\"charset\" \"UTF-8\") NIL NIL \"base64\" 200))\r\n"
                + "2 (\"text\" \"plain\" (\"name\" \"notes.txt\") NIL NIL \"base64\" 1234)\r\n").getParts();
        assertEquals(2, parts.length);
        ParamEntry[] alt = parts[0].getParams();
        assertEquals(1, parts[0].getPartNumber());
        assertEquals(2, alt.length);
        assertEquals("plain", alt[0].name);
        assertEquals("html", alt[1].name);
        assertEquals("charset", alt[1].param.name);
        ParamEntry[] att = parts[1].getParams();
        assertEquals(2, parts[1].getPartNumber());
        assertEquals(1, att.length);
        assertEquals("name", att[0].param.name);
        assertEquals("notes.txt", att[0].param.value);
        assertEquals("1234", att[0].size);
    }

    @Test
    public void datesAndParameters() {
        assertEquals("1734312600000", StringUtil.parseDate(" Mon, 16 Dec 2024 09:30:00 +0800"));
        assertEquals("1734312600000", StringUtil.parseDate("16 Dec 2024 01:30:00 GMT"));
        assertEquals("", StringUtil.parseDate("yesterday"));
        long t = StringUtil.parseTime("2024-12-16 09:30:05");
        assertEquals("2024-12-16 09:30:05", StringUtil.formatDate(t));
        assertEquals("12-16", StringUtil.formatDate(t, (byte) 4, false));
        assertEquals("09:30", StringUtil.formatDate(t, (byte) 2, false));
        assertEquals("mix-0004", StringUtil.getParam("Content-Type: multipart/mixed; boundary=\"mix-0004\"", "boundary"));
        assertEquals("b", StringUtil.getParam("attachment; filename=a.txt; name=b", "name"));
        assertEquals("", StringUtil.getParam("attachment; filename=a.txt", "name"));
    }
}
