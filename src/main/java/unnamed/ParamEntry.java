package unnamed;

/**
 * One group of a part list: name is the subtype (word 1), param its first parameter (words 2
 * and 3), size the part size (word 7).
 */
final class ParamEntry {
    String name;
    final Param param = new Param();
    String size;

    ParamEntry(MailClient owner) {
    }

    static final class Param {
        String name;
        String value;
    }
}
