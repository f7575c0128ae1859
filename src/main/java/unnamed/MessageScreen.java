/*
 * Draws a bold title, when there is one, and a wrapped message on a white canvas, and repaints
 * when setMessage replaces the text. Commands reach the screen itself through its own listener;
 * commandAction ignores them here, so a subclass must override it to act.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas showing a title line and a wrapped message. It listens for its own commands;
 * subclasses decide what they do.
 */
public class MessageScreen extends BaseCanvas {
   protected String message;

   public MessageScreen (String title, String message) {
      // Null becomes "" so paint can call length and drawSubstring without a null check.
      this.title = title == null ? "" : title;
      this.message = message == null ? "" : message;
      this.setCommandListener(this);
   }

   public final void setMessage (String message) {
      this.message = message == null ? "" : message;
      this.repaint();
   }

   protected void paint (Graphics g) {
      int width = this.getWidth();
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, width, this.getHeight());
      g.setColor(0);
      Font font = MailResources.mediumFont;
      int y = 4;
      if (this.title.length() > 0) {
         g.setFont(MailResources.boldFont);
         g.drawString(this.title, 4, y, Graphics.TOP | Graphics.LEFT);
         y += MailResources.boldFont.getHeight() + 4;
      }
      g.setFont(font);
      // Wraps at the screen width and at line breaks.
      int start = 0;
      int lineWidth = 0;
      for (int i = 0; i < this.message.length(); ++i) {
         char c = this.message.charAt(i);
         int w = font.charWidth(c);
         // A newline ends the line before it and is skipped; an overflowing character begins the
         // next line and counts its own width there. With a width of 240, a line holds up to 232
         // pixels.
         if (c == '\n' || lineWidth + w > width - 8) {
            g.drawSubstring(this.message, start, i - start, 4, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight() + 2;
            start = c == '\n' ? i + 1 : i;
            lineWidth = c == '\n' ? 0 : w;
         } else {
            lineWidth += w;
         }
      }
      g.drawSubstring(this.message, start, this.message.length() - start, 4, y, Graphics.TOP | Graphics.LEFT);
   }

   public void commandAction (Command command, Displayable displayable) {
   }
}
