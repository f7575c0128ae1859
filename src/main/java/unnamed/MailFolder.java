package unnamed;

/**
 * One mail's entry in the account's mail list (PEMidlet.records), as Controller stores it. The
 * id is the mail's index: its files live under "<accountId>M<id>/". The type is the folder the
 * mail is in: 1 inbox, 2 outbox, 3 sent, 4 drafts, 7 junk, user folder id + 11.
 */
public final class MailFolder {
    private int id;
    private String accountId = "";
    private int type;
    private String subject = "";
    private String from = "";
    private String date = "";
    private String name = "";

    public MailFolder() {
    }

    public final int getId() {
        return id;
    }

    /**
     * The mail index; the same value as getId.
     */
    public final int getIndex() {
        return id;
    }

    public final void setIndex(int index) {
        this.id = index;
    }

    public final String getAccountId() {
        return accountId;
    }

    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public final int getType() {
        return type;
    }

    public final void setFolderType(int type) {
        this.type = type;
    }

    public final String getSubject() {
        return subject;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }

    public final String getFrom() {
        return from;
    }

    public final void setFrom(String from) {
        this.from = from;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" text, or milliseconds as a decimal string.
     */
    public final String getDate() {
        return date;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
