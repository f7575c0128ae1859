/*
 * Two separate helpers: the static parse rewrites an address header as a comma-joined list, and
 * decode turns the HTML text given to the constructor into plain text. parse scans once and tracks
 * quote and angle-bracket state, so separators inside a quoted name or an address do not split
 * entries. decode walks the source once, copying characters and acting on tags, entities and line
 * breaks as it meets them.
 */
package unnamed;

import java.util.Vector;

/**
 * parse: an address header (From, To, Cc) as "Name <addr>" entries joined by ",", quotes around
 * names dropped. decode: the text of an HTML body, tags removed, line breaks kept and the common
 * entities replaced; characters other than markup pass unchanged, so byte-per-character text
 * stays byte-per-character.
 */
public final class AddressCodec {
    private String text;

    public AddressCodec(String text) {
        this.text = text;
    }

    public static String parse(String value) {
        if (value == null) {
            return "";
        }
        Vector items = new Vector();
        boolean quoted = false;
        boolean angle = false;
        int start = 0;
        // Runs one step past the end with a made-up ',' so the last entry is flushed like the
        // others; the i == length test flushes it even when a quote or '<' was left open. Example:
        // "a@x; b@y,," gives "a@x,b@y", the empty entries dropped.
        for (int i = 0; i <= value.length(); i++) {
            char c = i < value.length() ? value.charAt(i) : ',';
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '<') {
                angle = true;
            } else if (c == '>') {
                angle = false;
            } else if ((c == ',' || c == ';') && !quoted && !angle || i == value.length()) {
                String item = value.substring(start, Math.min(i, value.length())).trim();
                start = i + 1;
                if (item.length() == 0) {
                    continue;
                }
                int lt = item.indexOf('<');
                if (lt >= 0) {
                    String name = StringUtil.unquote(item.substring(0, lt));
                    int gt = item.indexOf('>', lt);
                    // Without a closing '>' the address runs to the end of the entry.
                    String addr = item.substring(lt + 1, gt < 0 ? item.length() : gt).trim();
                    // A name that still holds ',' or ';' is quoted again so a later parse keeps it
                    // as one entry.
                    if (name.indexOf(',') >= 0 || name.indexOf(';') >= 0) {
                        name = "\"" + name + "\"";
                    }
                    item = name.length() > 0 ? name + " <" + addr + ">" : addr;
                } else {
                    item = StringUtil.unquote(item);
                }
                items.addElement(item);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(items.elementAt(i));
        }
        return sb.toString();
    }

    public final String decode() {
        StringBuffer out = new StringBuffer();
        // Tags and entities are matched case-insensitively on this copy, while the output is taken
        // from text.
        String lower = text.toLowerCase();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '<') {
                int end = text.indexOf('>', i);
                // An unclosed '<' ends decoding: everything from it on is dropped.
                if (end < 0) {
                    break;
                }
                String tag = lower.substring(i + 1, end).trim();
                // style, script and head contents are not text
                if (tag.startsWith("style") || tag.startsWith("script") || tag.startsWith("head")) {
                    String name = tag.startsWith("style") ? "style" : tag.startsWith("script") ? "script" : "head";
                    int close = lower.indexOf("</" + name, end);
                    // Without a closing tag only the opening tag is skipped, and its contents pass
                    // as text.
                    if (close >= 0) {
                        end = lower.indexOf('>', close);
                        if (end < 0) {
                            break;
                        }
                    }
                } else if (tag.startsWith("br") || tag.startsWith("/p") || tag.startsWith("/div")
                        || tag.startsWith("/tr") || tag.startsWith("/li")) {
                    out.append('\n');
                }
                i = end + 1;
            } else if (c == '&') {
                int semi = text.indexOf(';', i);
                // Only an entity whose ';' lies within seven characters after the '&' is looked
                // at; any other '&', as in "a & b", is copied as is.
                String ent = semi > i && semi - i < 8 ? lower.substring(i + 1, semi) : "";
                String rep = ent.equals("nbsp") ? " " : ent.equals("lt") ? "<" : ent.equals("gt") ? ">"
                    : ent.equals("amp") ? "&" : ent.equals("quot") ? "\"" : null;
                if (rep != null) {
                    out.append(rep);
                    i = semi + 1;
                } else {
                    out.append(c);
                    i++;
                }
            } else if (c == '\r' || c == '\n') {
                // line breaks in HTML source are white space
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' '
                        && out.charAt(out.length() - 1) != '\n') {
                    out.append(' ');
                }
                i++;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
