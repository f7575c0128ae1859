/*
 * Builds a fixed seven-row menu in which the row index decides the action. Row 0 starts a new
 * mail, rows 1 to 5 open a mail list through the folderTypes table, and row 6 shows the folder
 * list. Mail list screens are also recorded as the previous screen.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The main menu: write mail, the five mail lists, the user folders; Exit ends the program.
 */
public final class MenuForm extends List implements CommandListener {
    /** The MailListScreen folder types of the list entries 1 to 5. */
    private static final int[] folderTypes = {1, 2, 3, 4, 7};

    public MenuForm() {
        super(PEMidlet.instance.getAppProperty("MIDlet-Name"), List.IMPLICIT);
        append(MailResources.newMailLabel, MailResources.icons[0]);
        append(MailResources.inboxLabel, MailResources.icons[1]);
        append(MailResources.outboxLabel, MailResources.icons[2]);
        append(MailResources.sentLabel, MailResources.icons[3]);
        append(MailResources.draftLabel, MailResources.icons[4]);
        append(MailResources.junkLabel, MailResources.icons[5]);
        append(MailResources.folderListLabel, MailResources.icons[6]);
        addCommand(MailResources.exitCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == MailResources.exitCommand) {
            PEMidlet.instance.exitApp();
            // Exit returns before the selection is read.
            return;
        }
        int index = getSelectedIndex();
        if (index == 0) {
            PEMidlet.instance.setPreviousScreen(this);
            // Here the menu itself becomes the previous screen, not the new write screen as with
            // the mail lists.
            PEMidlet.instance.setScreen(new ActionScreen(null, 16));
        } else if (index <= folderTypes.length) {
            // The row index minus one indexes folderTypes: row 3, the sent entry, gives
            // folderTypes[2] = 3.
            MailListScreen screen = new MailListScreen(folderTypes[index - 1]);
            PEMidlet.instance.setScreen(screen);
            PEMidlet.instance.setPreviousScreen(screen);
        } else {
            PEMidlet.instance.setScreen(new FolderScreen());
        }
    }
}
