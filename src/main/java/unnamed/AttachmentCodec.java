package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The formats of a mail's two files, both written with DataOutputStream.
 * mail.bdy: UID, sender, To, Cc, Bcc, subject and date (writeUTF each), the body (writeInt of its
 * UTF-8 length, then the bytes), mail type and delivery type (writeInt), state code and flags
 * (writeByte), has-attachments (writeBoolean) and the data folder (writeUTF).
 * att.idx: the count (writeInt), then per attachment title, file id, file name (writeUTF), size
 * (writeInt), file type, status (writeUTF), flags (writeByte) and base path (writeUTF).
 */
public final class AttachmentCodec {
    private AttachmentCodec() {
    }

    public static byte[] encodeMessage(MailMessage mail) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(text(mail.getUid()));
            out.writeUTF(text(mail.getFrom()));
            out.writeUTF(text(mail.getTo()));
            out.writeUTF(text(mail.getCc()));
            out.writeUTF(text(mail.getBcc()));
            out.writeUTF(text(mail.getSubject()));
            out.writeUTF(text(mail.getDate()));
            byte[] body = text(mail.getBody()).getBytes("UTF-8");
            out.writeInt(body.length);
            out.write(body);
            out.writeInt(mail.getMailType());
            out.writeInt(mail.getDeliveryType());
            out.writeByte(mail.getState());
            out.writeByte(mail.getFlags());
            out.writeBoolean(mail.hasAttachments());
            out.writeUTF(text(mail.getDataDir()));
            out.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the mail with the content of its mail.bdy and returns it; null when the data cannot
     * be read.
     */
    public static MailMessage parseBody(MailMessage mail, byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            mail.setUid(in.readUTF());
            mail.setFrom(in.readUTF());
            mail.setTo(in.readUTF());
            mail.setCc(in.readUTF());
            mail.setBcc(in.readUTF());
            mail.setSubject(in.readUTF());
            mail.setDate(in.readUTF());
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            mail.setBody(new String(body, "UTF-8"));
            mail.setMailType(in.readInt());
            mail.setDeliveryType(in.readInt());
            mail.setStateCode(in.readByte());
            mail.setFlags(in.readByte());
            mail.setHasAttachments(in.readBoolean());
            mail.setDataDir(in.readUTF());
            mail.setHasBody(true);
            return mail;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encodeAttachments(Attachment[] attachments) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            int count = attachments == null ? 0 : attachments.length;
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                Attachment a = attachments[i];
                out.writeUTF(text(a.getTitle()));
                out.writeUTF(text(a.getFileId()));
                out.writeUTF(text(a.getFileName()));
                out.writeInt(a.getSize());
                out.writeUTF(text(a.getFileType()));
                out.writeUTF(text(a.getStatus()));
                out.writeByte(a.getFlags());
                out.writeUTF(text(a.getBasePath()));
            }
            out.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The attachments of an att.idx; null when the data cannot be read.
     */
    public static Attachment[] decodeAttachments(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Attachment[] attachments = new Attachment[in.readInt()];
            for (int i = 0; i < attachments.length; i++) {
                Attachment a = new Attachment();
                a.setTitle(in.readUTF());
                a.setFileId(in.readUTF());
                a.setFileName(in.readUTF());
                a.setSize(in.readInt());
                a.setFileType(in.readUTF());
                a.setStatus(in.readUTF());
                a.setFlags(in.readByte());
                a.setBasePath(in.readUTF());
                attachments[i] = a;
            }
            return attachments;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The whole stored mail of a list entry: its fields, mail.bdy and att.idx. Missing files leave
     * the entry's fields alone.
     */
    public static MailMessage fromFolder(MailFolder folder) {
        MailMessage mail = new MailMessage(folder);
        String dir = new StringBuffer().append(folder.getAccountId()).append("M").append(folder.getId()).toString();
        FileStore fs = new FileStore();
        if (fs.open(dir + "/mail.bdy", 1)) {
            byte[] data = fs.readAll();
            fs.close();
            if (data != null) {
                parseBody(mail, data);
            }
        }
        if (fs.open(dir + "/att.idx", 1)) {
            byte[] data = fs.readAll();
            if (data != null) {
                mail.setAttachments(decodeAttachments(data));
            }
        }
        fs.close();
        return mail;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
