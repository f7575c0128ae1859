package unnamed;

/**
 * A user folder: its id (the folder type of its mails is id + 11) and its name.
 */
public final class MailItem {
    private int id;
    private String name;

    public MailItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public final int getId() {
        return id;
    }

    public final String getName() {
        return name;
    }
}
