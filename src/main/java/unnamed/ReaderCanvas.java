/*
 * Base canvas for paged readers that stores paging state for subclasses: current and total pages,
 * line offset and count, the line array, a position, a mode and ready and enabled flags. paint
 * clears the screen and hands drawing to drawContent. columnCount is static, so every reader sees
 * the value from the most recent paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ReaderCanvas extends BaseCanvas {
   public int charSpacing = 3;
   public static int columnCount = 0;
   int currentPage = 0;
   private boolean ready = false;
   int totalPages;
   private byte mode = 0;
   public static int maxTextSize = 1024;
   public static int minTextSize = 128;
   public boolean active = true;
   boolean enabled = true;
   private boolean dirty = false;
   private int lineOffset = 0;
   private int lineCount;
   private String[] lines = null;
   private int position = 0;
   
   public int getTotalPages () {
      return this.totalPages;
   }
   
   public byte getMode () {
      return this.mode;
   }
   
   public void setMode (byte mode) {
      this.mode = mode;
   }
   
   public final boolean isActive () {
      return this.active;
   }
   
   public final void deactivate (boolean value) {
      this.active = false;
   }
   
   public boolean isEnabled () {
      return this.enabled;
   }
   
   public void setEnabled (boolean enabled) {
      this.enabled = enabled;
   }
   
   /**
    * Always false here; subclasses may override it.
    */
   public boolean isAtEnd () {
      return false;
   }

   public int getLineOffset () {
      return this.lineOffset;
   }
   
   public void setLineOffset (int lineOffset) {
      this.lineOffset = lineOffset;
   }
   
   public int getLineCount () {
      return this.lineCount;
   }
   
   public void setLineCount (int lineCount) {
      this.lineCount = lineCount;
   }
   public final String[] getLines () {
      return this.lines;
   }
   
   public final void setLines (String[] lines) {
      this.lines = lines;
   }
   public final int getCurrentPage () {
      return this.currentPage;
   }
   
   public final void setCurrentPage (int currentPage) {
      this.currentPage = currentPage;
   }
   
   /**
    * Reserves 26 pixels of width (10 + 16) and divides by one sample character's width plus
    * charSpacing; on a 240-pixel screen with 12-pixel characters that is (240 - 26) / 15 = 14.
    */
   protected void paint (Graphics graphics) {
      // number of characters that fit on one line
      columnCount = (MailResources.screenWidth - 10 - 16) / (graphics.getFont().stringWidth("薪") + this.charSpacing);
      // Fills the whole screen white (0xFFFFFF), then sets black for drawContent.
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, MailResources.screenWidth, MailResources.screenHeight);
      graphics.setColor(0);
      this.drawContent(graphics);
   }

   /**
    * Empty by default; subclasses override it to draw the page.
    */
   public void drawContent (Graphics graphics) {}
   
   public final boolean isReady () {
      return this.ready;
   }
   
   public final void setReady (boolean ready) {
      this.ready = ready;
   }
   
   public final int getPosition () {
      return this.position;
   }
   
   public final void setPosition (int position) {
      this.position = position;
   }
   
}
