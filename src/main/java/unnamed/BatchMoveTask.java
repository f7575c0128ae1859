package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Displayable;

/**
 * Moves mails to another folder type (7 the junk folder, id + 11 a user folder) on its own thread,
 * stores the mail records and rebuilds the mail list that was showing when the task was made.
 */
public final class BatchMoveTask extends Thread {
    private final MailFolder[] mails;
    private final int folderType;
    private final Displayable screen;

    public BatchMoveTask(MailFolder[] mails, int folderType) {
        this.mails = mails;
        this.folderType = folderType;
        this.screen = PEMidlet.instance.getCurrentScreen();
    }

    public final void run() {
        MailFolder[] records = PEMidlet.records;
        for (int i = 0; records != null && i < records.length; i++) {
            for (int j = 0; j < mails.length; j++) {
                if (mails[j] != null && mails[j].getId() == records[i].getId()) {
                    records[i].setFolderType(folderType);
                }
            }
        }
        new Controller().saveFolders(PEMidlet.account.getUser(), PEMidlet.records);

        if (screen instanceof MailListScreen) {
            ((MailListScreen) screen).reopen();
        }
    }
}
