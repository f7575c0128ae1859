/*
 * Each non-null mail has its files deleted before its entry is dropped from PEMidlet.records. The
 * store is written once, after the whole loop. removeRecord replaces the shared PEMidlet.records
 * array with a shorter copy rather than editing it. The screen is captured in the constructor, so
 * a list the user has since left is still the one that gets reopened.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Displayable;

/**
 * Deletes mails for good on its own thread: their stored files (attachments, att.idx, mail.bdy and their folders)
 * and their records, then rebuilds the mail list that was showing when the task was made.
 */
public final class BatchDeleteTask extends Thread {
    private final MailFolder[] mails;
    private final Displayable screen;

    public BatchDeleteTask(MailFolder[] mails) {
        this.mails = mails;
        this.screen = PEMidlet.instance.getCurrentScreen();
    }

    public final void run() {
        for (int i = 0; i < mails.length; i++) {
            if (mails[i] != null) {
                removeFiles(mails[i]);
                removeRecord(mails[i]);
            }
        }
        // A single write covers the whole batch. If records is null, saveFolders stores an empty
        // list.
        new Controller().saveFolders(PEMidlet.account.getUser(), PEMidlet.records);
        // The mail count follows the new list length, and is 0 when there is no list at all.
        PEMidlet.account.setMailCount(PEMidlet.records == null ? 0 : PEMidlet.records.length);

        if (screen instanceof MailListScreen) {
            ((MailListScreen) screen).reopen();
        }
    }

    private static void removeFiles(MailFolder mail) {
        // The folder name is the account id, then "M", then the mail id: account "2" and mail 15
        // give "2M15". It has no leading "/", so FileStore places it under the data directory.
        String dir = mail.getAccountId() + "M" + mail.getId();
        FileStore fs = new FileStore();
        // Mode 1 only opens a file that exists. With no att.idx the else branch just closes the
        // store.
        if (fs.open(dir + "/att.idx", 1)) {
            byte[] buf = fs.readAll();
            fs.close();
            Attachment[] attachments = AttachmentCodec.decodeAttachments(buf);
            for (int i = 0; attachments != null && i < attachments.length; i++) {
                // Each attachment file sits under its own base path, so it is removed there,
                // followed by its mail folder.
                FileStore.remove(attachments[i].getBasePath() + "M" + mail.getId() + "/"
                        + attachments[i].getFileId() + "." + attachments[i].getFileType());
                FileStore.remove(attachments[i].getBasePath() + "M" + mail.getId() + "/");
            }
        } else {
            fs.close();
        }
        // The files are deleted before their folder, because a JSR-75 folder can only be deleted
        // once it is empty.
        FileStore.remove(dir + "/att.idx");
        FileStore.remove(dir + "/mail.bdy");
        FileStore.remove(dir + "/");
    }

    private static void removeRecord(MailFolder mail) {
        MailFolder[] records = PEMidlet.records;
        // With no list loaded there is nothing to drop.
        if (records == null) {
            return;
        }
        for (int i = 0; i < records.length; i++) {
            // Only the first entry with this id is removed.
            if (records[i].getId() == mail.getId()) {
                // Example: with 4 records and a match at i = 1, records[0] goes to rest[0] and
                // records[2..3] go to rest[1..2].
                MailFolder[] rest = new MailFolder[records.length - 1];
                System.arraycopy(records, 0, rest, 0, i);
                System.arraycopy(records, i + 1, rest, i, records.length - i - 1);
                PEMidlet.records = rest;
                return;
            }
        }
    }
}
