/*
 * A plain holder for one mail. Each field starts as an empty string, zero, false or null and
 * changes only through its setter. The MailFolder constructor and getFolder copy the same six
 * fields in opposite directions, so a message made from a list entry gives back an equal entry.
 * Recipients, body, attachments and flags are not part of that exchange.
 */
package unnamed;

/**
 * A whole mail: its list entry's fields (index, account, folder, sender, subject, date) and what
 * mail.bdy and att.idx keep (AttachmentCodec). The mail index names the mail's folder of files,
 * "<accountId>M<mailIndex>/".
 */
public final class MailMessage {
    private String uid = "";
    private String accountId = "";
    /**
     * This index names the mail's file folder. getId, getMailIndex and setNextIndex all read or
     * write this one field.
     */
    private int mailIndex = 0;
    private int mailType = 0;
    /**
     * Holds the list entry's folder type (1 inbox, user folder id + 11 and so on); getFolder
     * writes it back as the entry's type.
     */
    private int folderId = 0;
    private String from = "";
    private String to = "";
    private String cc = "";
    private String bcc = "";
    private String subject = "";
    private String date = "";
    private String body = "";
    /**
     * Stays null until setAttachments is called. hasAttachments is set on its own and is not
     * derived from this array.
     */
    private Attachment[] attachments = null;
    private boolean hasAttachments = false;
    private boolean hasBody = false;
    /**
     * stateCode and flags are raw bytes, and this class gives their values no meaning.
     */
    private byte stateCode = 0;
    private byte flags = 0;
    private int deliveryType = 0;
    /**
     * Takes MailResources.dataDir as it is when the message is created; a later change there does
     * not reach messages that already exist.
     */
    private String dataDir = MailResources.dataDir;

    public MailMessage() {
    }

    /**
     * A mail with the fields of its list entry; the rest is read from its files by
     * AttachmentCodec.parseBody.
     */
    public MailMessage(MailFolder folder) {
        mailIndex = folder.getId();
        accountId = folder.getAccountId();
        folderId = folder.getType();
        from = folder.getFrom();
        subject = folder.getSubject();
        date = folder.getDate();
    }

    /**
     * The mail's list entry.
     */
    public final MailFolder getFolder() {
        // Each call returns a new entry, so changing that entry does not change this message.
        MailFolder folder = new MailFolder();
        folder.setIndex(mailIndex);
        folder.setAccountId(accountId);
        folder.setFolderType(folderId);
        folder.setFrom(from);
        folder.setSubject(subject);
        folder.setDate(date);
        return folder;
    }

    public final int getId() {
        return mailIndex;
    }

    public final int getMailIndex() {
        return mailIndex;
    }

    /**
     * Sets mailIndex directly, which is the value that getId and getFolder then report.
     */
    public final void setNextIndex(int mailIndex) {
        this.mailIndex = mailIndex;
    }

    public final String getUid() {
        return uid;
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

    public final String getAccountId() {
        return accountId;
    }

    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public final int getMailType() {
        return mailType;
    }

    public final void setMailType(int mailType) {
        this.mailType = mailType;
    }

    /**
     * Changes the type that getFolder reports. There is no getter for this field, so getFolder is
     * the only place it is read.
     */
    public final void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public final String getFrom() {
        return from;
    }

    public final void setFrom(String from) {
        this.from = from;
    }

    public final String getTo() {
        return to;
    }

    public final void setTo(String to) {
        this.to = to;
    }

    public final String getCc() {
        return cc;
    }

    public final void setCc(String cc) {
        this.cc = cc;
    }

    public final String getBcc() {
        return bcc;
    }

    public final void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public final String getSubject() {
        return subject;
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }

    public final String getDate() {
        return date;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public final String getBody() {
        return body;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final Attachment[] getAttachments() {
        return attachments;
    }

    public final void setAttachments(Attachment[] attachments) {
        this.attachments = attachments;
    }

    public final boolean hasAttachments() {
        return hasAttachments;
    }

    public final void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    /**
     * True once the mail's stored body file has been read into it.
     */
    public final boolean hasBody() {
        return hasBody;
    }

    public final void setHasBody(boolean hasBody) {
        this.hasBody = hasBody;
    }

    public final byte getState() {
        return stateCode;
    }

    public final void setStateCode(byte stateCode) {
        this.stateCode = stateCode;
    }

    public final byte getFlags() {
        return flags;
    }

    public final void setFlags(byte flags) {
        this.flags = flags;
    }

    public final int getDeliveryType() {
        return deliveryType;
    }

    public final void setDeliveryType(int deliveryType) {
        this.deliveryType = deliveryType;
    }

    public final String getDataDir() {
        return dataDir;
    }

    public final void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }
}
