/*
 * Lists the user folders held in PEMidlet.mailItems and opens the chosen one as a mail list. The
 * constructor adds the entries in mailItems order, so a row index is also the mailItems index that
 * commandAction reads back.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The user folders (PEMidlet.mailItems). Selecting one opens its mail list (type id + 11); with
 * none, the list holds noCustomFolderMsg. Back returns to the main menu.
 */
public final class FolderScreen extends List implements CommandListener {

    public FolderScreen() {
        super(MailResources.folderListLabel, List.IMPLICIT);
        if (PEMidlet.mailItems != null && PEMidlet.mailItems.length > 0) {
            for (int i = 0; i < PEMidlet.mailItems.length; i++) {
                append(PEMidlet.mailItems[i].getName(), MailResources.icons[25]);
            }
        } else {
            // With no folders, a single placeholder row is shown, and it has no matching mailItems
            // element.
            append(MailResources.noCustomFolderMsg, null);
        }
        addCommand(MailResources.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == MailResources.backCommand) {
            PEMidlet.instance.setScreen(PEMidlet.instance.createForm());
        } else if (command == List.SELECT_COMMAND) {
            int index = getSelectedIndex();
            // The length check stops the placeholder row from opening anything: with no folders,
            // index 0 fails it.
            if (PEMidlet.mailItems != null && index >= 0 && index < PEMidlet.mailItems.length) {
                // Folder id plus 11 is the folder type, so id 2 gives type 13.
                MailListScreen screen = new MailListScreen(PEMidlet.mailItems[index].getId() + 11);
                PEMidlet.instance.setScreen(screen);
                PEMidlet.instance.setPreviousScreen(screen);
            }
        }
    }
}
