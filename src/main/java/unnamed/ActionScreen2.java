package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the compose screen. PEMidlet.showAlert calls onAlertShown when an alert is put in
 * front of such a screen; paintBackground fills a canvas's title band.
 */
public abstract class ActionScreen2 extends Form {

    protected ActionScreen2(String title) {
        super(title);
    }

    public static void paintBackground(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public abstract void onAlertShown();
}
