/*
 * Fills the canvas white, centres the starting message and draws a progress bar just below the
 * middle. The bar reads Counters.progress on every repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The splash screen shown while the program starts. state is 1 from start-up until exit.
 */
public final class Engine extends Canvas {
    public static int state = 0;

    public Engine() {
        state = 1;
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000000);
        g.setFont(MailResources.mediumFont);
        g.drawString(MailResources.startingMsg, w / 2, h / 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawRect(10, h / 2 + 4, w - 21, 8);
        // For example, progress 50 on a 240-pixel screen fills 220 × 50 / 100 = 110 pixels.
        g.fillRect(10, h / 2 + 4, (w - 20) * Counters.progress / 100, 8);
    }
}
