/*
 * Shows the mails of one folder as a scrolling list, with an icon, a checkbox and one or two text
 * lines per row, and turns commands, keys and pointer gestures into actions on those mails. Each
 * constructor clears the shared mark vectors in MailResources, sizes the rows, restores the saved
 * selection and top row, and then starts a thread on the screen. loadMails reads the folder's
 * records, adds the commands that fit the folder type and clamps the scroll state. Marks are mail
 * ids held as strings in the static MailResources.markedIds, which the mark, delete and move
 * actions read and paintItem uses to draw ticks. The selection and top row are written back to
 * MailResources so that the next list screen starts where this one stopped. commandAction only
 * stores the invoked command and starts a CommandWorker on a new thread; the two static accessors
 * at the end expose the stored values.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list screen for one folder that receives commands, pointer and key events, and actions from
 * other screens through handleAction.
 */
public final class MailListScreen extends BaseListScreen implements ActionHandler, CommandListener, ScreenListener {

    /**
     * Built in each constructor around this screen; commandAction starts it on a new thread for
     * every command.
     */
    private CommandWorker worker = null;
    /**
     * commandAction sets this flag and pendingCommand before it starts the worker thread, so the
     * worker finds both already set; isCommandPending and getPendingCommand read them.
     */
    private boolean commandPending = false;
    private Command pendingCommand = null;

    /**
     * Time of the last key press, or of the last repeat that keyRepeated accepted; repeats are
     * spaced against it.
     */
    private long lastKeyTime;
    private boolean keyFlag = false;

    /**
     * Pixels taken off each end of the scrollbar track in the thumb arithmetic in refreshLayout.
     * It is static, so every instance uses the same value.
     */
    private static int scrollMargin = 15;
    /**
     * Number of loaded mails whose type is 1, 4 or 0. For inbox, junk and folders numbered 11 and
     * up, paintTitle shows it as "(count/total)".
     */
    private int matchingCount = 0;
    /**
     * The value indexAt returned for the press point, or -1 when the press was off the rows.
     * Handlers add topIndex to such values to index mails.
     */
    private int pressedIndex;
    private boolean pressedOnItem;
    /**
     * These two flags are written only when a press misses the rows, so after a press on a row
     * they keep the values from an earlier press.
     */
    private boolean pressedLeftZone;
    private boolean pressedRightZone;
    /**
     * Null until loadMails runs, unless the second constructor supplies an array. itemCount
     * follows its length.
     */
    private MailFolder[] mails = null;
    /**
     * Folder types in the order that left and right keys cycle through. It has 5 fixed slots plus
     * one slot per custom folder and is filled by buildModes.
     */
    private int[] modes = null;
    /**
     * The folder type that cycleMode chose; keyPressed passes it to PEMidlet.newMessage.
     */
    private int currentMode;
    /**
     * Static, so it is shared across instances, but cycleMode recomputes it from folderType before
     * each use.
     */
    private static int modeIndex = 0;

    /** Type of folder whose mails are displayed */
    public int folderType;

    /** Title of the screen */
    private String title;

    /** Flag to determine mail list layout */
    private boolean twoLineLayout = true;

    /** Set when an action marked only the current mail because nothing was marked */
    public boolean markedAll = false;
    /**
     * The last row toggled by a drag, so that small movements over one row toggle it only once. A
     * press and a release over an item reset it to -1.
     */
    private int lastDragIndex = -1;

    /** Attachments kept while editing the message */
    private Vector attachments = new Vector();

    /**
     * Opens the list for one folder type without preloaded mails. The mails field stays null until
     * loadMails fills it.
     */
    public MailListScreen(int folderType) {
        super();
        worker = new CommandWorker(this);

        // A new list starts with nothing marked. Both shared vectors are emptied and trimmed, and
        // trimToSize also releases their spare capacity.
        if (MailResources.markedRows.size() > 0) {
            MailResources.markedRows.removeAllElements();
            MailResources.markedRows.trimToSize();
        }
        if (MailResources.markedIds.size() > 0) {
            MailResources.markedIds.removeAllElements();
            MailResources.markedIds.trimToSize();
        }

        // twoLineLayout is always true at this point because of its initializer, so rows are
        // doubled. For example, an inherited itemHeight of 20 becomes 16 and then 32, and with a
        // screenHeight of 320 and a reservedHeight of 64 that gives 8 visible rows and listBottom
        // = listTop + 256.
        if (twoLineLayout) { // make itemHeight bigger for two-liner
            itemHeight -= 4;
            itemHeight = (itemHeight << 1);
            visibleCount = (MailResources.screenHeight - reservedHeight) / itemHeight;
            listBottom = listTop + itemHeight * visibleCount;
        }

        // Restores the position saved by saveViewState or by an open action. loadMails and
        // refreshLayout clamp it later if the folder has fewer mails.
        selectedIndex = MailResources.savedSelectedIndex;
        topIndex = MailResources.savedTopIndex;
        this.folderType = folderType;

        // There are five fixed folder types (1, 2, 3, 4 and 7) plus one entry per custom folder.
        // buildModes writes these slots.
        if (PEMidlet.mailItems != null && PEMidlet.mailItems.length > 0) {
            this.modes = new int[5 + PEMidlet.mailItems.length];
        } else {
            this.modes = new int[5];
        }

        // The thread is started last, so that it sees every field already set.
        new Thread(this).start();
    }

    /**
     * The same setup as the other constructor, but it seeds the list with a given array of mails.
     */
    public MailListScreen(int folderType, MailFolder[] mails) {
        super();
        worker = new CommandWorker(this);

        if (MailResources.markedRows.size() > 0) {
            MailResources.markedRows.removeAllElements();
            MailResources.markedRows.trimToSize();
        }
        if (MailResources.markedIds.size() > 0) {
            MailResources.markedIds.removeAllElements();
            MailResources.markedIds.trimToSize();
        }

        // This keeps the caller's array itself. If loadMails runs afterwards, it replaces the
        // array with a fresh read of the records.
        this.mails = mails;

        if (twoLineLayout) { // make itemHeight bigger for two-liner
            itemHeight -= 4;
            itemHeight = (itemHeight << 1);
            visibleCount = (MailResources.screenHeight - reservedHeight) / itemHeight;
            listBottom = listTop + itemHeight * visibleCount;
        }

        selectedIndex = MailResources.savedSelectedIndex;
        topIndex = MailResources.savedTopIndex;
        this.folderType = folderType;

        if (PEMidlet.mailItems != null && PEMidlet.mailItems.length > 0) {
            this.modes = new int[5 + PEMidlet.mailItems.length];
        } else {
            this.modes = new int[5];
        }

        new Thread(this).start();
    }

    /** Re-creates the mail list screen */
    public final void reopen() {
        // A fresh screen for the same folder starts with its marks cleared and reads the saved
        // selection and top row. Setting it as both the previous and the current screen makes a
        // back step from a child screen land on the reloaded list.
        final MailListScreen screen = new MailListScreen(this.folderType);
        PEMidlet.instance.setPreviousScreen(screen);
        PEMidlet.instance.setScreen(screen);
    }

    /** Loads the folder's mails and sets up the commands */
    public final void loadMails() {
        // Replaces the list with the records for folderType; the null second argument is passed
        // through as it stands. The result may be null, and every later step checks for that.
        mails = null;
        mails = PEMidlet.getRecords(folderType, null);

        // The count is recomputed on every load, so it never adds to the value from an earlier
        // load.
        matchingCount = 0;
        if (mails != null && mails.length > 0) {
            for (int i = 0; i < mails.length; i++) {
                if (mails[i].getType() == 1
                        || mails[i].getType() == 4
                        || mails[i].getType() == 0) {
                    matchingCount++;
                }
            }
        }

        // Under MIDP, adding a command that is already on a Displayable has no effect, so the
        // repeated additions below (view, delete and the mark commands) do not create duplicates.
        addCommand(MailResources.backCommand);
        if (mails != null && mails.length > 0) {
            // Move-to is offered in junk, and in the inbox or a custom folder (type 11 and up)
            // only when at least one custom folder exists.
            if (folderType == 7
                    || ((folderType == 1 || folderType >= 11) && PEMidlet.mailItems != null && PEMidlet.mailItems.length > 0)) {
                addCommand(MailResources.moveToCommand);
            }

            // Junk (type 7) gets delete-all in addition to the common commands. On the platform
            // named in the check, it also gets view.
            if (folderType == 7) {
                if (MailResources.platformName.equals("sonyericsson")) {
                    addCommand(MailResources.viewCommand);
                }
                addCommand(MailResources.deleteCommand);
                addCommand(MailResources.deleteAllCommand);
                addCommand(MailResources.markCommand);
                addCommand(MailResources.markAllCommand);
                addCommand(MailResources.unmarkCommand);
                addCommand(MailResources.unmarkAllCommand);
            } else {
                // Inbox and custom folders get forward, reply and reply-all. Type 4, the folder
                // that titleForType labels as drafts, gets send.
                if (folderType == 1 || folderType >= 11) {
                    addCommand(MailResources.forwardAltCommand);
                    addCommand(MailResources.replyCommand);
                    addCommand(MailResources.replyAllCommand);
                }
                if (folderType == 4) {
                    addCommand(MailResources.sendCommand);
                }
            }
        }

        if (MailResources.platformName.equals("sonyericsson")) {
            if (mails != null && mails.length > 0) {
                addCommand(MailResources.viewCommand);
            }
        }

        // The inbox always gets new-mail and receive, even when it is empty.
        if (folderType == 1) {
            addCommand(MailResources.newMailCommand);
            addCommand(MailResources.receiveCommand);
        }

        // Any folder with mails gets delete and the four mark commands. Type 2, labeled outbox,
        // also gets edit.
        if (mails != null && mails.length > 0) {
            addCommand(MailResources.deleteCommand);
            addCommand(MailResources.markCommand);
            addCommand(MailResources.markAllCommand);
            addCommand(MailResources.unmarkCommand);
            addCommand(MailResources.unmarkAllCommand);
            if (folderType == 2) {
                addCommand(MailResources.editCommand);
            }
        }

        // The listener is registered once the commands are in place, and every command goes to
        // commandAction.
        setCommandListener(this);

        // In type 2, send is added when at least one mail has a type other than 13 or 12. An empty
        // array leaves specialMessage true, so no send command is added.
        if (folderType == 2 && mails != null) {
            boolean specialMessage = true;
            for (int i = 0; i < mails.length; i++) {
                if (mails[i].getType() != 13 && mails[i].getType() != 12) {
                    specialMessage = false;
                    break;
                }
            }
            if (specialMessage == false) {
                addCommand(MailResources.sendCommand);
            }
        }

        // itemCount drives painting and scrolling. It is 0 when the read returned null or nothing.
        if (mails != null && mails.length > 0) {
            itemCount = mails.length;
        } else {
            itemCount = 0;
        }

        // The list is scrolled so the last page is full. With 10 items, visibleCount 8 and
        // topIndex 5, topIndex becomes 2. An empty list leaves selectedIndex at -1; a list with
        // mails that was handed -1 by an empty one selects its first row.
        if (itemCount <= visibleCount && topIndex > 0) {
            topIndex = 0;
        }
        if (itemCount > visibleCount && itemCount - topIndex < visibleCount) {
            topIndex = itemCount - visibleCount;
        }
        // A selection past the end moves to the last row. For example, selectedIndex 9 with 4
        // items becomes 3.
        if (selectedIndex >= itemCount) {
            selectedIndex = itemCount - 1;
        }
        if (selectedIndex < 0 && itemCount > 0) {
            selectedIndex = 0;
        }
    }

    /**
     * Called by the system when a {@link Command} has been invoked. The
     * command is handled on a separate thread.
     *
     * @param command The {@link Command} that was invoked.
     *
     */
    public final void commandAction(final Command command, final Displayable screen) {
        // Only the command is recorded here, and the work runs on another thread. The system
        // callback therefore returns at once, even when the handler reads files or switches
        // screens.
        this.commandPending = true;
        this.pendingCommand = command;
        new Thread(worker).start();
    }

    /**
     * Handles a {@link Command} invocation.
     *
     * @param command The {@link Command} invoked.
     */
    public final void handleCommand(final Command command) {
        // Handle the event based upon the {@link Command}.
        int selection = this.getSelectedIndex();

        // Back clears the array slots and drops the list. Custom folders above 11 return to a
        // FolderScreen, and every other type, 11 included, returns to the form that
        // PEMidlet.instance.createForm builds.
        if (command == MailResources.backCommand) {
            if (mails != null && mails.length > 0) {
                for (int i = 0; i < mails.length; i++) {
                    mails[i] = null;
                }
                mails = null;
            }

            if (folderType > 11) {
                PEMidlet.instance.setScreen(new FolderScreen());
            } else {
                PEMidlet.instance.setScreen(PEMidlet.instance.createForm());
            }

        } else if (command == MailResources.unmarkAllCommand) {
            // The marks are emptied, and serviceRepaints forces the repaint so that the ticks
            // disappear before this method returns.
            if (MailResources.markedIds != null && MailResources.markedIds.size() > 0) {
                MailResources.markedIds.removeAllElements();
                MailResources.markedIds.trimToSize();
            }
            repaint();
            serviceRepaints();

        } else if (command == MailResources.editCommand) {
            // Edit records the selection so that a returning list can restore it, and clears every
            // mark before it opens the editor.
            markedAll = true;
            MailResources.savedSelectedIndex = selection;
            if (MailResources.markedIds != null && MailResources.markedIds.size() > 0) {
                MailResources.markedIds.removeAllElements();
                MailResources.markedIds.trimToSize();
            }

            // Editing needs at least 51200 free in the store that Storage reports. Otherwise a
            // database-full alert opens, with this screen as the place to return to.
            if (new Storage().freeSpace() < 51200) {
                // Show storage full alert.
                final AlertScreen alert = new AlertScreen(MailResources.dbFullMsg, this, MailResources.okCommand, null, null, (byte) 0);
                PEMidlet.instance.setScreen(alert);
                return;
            }

            if (command != MailResources.editCommand && PEMidlet.settings.getTotalCount() >= MailResources.maxListSize) {
                if (!AlertScreen.isShowing()) {
                    AlertScreen.setShowing(true);
                    AlertScreen.showMessage(MailResources.mailTotalReachedMsg);
                }
                return;
            }

            if (command != MailResources.editCommand && PEMidlet.account.getMailCount() >= MailResources.maxListSize) {
                if (!AlertScreen.isShowing()) {
                    AlertScreen.setShowing(true);
                    AlertScreen.showMessage(MailResources.mailReachedMsg);
                }
                return;
            }

            // The file store must also have space. If it does not, the storage-full alert opens
            // instead.
            if (!FileStore.hasSpace()) {

                // Show File storage full alert.
                final AlertScreen alert = new AlertScreen(MailResources.storageFullMsg, this, MailResources.okCommand, null, null, (byte) 0);
                PEMidlet.instance.setScreen(alert);
                return;
            }

            // construct a {@link MailMessage} out of copied data
            MailMessage copiedMessage = new MailMessage(mails[selection]);

            // Attempt to load the file from storage.
            MailMessage loadMessage = null;
            boolean hasBody = false;
            // The body file path is built from the account id, the letter M and the mail id. The
            // attachment index sits beside it in the same directory.
            String fileName = mails[selection].getAccountId() + "M" + mails[selection].getId() + "/mail.bdy";
            FileStore fs = new FileStore();
            // Mode 1 is passed to FileStore.open; the result tells whether the body file opened.
            // Each branch below closes fs, whether or not a file opened.
            hasBody = fs.open(fileName, 1);
            // parseBody fills a copy of the folder entry from the stored bytes. Attachments are
            // read only when that copy reports a body.
            if (hasBody) {
                byte[] mailData = fs.readAll();
                fs.close();

                // populate copied message with original data
                loadMessage = AttachmentCodec.parseBody(copiedMessage, mailData);

                // Get attachments if loading the message.
                if (loadMessage.hasBody()) {
                    if (command == MailResources.editCommand) {
                        fileName = mails[selection].getAccountId() + "M" + mails[selection].getId() + "/att.idx";
                        boolean hasIndex = fs.open(fileName, 1);
                        if (hasIndex) {
                            byte[] buf = fs.readAll();
                            fs.close();
                            Attachment[] attachments = AttachmentCodec.decodeAttachments(buf);
                            loadMessage.setAttachments(attachments);
                        } else {
                            fs.close();
                        }
                    }
                }
            } else {
                fs.close();
                loadMessage = null;
            }

            // A missing body file leads to the read-failure alert, and the editor does not open.
            if (loadMessage == null) {
                // open a warning screen to inform user
                AlertScreen alertScreen = new AlertScreen(MailResources.readFailMsg, this, MailResources.backCommand, null, null, (byte) 0);
                PEMidlet.instance.setScreen(alertScreen);
                return;
            }

            if (command == MailResources.editCommand) {

                // open edit screen to allow modification of fetched message
                PEMidlet.instance.setPreviousScreen(this);
                // The editor opens in mode 18 with the whole list and the selected position, and
                // this screen becomes the previous screen.
                ActionScreen aScreen = new ActionScreen(loadMessage, 18);
                aScreen.open(mails, selection);
                PEMidlet.instance.setScreen(aScreen);

            }

        } else if (command == MailResources.deleteCommand) {
            // This deletes or moves the marked mails, or the selected mail when nothing is marked.
            // See deleteMarked.
            deleteMarked();

        } else if (command == MailResources.deleteAllCommand) {
            // This acts on the whole array, whatever is marked. Outside junk, every mail is moved
            // to junk; in junk, every mail is deleted.
            if (folderType != 7) {
                startMoveToJunk(mails);
            } else {
                startDelete(mails);
            }

        } else if (command == MailResources.forwardAltCommand) {

            // set current form as previous
            PEMidlet.instance.setPreviousScreen(this);
            // Forward builds a message from the folder entry with fromFolder and opens the action
            // screen in mode 14.
            MailMessage selectedMessage = AttachmentCodec.fromFolder(mails[selectedIndex]);
            // initiate action screen
            ActionScreen aScreen = new ActionScreen(selectedMessage, 14);
            PEMidlet.instance.setScreen(aScreen);

        } else if (command == MailResources.replyCommand) {

            // set current form as previous
            PEMidlet.instance.setPreviousScreen(this);
            // Reply and reply-all clear the message flags to 0 first, then open modes 11 and 17
            // respectively.
            MailMessage selectedMessage = AttachmentCodec.fromFolder(mails[selectedIndex]);
            selectedMessage.setFlags((byte) 0);
            // initiate action screen
            ActionScreen aScreen = new ActionScreen(selectedMessage, 11);
            PEMidlet.instance.setScreen(aScreen);

        } else if (command == MailResources.replyAllCommand) {

            // set current form as previous
            PEMidlet.instance.setPreviousScreen(this);
            MailMessage selectedMessage = AttachmentCodec.fromFolder(mails[selectedIndex]);
            selectedMessage.setFlags((byte) 0);
            // initiate action screen
            ActionScreen aScreen = new ActionScreen(selectedMessage, 17);
            PEMidlet.instance.setScreen(aScreen);

        } else if (command == MailResources.markCommand) {

            // Marks are ids in decimal string form, compared by value through indexOf. The check
            // keeps an id from being added twice.
            final String mailId = String.valueOf(mails[selection].getId());
            int markIndex = MailResources.markedIds.indexOf(mailId);
            if (markIndex == -1) {
                MailResources.markedIds.addElement(mailId);
            }
            repaint();

        } else if (command == MailResources.markAllCommand) {
            markAll();

        } else if (command == MailResources.unmarkCommand) {

            final String mailId = String.valueOf(mails[selection].getId());
            int markIndex = MailResources.markedIds.indexOf(mailId);
            // Unmark removes only the selected mail's id. An id that is not present is ignored.
            if (markIndex >= 0) {
                MailResources.markedIds.removeElementAt(markIndex);
            }
            repaint();

        } else if (command == MailResources.unmarkAllCommand) {

            MailResources.markedIds.removeAllElements();
            repaint();

        } else if (command == MailResources.sendCommand) {

            if (mails == null || mails.length <= 0) {
                return;
            }

            MailMessage message = AttachmentCodec.fromFolder(mails[getSelectedIndex()]);

            // Sending needs at least one non-empty recipient field among To, Cc and Bcc. Otherwise
            // a fixed alert text is shown, and the method returns.
            boolean hasRecipients = (message.getTo() != null && message.getTo().length() != 0) || (message.getCc() != null && message.getCc().length() != 0) || (message.getBcc() != null && message.getBcc().length() != 0);
            if (!hasRecipients) {
                // Show warning if recipients are not complete and return.
                Alerts.show("\u6536\u4ef6\u4eba\u4fe1\u606f\u4e0d\u5168\uff0c\u65e0\u6cd5\u53d1\u9001\u90ae\u4ef6");
                return;
            }

            // In folder 4, each record whose id matches the selected mail gives the selected entry
            // folder type 2 and the current time as its date string. The records array is then
            // saved for the account's user.
            if (folderType == 4) {
                for (int i = 0; i < PEMidlet.records.length; i++) {
                    if (PEMidlet.records[i].getId() == mails[selection].getId()) {
                        mails[selection].setFolderType(2);
                        mails[selection].setDate(String.valueOf(StringUtil.parseTime(StringUtil.now())));
                    }
                }
                // Save the updated index.
                new Controller().saveFolders(PEMidlet.account.getUser(), PEMidlet.records);

                // A reloaded folder-4 list becomes the current and previous screen, so it reflects
                // the change just saved.
                final MailListScreen screen = new MailListScreen(folderType);
                PEMidlet.instance.setPreviousScreen(screen);
                PEMidlet.instance.setScreen(screen);
            } else {
                PEMidlet.instance.setPreviousScreen(this);
            }

            // The Downloader is created with mode 10. The final setPreviousScreen(this) replaces
            // whatever previous screen either branch above set.
            new Downloader(null, 10, (byte) 1);
            PEMidlet.instance.setPreviousScreen(this);
            return;

        } else if (command == MailResources.moveToCommand) {

            if (mails == null || mails.length <= 0) {
                return;
            }

            // With no marks, the selected mail is marked alone and markedAll records that.
            // Existing marks are used as they are, and markedAll is cleared.
            if (MailResources.markedIds.size() <= 0) {
                markedAll = true;
                MailResources.markedIds.removeAllElements();
                MailResources.markedIds.trimToSize();
                MailResources.markedIds.addElement(String.valueOf(mails[selection].getId()));
            } else {
                markedAll = false;
            }

            // Start moving if any mail is marked.
            if (MailResources.markedIds.size() > 0) {
                MailFolder[] mailList = new MailFolder[MailResources.markedIds.size()];
                int counter = 0;
                // The list is walked from last to first, so the array holds the marked mails in
                // reverse list order.
                for (int i = mails.length - 1; i >= 0; i--) {
                    if (MailResources.markedIds.indexOf(String.valueOf(mails[i].getId())) != -1) {
                        mailList[counter++] = mails[i];
                    }
                }

                PEMidlet.instance.setPreviousScreen(this);
                // The move is finished in a MailActionScreen in mode 3, which gets the account,
                // the chosen mails, this folder type and this screen to return to.
                MailActionScreen maScreen = new MailActionScreen(3,
                        PEMidlet.account, mailList,
                        folderType, MailResources.backCommand, this,
                        MailResources.okCommand);
                PEMidlet.instance.setScreen(maScreen);
                return;
            }

        } else if (command == MailResources.receiveCommand) {

            // Check the queue to see if there is something in it.
            if (ServerMessageHandler.messageQueue.size() > 0) {
                Alerts.show("\u540e\u53f0\u6b63\u5728\u63a5\u6536\u90ae\u4ef6\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\uff01");
                return;
            }

            // Receive creates a Downloader with mode 9, and this screen is kept as the screen to
            // return to.
            new Downloader(null, 9, (byte) 1);
            PEMidlet.instance.setPreviousScreen(this);
            return;

        } else if (command == MailResources.newMailCommand) {

            // New mail clears marks, then runs the same checks as edit in this order: database
            // space, the total count against maxListSize, the account's mail count against
            // maxListSize, and file space.
            if (MailResources.markedIds != null && MailResources.markedIds.size() > 0) {
                MailResources.markedIds.removeAllElements();
                MailResources.markedIds.trimToSize();
            }

            if (new Storage().freeSpace() < 51200) {
                // Show storage full alert.
                final AlertScreen alert = new AlertScreen(MailResources.dbFullMsg, this, MailResources.okCommand, null, null, (byte) 0);
                PEMidlet.instance.setScreen(alert);
                return;
            }

            if (PEMidlet.settings.getTotalCount() >= MailResources.maxListSize) {
                if (!AlertScreen.isShowing()) {
                    AlertScreen.setShowing(true);
                    AlertScreen.showMessage(MailResources.mailTotalReachedMsg);
                }
                return;
            }

            if (PEMidlet.account.getMailCount() >= MailResources.maxListSize) {
                if (!AlertScreen.isShowing()) {
                    AlertScreen.setShowing(true);
                    AlertScreen.showMessage(MailResources.mailReachedMsg);
                }
                return;
            }

            if (!FileStore.hasSpace()) {

                // Show File storage full alert.
                final AlertScreen alert = new AlertScreen(MailResources.storageFullMsg, this, MailResources.okCommand, null, null, (byte) 0);
                PEMidlet.instance.setScreen(alert);
                return;
            }

            // initiate the action screen
            PEMidlet.instance.setPreviousScreen(this);
            // A null message opens an empty compose screen in mode 16.
            ActionScreen aScreen = new ActionScreen(null, 16);
            PEMidlet.instance.setScreen(aScreen);

        } else if (command == MailResources.viewCommand) {

            openCurrent();

        }

    }

    /**
     * Utility function to add all mails in the screen into markedIds
     */
    private void markAll() {
        // The marks are replaced with every id in the list. This command is added only when mails
        // holds entries, so mails is not null here.
        MailResources.markedIds.removeAllElements();
        for (int i = 0; i < mails.length; i++) {
            MailResources.markedIds.addElement(String.valueOf(mails[i].getId()));
        }
        repaint();
    }

    /**
     * Runs the batch task on the marked mails, or on the current mail if
     * none is marked.
     */
    private void deleteMarked() {

        // delete based on the presence of marked mails
        if (mails != null && mails.length > 0) {

            // With no marks, the selected mail is marked alone and markedAll is set. Other screens
            // can read that public flag.
            if (MailResources.markedIds.size() <= 0) {
                MailResources.markedIds.removeAllElements();
                MailResources.markedIds.trimToSize();
                MailResources.markedIds.addElement(String.valueOf(mails[getSelectedIndex()].getId()));
                markedAll = true;
            } else {
                markedAll = false;
            }

            // compose the array based on the marked message IDs
            if (MailResources.markedIds.size() > 0) {

                MailFolder[] mailList = new MailFolder[MailResources.markedIds.size()];

                int counter = 0;
                // The walk runs from last to first, so the batch receives the mails in reverse
                // list order. Junk (type 7) deletes them for good; any other folder moves them to
                // junk.
                for (int i = mails.length - 1; i >= 0; i--) {
                    if (MailResources.markedIds.indexOf(String.valueOf(mails[i].getId())) != -1) {
                        mailList[counter++] = mails[i];
                    }
                }

                // delete or move the selected messages
                if (folderType == 7) {
                    startDelete(mailList);
                } else {
                    startMoveToJunk(mailList);
                }

            }
        }
    }

    /**
     * Starts a {@link BatchMoveTask} for the given mails.
     *
     * @param mailList An array of {@link MailFolder} items.
     */
    private static void startMoveToJunk(final MailFolder[] mailList) {
        // BatchMoveTask is given target 7, and titleForType(7) is the junk label, so deleting
        // outside folder 7 moves the mails there. Only folder 7 deletes them, through
        // startDelete.
        new BatchMoveTask(mailList, 7).start();
    }

    /**
     * Starts a {@link BatchDeleteTask} for the given mails; used for the junk
     * folder.
     */
    private static void startDelete(final MailFolder[] mailList) {
        // Starts a batch delete thread for the given mails; this method does not wait for it.
        new BatchDeleteTask(mailList).start();
    }

    /**
     * Function to make modifications to the attachments of the message being
     * composed
     *
     * @param indexes A String of space delimited indexes of attachments to
     * remove
     */
    public final void handleAction(String indexes) {

        // Example: with attachments A, B and C and indexes "0 2", the loop at the removal step
        // removes position 2 and then position 0, leaving B. A token that is not a number throws
        // NumberFormatException, and a position out of range throws from Vector.removeElementAt.
        Vector newAttachments = new Vector();

        // Fetch mail object for editing, with its stored attachments.
        MailMessage selMail = new MailMessage(mails[selectedIndex]);
        // The folder entry is copied, and its stored attachments are taken from the message that
        // fromFolder builds.
        selMail.setAttachments(AttachmentCodec.fromFolder(mails[selectedIndex]).getAttachments());

        // Flags are set to 0 before the message is reopened, as the reply paths do.
        selMail.setFlags((byte) 0);

        // Remove the given indexes and gather the remaining attachments
        if (indexes != null && !indexes.trim().equals("")) {
            String[] removeList = StringUtil.split(indexes.trim(), " ");
            Attachment[] existingAttachments = selMail.getAttachments();

            // The screen's attachments start as the mail's own, so the indexes are positions in
            // the mail's list of attachments.
            attachments.removeAllElements();
            if (existingAttachments != null && existingAttachments.length > 0) {
                for (int i = 0; i < existingAttachments.length; i++) {
                    attachments.addElement(existingAttachments[i]);
                }
            }

            for (int i = removeList.length - 1; i >= 0; i--) {
                attachments.removeElementAt(Integer.parseInt(removeList[i].trim()));
            }

            // The attachments left become the message's new list. An empty or null indexes
            // reopens the mail with its attachments unchanged.
            for (int i = 0; i < attachments.size(); i++) {
                newAttachments.addElement(attachments.elementAt(i));
            }

            // Update new attachments
            if (newAttachments.size() == 0) {
                // With every attachment removed, the message gets a null list and its attachment
                // flag is cleared. Otherwise the remaining list is copied into an array, and the
                // flag is set.
                selMail.setAttachments(null);
                selMail.setHasAttachments(false);
            } else {
                Attachment[] allAttachments = new Attachment[newAttachments.size()];
                newAttachments.copyInto(allAttachments);
                selMail.setAttachments(allAttachments);
                selMail.setHasAttachments(true);
            }
        }

        // set current form as previous
        PEMidlet.instance.setPreviousScreen(this);
        // initiate action screen
        ActionScreen aScreen = new ActionScreen(selMail, 12);
        // open screen
        PEMidlet.instance.setScreen(aScreen);
    }

    /**
     * Opens the selected mail in the action screen in mode 12 with no attachments and flags
     * cleared. Unlike handleAction, it does not set this screen as the previous screen.
     */
    public final void saveAttachment() {
        // Fetch mail object for editing.
        MailMessage selMail = new MailMessage(mails[selectedIndex]);

        selMail.setAttachments(null);

        selMail.setFlags((byte) 0);

        // initiate action screen
        ActionScreen aScreen = new ActionScreen(selMail, 12);
        PEMidlet.instance.setScreen(aScreen);
    }

    /**
     * Returns the appropriate {@link Image} icon based on the type of the
     * mail
     *
     * @param type Type of the mail
     * @return {@link Image} icon representing the type
     */
    private static final Image iconForType(final int type) {

        // Types 5 and 2 share icon 16, which is also the fallback for every type not listed. Types
        // 4 and 0 share icon 23, type 3 uses icon 17, and type 1 uses icon 24.
        if (type == 5 || type == 2) {
            return MailResources.icons[16];

        } else if (type == 4 || type == 0) {
            return MailResources.icons[23];

        } else if (type == 3) {
            return MailResources.icons[17];

        } else if (type == 1) {
            return MailResources.icons[24];

        } else {
            return MailResources.icons[16];
        }
    }

    /**
     * Draw the items in the list.
     *
     * @param index The index of the item to draw.
     * @param g The {@link Graphics} surface to draw the items to.
     */
    public final void paintItem(final int index, final Graphics g) {

        // An index past the loaded list draws nothing, so the base class may ask for more rows
        // than there are mails.
        if (index >= itemCount) {
            return;
        }

        // Draw the background for the item.
        if (index % 2 != 0) {
            g.setColor(0xF0F0F0);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(0, listTop + (index - topIndex) * getItemHeight(), width, getItemHeight());

        // Draw a selection bar.
        if (mails.length > 0 && index == selectedIndex) {
            // The selection bar is inset by 1 pixel at the top and the bottom, so the alternating
            // fill shows as a thin edge around it.
            fillBar(g, 36, listTop + (index - topIndex) * getItemHeight() + 1, width, getItemHeight() - 2, 1);
        }

        if (iconForType(mails[index].getType()) != null) {

            if (twoLineLayout) {
                // In the two-line layout, the icon is centred on the first line, a quarter of the
                // row height down, instead of on the whole row.
                g.drawImage(iconForType(mails[index].getType()), 18, listTop + (index - topIndex) * getItemHeight() + getItemHeight() / 4 - 11, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(iconForType(mails[index].getType()), 18, listTop + (index - topIndex) * getItemHeight() + getItemHeight() / 2 - 11, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setColor(0x007BFF);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // tickYC is the top of the 10 by 10 checkbox at x = 4, centred like the icon. The tick
        // drawn below rises 4 pixels above the box.
        int tickYC = listTop + (index - topIndex) * getItemHeight() + getItemHeight() / 2 - 4;
        if (twoLineLayout) {
            tickYC = listTop + (index - topIndex) * getItemHeight() + getItemHeight() / 4 - 4;
        }
        g.drawRect(4, tickYC, 10, 10);
        int mailId = mails[index].getId();

        // The tick is drawn as two pairs of lines one pixel apart, which makes the strokes two
        // pixels thick.
        if (MailResources.markedIds.indexOf(String.valueOf(mailId)) != -1) {
            g.setColor(0x000000);
            g.drawLine(6, tickYC + 3, 9, tickYC + 8);
            g.drawLine(9, tickYC + 8, 16, tickYC - 4);
            g.drawLine(6, tickYC + 2, 9, tickYC + 7);
            g.drawLine(9, tickYC + 7, 16, tickYC - 4);
        }

        // A mail without a subject gets only its background, icon and checkbox. It gets no text
        // and no separator line.
        if (mails[index].getSubject() != null) {
            g.setColor(0x000000);
            g.setFont(MailResources.mediumFont);
            // check the type of the mail and apply font accordingly
            if (mails[index].getType() == 0 || mails[index].getType() == 1) {
                g.setFont(MailResources.boldFont);
            } else {
                g.setFont(MailResources.mediumFont);
            }

            String from = StringUtil.trimAddress(StringUtil.decodeText(mails[index].getFrom()));

            // Truncate to fit screen width.
            String subject = truncateToWidth(mails[index].getSubject(), 190);
            String sender = truncateToWidth(from, 150);
            String time = mails[index].getDate();

            if (twoLineLayout) {
                // If it' s today show only time else show date
                String today = StringUtil.now().substring(0, StringUtil.now().indexOf(" "));
                String timestr;

                // A numeric date is treated as milliseconds and formatted twice: once as a date to
                // compare with today, then as a time (format 2) for today or as format 4 for other
                // days.
                if (StringUtil.isNumeric(time)) {
                    String mailDate = StringUtil.formatDate(Long.parseLong(time),
                            (byte) 1, false);
                    if (today.trim().equals(mailDate.trim())) {
                        timestr = StringUtil.formatDate(Long.parseLong(time),
                                (byte) 2, false);
                    } else {
                        timestr = StringUtil.formatDate(Long.parseLong(time),
                                (byte) 4, false);
                    }
                } else {
                    // A text date is split at its first space. On today's date, the time part
                    // loses its last three characters, so "12:30:45" becomes "12:30". On other
                    // days, the part after the first hyphen of the date is shown.
                    String mailDate = time.substring(0, time.indexOf(" "));
                    if (today.trim().equals(mailDate.trim())) {
                        timestr = time.substring(time.indexOf(" ") + 1, time.length() - 3);
                    } else {
                        timestr = mailDate.trim().substring(mailDate.indexOf("-") + 1,
                                mailDate.length());
                    }
                }

                // The time is cut to the width of "ww:00". An empty result falls back to the
                // current time part of now(), starting at its space.
                if (timestr != null && !timestr.equals("")) {
                    time = MailClient.truncateToWidth(timestr, g.getFont(), g.getFont().stringWidth("ww:00"));
                } else {
                    time = StringUtil.now().substring(StringUtil.now().indexOf(" "),
                            StringUtil.now().length());
                }
                // The sender gets the width left after the time, a 1-pixel and a 2-pixel gap, and
                // the 40-pixel text indent.
                sender = MailClient.truncateToWidth(sender, g.getFont(), width - 1 - g.getFont().stringWidth("ww:00") - 2 - 40);
            }

            final int localListTop = getTopY();

            if (twoLineLayout) {
                // Write the text.
                g.drawString(sender, 40, localListTop + (index - topIndex) * getItemHeight() + 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(time, width - 1 - g.getFont().stringWidth(time), localListTop + (index - topIndex) * getItemHeight() + 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(subject, 40, localListTop + (index - topIndex) * getItemHeight() + itemHeight / 2 + 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(subject, 40, localListTop + (index - topIndex) * getItemHeight() + 2, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(0xFF874D);
            // A separator line is drawn along the bottom edge of each row that has a subject.
            g.drawLine(0, listTop + (index - topIndex) * getItemHeight() + getItemHeight(), MailResources.screenWidth, listTop + (index - topIndex) * getItemHeight() + getItemHeight());
        }

    }

    /** Reloads the list and updates the scroll position. */
    protected final void refreshLayout() {
        // Rebuilds the title and the folder cycle, then reloads, so the commands and counts match
        // the current records.
        title = titleForType(folderType);
        buildModes();

        loadMails();

        // Clamps topIndex and the selection into the new list and saves the clamped values. An
        // empty list sets both to 0.
        if (topIndex > getItemCount() - 1) {
            topIndex = (getItemCount() == 0) ? 0 : getItemCount() - 1;
            MailResources.savedTopIndex = topIndex;
        }

        if (selectedIndex > getItemCount() - 1) {
            selectedIndex = (getItemCount() == 0) ? 0 : getItemCount() - 1;
            MailResources.savedSelectedIndex = selectedIndex;
        }

        if (getItemCount() > visibleCount) {
            // Example: with a 256-pixel list, a 15-pixel margin, 8 visible rows, 20 items and
            // topIndex 5, the track is 226, thumbHeight is 226 * 8 / 20 = 90, and thumbY is 5 *
            // 226 / 20 = 56, plus 45, plus 15, plus listTop.
            thumbHeight = (listBottom - listTop - 2 * scrollMargin)
                    * visibleCount / getItemCount();
            thumbY = topIndex * (listBottom - listTop - 2 * scrollMargin)
                    / getItemCount()
                    + thumbHeight / 2 + scrollMargin + listTop;
        }

        // At the first row the thumb position is set to 0. At the last page it is pinned near
        // listBottom instead, and this check runs later, so it overrides the first one.
        if (topIndex == 0) {
            thumbY = 0;
        }

        if (topIndex == getItemCount() - visibleCount) {
            thumbY = listBottom - scrollBarWidth / 2;
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Maps a folder type to its label. A custom folder's type is its id plus 11, and an unknown
     * type gives an empty string.
     */
    public static String titleForType(final int type) {
        String label = "";

        if (type == 1) {
            label = MailResources.inboxLabel;
        } else if (type == 2) {
            label = MailResources.outboxLabel;
        } else if (type == 3) {
            label = MailResources.sentLabel;
        } else if (type == 4) {
            label = MailResources.draftLabel;
        } else if (type == 7) {
            label = MailResources.junkLabel;
        } else {
            // The loop returns at the first custom folder whose id plus 11 equals type.
            if (PEMidlet.mailItems != null && PEMidlet.mailItems.length > 0) {
                for (int i = 0; i < PEMidlet.mailItems.length; i++) {
                    if (type == PEMidlet.mailItems[i].getId() + 11) {
                        label = PEMidlet.mailItems[i].getName();
                        return label;
                    }
                }
            }
        }

        return label;
    }

    /**
     * Cycle order: inbox 1, then 2, 3, 4 and junk 7, then the custom folders by their position in
     * mailItems. refreshLayout and paintTitle rebuild it before cycleMode needs it.
     */
    private void buildModes() {
        modes[0] = 1;
        modes[1] = 2;
        modes[2] = 3;
        modes[3] = 4;
        modes[4] = 7;

        // add additional folders
        if (PEMidlet.mailItems != null && PEMidlet.mailItems.length > 0) {
            for (int i = 0; i < PEMidlet.mailItems.length; i++) {
                modes[i + 5] = PEMidlet.mailItems[i].getId() + 11;
            }
        }
    }

    /**
     * Draw the title of the screen.
     *
     * @param g A {@link Graphics} object upon which the screen title will be
     * drawn.
     */
    public final void paintTitle(final Graphics g) {

        title = titleForType(folderType);

        // compose the title text based on folder type
        if (mails != null && mails.length > 0) {
            // Types 2, 3 and 4 show only the total, such as "(12)". Inbox, junk and custom folders
            // show the count of type 0, 1 or 4 mails over the total, such as "(3/12)".
            if (folderType != 1 && folderType != 7 && folderType < 11) {
                title += "(" + mails.length + ")";
            } else {
                title += "(" + matchingCount + "/" + mails.length + ")";
            }
        }

        buildModes();
        // Fill title space.
        fillBar(g, 0, 0, MailResources.screenWidth, titleHeight(), 0);

        // Draw title text.
        g.setFont(MailResources.mediumFont);

        int w = g.getFont().stringWidth(title);
        String dispTitle = null;
        int startX = 0;

        // check to see if title lenght is greater than screen length, if so truncate and cover with '...'
        if (MailResources.screenWidth - w >= 2) {

            dispTitle = title;
            startX = (MailResources.screenWidth - w) / 2;
        } else {
            final int maxTitleWidth = MailResources.screenWidth - 2;
            dispTitle = StringUtil.fitToWidth(title, maxTitleWidth, g.getFont());
            startX = (MailResources.screenWidth - g.getFont().stringWidth(dispTitle)) / 2;

        }

        StringUtil.drawText(dispTitle, startX, 5, g, 0, 0xFFFFFF);
    }

    /**
     * A strip from width - 50 to width - 40, between y = 10 and listTop, which is above the rows.
     * The edges are inclusive.
     */
    private boolean inMarkBox(final int x, final int y) {
        if ((x >= width - 50) && (y >= 10) && (x <= width - 40) && (y <= listTop)) {
            return true;
        }
        return false;
    }

    /**
     * From width - 40 to the screen width, over the same height. x = width - 40 falls in both
     * areas.
     */
    private boolean inActionZone(final int x, final int y) {
        if ((x >= width - 40) && (y >= 10) && (x <= MailResources.screenWidth) && (y <= listTop)) {
            return true;
        }
        return false;
    }

    public final void pointerPressed(final int x, final int y) {
        // Each press resets the drag memory and records where it began. The base class's
        // pointerPressed runs last.
        lastDragIndex = -1;
        pressedIndex = indexAt(x, y);

        if (pressedIndex != -1) {
            pressedOnItem = isOnItem(x, y, pressedIndex);
        } else {
            pressedLeftZone = inMarkBox(x, y);
            pressedRightZone = inActionZone(x, y);
        }

        super.pointerPressed(x, y);
    }

    public final void pointerDragged(final int x, final int y) {
        int dragIndex = indexAt(x, y);

        // A drag toggles marks only while it stays on the item area and the press began there. It
        // toggles each new row once as the pointer crosses it.
        if (isOnItem(x, y, dragIndex) && pressedOnItem) {
            if (lastDragIndex == dragIndex) {
                return;
            }
            lastDragIndex = dragIndex;

            // indexAt's value is relative to the visible rows, so topIndex is added to index
            // mails.
            int actualIndex = dragIndex + topIndex;
            if (actualIndex >= 0) {
                int elementId = mails[actualIndex].getId();
                int markIndex = MailResources.markedIds.indexOf(String.valueOf(elementId));
                if (markIndex != -1) {
                    MailResources.markedIds.removeElementAt(markIndex);
                    MailResources.markedIds.trimToSize();
                } else if (markIndex == -1) {
                    MailResources.markedIds.addElement(String.valueOf(elementId));
                }

                int tickYC = listTop + (actualIndex - topIndex) * getItemHeight() + getItemHeight() / 2 - 4;
                if (twoLineLayout) {
                    tickYC = listTop + (actualIndex - topIndex) * getItemHeight() + getItemHeight() / 4 - 4;
                }
                // Only the checkbox area is repainted: x from 4, 13 pixels wide, from 8 pixels
                // above tickYC for 18 pixels, which takes in the tick rising above the box.
                repaint(4, tickYC - 8, 13, 18);
            }
        }
        // pointerState 0 marks that a drag happened. pointerReleased then skips its own toggle, so
        // the drag's marks stand.
        pointerState = 0;
    }

    public final void pointerReleased(final int x, final int y) {
        int currIndex = indexAt(x, y);

        // deal with right or left zones
        if (pressedIndex == -1 && currIndex == -1 && (pressedLeftZone && inMarkBox(x, y) || (pressedRightZone && inActionZone(x, y)))) {
            pointerState = -1;
            return;
        }

        if (currIndex == -1) {
            pointerState = -1;
            return;
        }

        // A tap that starts and ends on the item area toggles that row's mark, unless a drag
        // already set pointerState to 0.
        if (isOnItem(x, y, currIndex) && pressedOnItem) {
            if (pointerState != 0) {
                toggleMark(currIndex + topIndex);
            }
            pointerState = -1;
            lastDragIndex = -1;
            return;

        } else if (!pressedOnItem && !isOnItem(x, y, currIndex) && x <= MailResources.screenWidth - scrollBarWidth) {
            pointerState = -1;

            setTopIndex(topIndex + currIndex);
            saveViewState();

            repaint();
            serviceRepaints();

            if (MailResources.markedIds != null && MailResources.markedIds.size() > 0) {
                MailResources.markedIds.removeAllElements();
                MailResources.markedIds.trimToSize();
            }

            // In folder 4 the tapped mail is loaded as in openCurrent, except that attachments are
            // read only when parseBody reports a body. It then opens in the action screen in mode
            // 15.
            if (folderType == 4) {
                if (new Storage().freeSpace() < 51200) {
                    // Show storage full alert.
                    final AlertScreen alert = new AlertScreen(MailResources.dbFullMsg, this, MailResources.okCommand, null, null, (byte) 0);
                    PEMidlet.instance.setScreen(alert);
                    return;
                }

                if (!FileStore.hasSpace()) {
                    // Show File storage full alert.
                    final AlertScreen alert = new AlertScreen(MailResources.storageFullMsg, this, MailResources.okCommand, null, null, (byte) 0);
                    PEMidlet.instance.setScreen(alert);
                    return;
                }

                MailMessage copiedMessage = new MailMessage(mails[currIndex + topIndex]);
                String fileName = mails[currIndex + topIndex].getAccountId() + "M" + mails[currIndex + topIndex].getId() + "/mail.bdy";
                FileStore fs = new FileStore();
                boolean hasBody = fs.open(fileName, 1);
                MailMessage loadMessage;
                if (hasBody) {
                    byte[] storeData = fs.readAll();
                    fs.close();

                    // construct a {@link MailMessage} out of copied data
                    loadMessage = AttachmentCodec.parseBody(copiedMessage, storeData);

                    // Get attachments if loading the message.
                    if (loadMessage.hasBody()) {
                        fileName = mails[currIndex + topIndex].getAccountId() + "M" + mails[currIndex + topIndex].getId() + "/att.idx";
                        boolean hasIndex = fs.open(fileName, 1);
                        if (hasIndex) {
                            byte[] buf = fs.readAll();
                            fs.close();
                            Attachment[] attachments = AttachmentCodec.decodeAttachments(buf);

                            loadMessage.setAttachments(attachments);
                        } else {
                            fs.close();
                        }
                    }
                } else {
                    fs.close();
                    loadMessage = null;
                }

                if (loadMessage == null) {
                    // open a warning screen to inform user
                    AlertScreen alertScreen = new AlertScreen(MailResources.readFailMsg, this, MailResources.backCommand, null, null, (byte) 0);
                    PEMidlet.instance.setScreen(alertScreen);
                    return;
                }

                // set current form as previous
                PEMidlet.instance.setPreviousScreen(this);
                ActionScreen aScreen = new ActionScreen(loadMessage, 15);
                aScreen.open(mails, currIndex + topIndex);
                PEMidlet.instance.setScreen(aScreen);
                return;
            }
            // Other folders save the tapped row as the selection and hand the list and position to
            // an AttachmentBrowser.
            MailResources.savedSelectedIndex = currIndex + topIndex;
            new AttachmentBrowser(mails, currIndex + topIndex);
        }

    }

    private void toggleMark(final int index) {
        int elementId = mails[index].getId();
        int markIndex = MailResources.markedIds.indexOf(String.valueOf(elementId));

        if (markIndex != -1) {
            MailResources.markedIds.removeElementAt(markIndex);
            MailResources.markedIds.trimToSize();

            // markedRows holds the row index of each mark made here. A mark made by the mark
            // command or a drag has no entry there, so the row's entry is removed by its value.
            MailResources.markedRows.removeElement(new Integer(index));
            MailResources.markedRows.trimToSize();
        } else {
            MailResources.markedIds.addElement(String.valueOf(elementId));

            MailResources.markedRows.addElement(new Integer(index));
        }

        // The saved indexes are updated on every toggle, so a screen rebuilt after this starts at
        // the same rows.
        saveViewState();

        repaint();
    }

    /**
     * Saves the selection and the top row; the constructors read them back.
     */
    private void saveViewState() {
        MailResources.savedSelectedIndex = selectedIndex;
        MailResources.savedTopIndex = topIndex;
    }

    /**
     * Get user key strokes
     *
     * @param keyCode Integer value identifying the key pressed.
     */
    protected final void keyPressed(final int keyCode) {
        // Every press sets the time that keyRepeated spaces its repeats against.
        lastKeyTime = System.currentTimeMillis();
        // Up and down move the selection, left and right switch folders through cycleMode, fire
        // opens and clear toggles the mark.
        if (keyCode == MailResources.keyUp) {
            moveSelection(-1);
            scrollBy(-1);
            saveViewState();
            repaint();
        } else if (keyCode == MailResources.keyDown) {
            moveSelection(1);
            scrollBy(1);
            saveViewState();
            repaint();
        } else if (keyCode == MailResources.keyLeft) {
            // The current screen is replaced with the one PEMidlet.newMessage gives for the
            // neighbouring folder type. The saved indexes are written after the switch.
            cycleMode((byte) -1);
            PEMidlet.instance.setScreen(PEMidlet.newMessage(currentMode));
            saveViewState();
        } else if (keyCode == MailResources.keyRight) {
            cycleMode((byte) 1);
            PEMidlet.instance.setScreen(PEMidlet.newMessage(currentMode));
            saveViewState();
        } else if (keyCode == MailResources.keyFire) {
            openCurrent();
        } else if (keyCode == -6) {
            repaint();
        } else if (keyCode == -7) {
            repaint();
        } else if (keyCode == MailResources.keyClear) {
            // An empty folder has no row to mark.
            if (mails != null && selectedIndex >= 0 && selectedIndex < mails.length) {
                toggleMark(selectedIndex); // toggle mark on the message
            }
        }
    }

    /**
     * If a key is held continuously this method will be called instead of
     * <CODE>keyPressed</CODE>.
     *
     * @param keyCode Integer value identifying the key pressed.
     */
    protected final void keyRepeated(final int keyCode) {
        // Held keys move at most one row per 300 ms. With repeats every 100 ms, every third repeat
        // moves the selection.
        long time;
        if (keyCode == MailResources.keyUp) {
            time = System.currentTimeMillis();
            if (time - lastKeyTime >= 300L) {
                lastKeyTime = time;
                moveSelection(-1);
                scrollBy(-1);
                saveViewState();
                repaint();
            }
        } else if (keyCode == MailResources.keyDown) {
            time = System.currentTimeMillis();
            if (time - lastKeyTime >= 300L) {
                lastKeyTime = time;
                moveSelection(1);
                scrollBy(1);
                saveViewState();
                repaint();
            }
        }
    }

    private void cycleMode(byte direction) {
        // Finds folderType in modes; the last match wins. If it is not there, modeIndex keeps its
        // earlier static value.
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == folderType) {
                modeIndex = i;
            }
        }
        // Adding modes.length keeps the sum positive before the modulo. With 6 modes and direction
        // -1 from index 0, (6 + 0 - 1) % 6 = 5, the last custom folder.
        modeIndex = (modes.length + modeIndex + direction) % modes.length;
        currentMode = modes[modeIndex];
    }

    /**
     * Truncates the string to the given width and appends '...' when it is
     * cut.
     *
     * @param field String to be truncated to width
     * @param maxWidth Maximum width of string when rendered on screen
     * @return String object
     */
    private static String truncateToWidth(final String field, final int maxWidth) {

        // check if the field is null or is empty
        if (field == null || field.length() <= 0) {
            return "";
        }

        // Widths are measured with the default font, or with the bold font when none is set. They
        // are not measured with the font that paintItem later draws with.
        Font theFont = MailResources.defaultFont;

        if (MailResources.defaultFont == null) {
            theFont = MailResources.boldFont;
        }

        boolean toLimit = false;
        int fitLength = 0;
        String prefix;

        // Grows a prefix one character at a time until it is too wide or the whole string fits.
        // Each step measures the full prefix again.
        while (!toLimit && fitLength < field.length()) {

            prefix = field.substring(0, fitLength + 1);

            if (theFont.charsWidth(prefix.toCharArray(), 0, prefix.length()) > maxWidth) {
                toLimit = true;
            } else {
                fitLength = fitLength + 1;
            }
        }

        if (toLimit) {
            // fitLength is the length of the longest prefix that fits, and one more character is
            // dropped before the ellipsis. If "Hello" fits but "Hello " does not, the result is
            // "Hell...".
            return field.substring(0, fitLength - 1) + "...";
        } else {
            return field;
        }
    }

    private void openCurrent() {
        // Opening a mail clears every mark, whichever folder it is in.
        if (MailResources.markedIds != null && MailResources.markedIds.size() > 0) {
            MailResources.markedIds.removeAllElements();
            MailResources.markedIds.trimToSize();
        }

        if (mails != null && mails.length > 0) {
            // Folder 4 mails open for editing after the same space checks as edit. Every other
            // folder goes to an AttachmentBrowser at the selected row.
            if (folderType == 4) {
                if (new Storage().freeSpace() < 51200) {
                    // Show storage full alert.
                    final AlertScreen alert = new AlertScreen(MailResources.dbFullMsg, this, MailResources.okCommand, null, null, (byte) 0);
                    PEMidlet.instance.setScreen(alert);
                    return;
                }

                if (!FileStore.hasSpace()) {
                    // Show storage full alert.
                    final AlertScreen alert = new AlertScreen(MailResources.storageFullMsg, this, MailResources.okCommand, null, null, (byte) 0);
                    PEMidlet.instance.setScreen(alert);
                    return;
                }

                MailMessage copiedMessage = new MailMessage(mails[selectedIndex]);
                String fileName = mails[selectedIndex].getAccountId() + "M" + mails[selectedIndex].getId() + "/mail.bdy";
                FileStore fs = new FileStore();
                boolean hasBody = fs.open(fileName, 1);
                MailMessage loadMessage;
                if (hasBody) {
                    byte[] storeData = fs.readAll();
                    fs.close();

                    // construct a {@link MailMessage} out of copied data
                    loadMessage = AttachmentCodec.parseBody(copiedMessage, storeData);

                    // Get attachments if loading the message.
                    if (loadMessage.hasBody() || loadMessage.getState() == 2 || loadMessage.getState() == 8) {
                        fileName = mails[selectedIndex].getAccountId() + "M" + mails[selectedIndex].getId() + "/att.idx";
                        boolean hasIndex = fs.open(fileName, 1);
                        if (hasIndex) {
                            byte[] buf = fs.readAll();
                            fs.close();
                            Attachment[] attachments = AttachmentCodec.decodeAttachments(buf);

                            loadMessage.setAttachments(attachments);
                        } else {
                            fs.close();
                        }
                    }
                } else {
                    fs.close();
                    loadMessage = null;
                }

                if (loadMessage == null) {
                    // open a warning screen to inform user
                    AlertScreen alertScreen = new AlertScreen(MailResources.readFailMsg, this, MailResources.backCommand, null, null, (byte) 0);
                    PEMidlet.instance.setScreen(alertScreen);
                    return;
                }

                // set current form as previous
                PEMidlet.instance.setPreviousScreen(this);
                // The loaded mail opens in mode 15 with the list and its position, and this screen
                // becomes the screen to return to.
                ActionScreen aScreen = new ActionScreen(loadMessage, 15);
                aScreen.open(mails, selectedIndex);
                PEMidlet.instance.setScreen(aScreen);
            } else {
                MailResources.savedSelectedIndex = selectedIndex;
                new AttachmentBrowser(mails, selectedIndex);
            }
        }
        // The repaint runs even on an empty list, so cleared ticks disappear.
        repaint();
    }

    /**
     * Static accessors give other code the command stored by commandAction and the flag set with
     * it.
     */
    static boolean isCommandPending(MailListScreen screen) {
        return screen.commandPending;
    }

    static Command getPendingCommand(MailListScreen screen) {
        return screen.pendingCommand;
    }

}
