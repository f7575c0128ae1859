package unnamed;

import com.jalnovia.main.PEMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Acts on the marked mails of a list. Mode 3 (move) lists the folders they can go to: the inbox
 * and the user folders, less the folder they are in. OK moves them there and returns to the list;
 * Back returns to the list and drops a mark the list made only for this action.
 */
public final class MailActionScreen extends List implements CommandListener {
    private final int mode;
    private final ConnectionProfile account;
    private final MailFolder[] mails;
    private final int folderType;
    private final Command backCommand;
    private final Displayable backScreen;
    private final Command okCommand;
    /** Folder type of each entry. */
    private final Vector targets = new Vector();

    public MailActionScreen(int mode, ConnectionProfile account, MailFolder[] mails, int folderType,
            Command backCommand, Displayable backScreen, Command okCommand) {
        super(MailResources.folderListLabel, List.EXCLUSIVE);
        this.mode = mode;
        this.account = account;
        this.mails = mails;
        this.folderType = folderType;
        this.backCommand = backCommand;
        this.backScreen = backScreen;
        this.okCommand = okCommand;

        if (mode == 3) {
            addTarget(1);
            if (PEMidlet.mailItems != null) {
                for (int i = 0; i < PEMidlet.mailItems.length; i++) {
                    addTarget(PEMidlet.mailItems[i].getId() + 11);
                }
            }
        }
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    private void addTarget(int type) {
        if (type != folderType) {
            targets.addElement(new Integer(type));
            append(MailListScreen.titleForType(type), MailResources.icons[25]);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            int index = getSelectedIndex();
            if (index < 0) {
                return;
            }
            int target = ((Integer) targets.elementAt(index)).intValue();
            PEMidlet.instance.setScreen(backScreen);
            new BatchMoveTask(mails, target).start();
        } else if (command == backCommand) {
            if (backScreen instanceof MailListScreen && ((MailListScreen) backScreen).markedAll) {
                MailResources.markedIds.removeAllElements();
            }
            PEMidlet.instance.setScreen(backScreen);
        }
    }
}
