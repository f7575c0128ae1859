/*
 * Holds the headers read so far for one MIME part: the current header name and value, transfer
 * encoding, content type, disposition, boundary, an attachment flag and a numeric part type, each
 * only stored and returned.
 */
package unnamed;

/**
 * The header state of one MIME part while MailClient reads it.
 */
public final class MimePart {
    /**
     * Strings start as "", so getters return non-null until a setter stores null; no setter checks
     * for it.
     */
    private String headerName = "";
    private String headerValue = "";
    private boolean attachment = false;
    private String encoding = "";
    private String contentType = "";
    private String disposition = "";
    /**
     * Starts at 1, not 0, and keeps that value until setPartType changes it.
     */
    private int partType = 1;
    private String boundary = "";

    public final String getHeaderName() {
        return headerName;
    }

    public final void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public final String getHeaderValue() {
        return headerValue;
    }

    public final void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }

    public final boolean isAttachment() {
        return attachment;
    }

    /**
     * Stored as given; nothing here derives it from the disposition.
     */
    public final void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public final String getEncoding() {
        return encoding;
    }

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public final String getContentType() {
        return contentType;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final String getDisposition() {
        return disposition;
    }

    public final void setDisposition(String disposition) {
        this.disposition = disposition;
    }

    public final int getPartType() {
        return partType;
    }

    public final void setPartType(int partType) {
        this.partType = partType;
    }

    public final String getBoundary() {
        return boundary;
    }

    public final void setBoundary(String boundary) {
        this.boundary = boundary;
    }
}
