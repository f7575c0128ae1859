package unnamed;

import java.util.Vector;

/**
 * The part list of a mail ("FECH <uid> xB"): one line "<n> <group>" per top-level part, split
 * into one ParamParser per line with n as its part number.
 */
public final class MailBody {
    private ParamParser[] parts;

    public MailBody(MailClient owner, String text) {
        Vector v = new Vector();
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            int space = line.indexOf(' ');
            if (space <= 0) {
                continue;
            }
            try {
                int n = Integer.parseInt(line.substring(0, space));
                v.addElement(new ParamParser(owner, n, line.substring(space + 1).trim()));
            } catch (NumberFormatException e) {
            }
        }
        parts = new ParamParser[v.size()];
        v.copyInto(parts);
    }

    public final ParamParser[] getParts() {
        return parts;
    }
}
