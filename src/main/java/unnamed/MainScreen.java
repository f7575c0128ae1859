/*
 * An intro canvas that records in the static shown flag that it has been displayed, then replaces
 * itself with the menu from PEMidlet.createForm. Any key press and any command take the same path.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The intro screen, shown once per run when the settings enable it. OK or any key leads to the
 * main menu.
 */
public final class MainScreen extends Canvas implements CommandListener {
    public static boolean shown = false;

    public MainScreen() {
        addCommand(MailResources.okCommand);
        setCommandListener(this);
    }

    protected final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The picture is drawn centred only when icon 11 has been loaded; otherwise the screen
        // stays white.
        if (MailResources.icons[11] != null) {
            g.drawImage(MailResources.icons[11], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected final void keyPressed(int keyCode) {
        openMenu();
    }

    public final void commandAction(Command command, Displayable displayable) {
        openMenu();
    }

    private void openMenu() {
        // Set before leaving, so the flag is already true when the menu appears.
        shown = true;
        PEMidlet.instance.setScreen(PEMidlet.instance.createForm());
    }
}
