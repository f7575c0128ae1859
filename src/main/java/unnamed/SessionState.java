package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The blank screen a reset leads to. Its state is the settings state the reset stored (0).
 */
public final class SessionState extends Canvas {
   private byte state;

   public SessionState (byte state) {
      this.state = state;
   }

   protected final void paint (Graphics g) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
   }
}
