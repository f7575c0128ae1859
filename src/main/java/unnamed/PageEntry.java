package unnamed;

/**
 * One page of a text attachment as TextPageCanvas shows it: the wrapped lines of one screen and
 * where they start in the whole document, counted in lines.
 */
public final class PageEntry {
   private int cursor;
   private String[] lines;

   public PageEntry(int cursor, String[] lines) {
      this.cursor = cursor;
      this.lines = lines;
   }

   /** Index of the page's first line in the document. */
   public final int getCursor() {
      return this.cursor;
   }

   /** Number of lines on the page. */
   public final int getTotal() {
      return this.lines.length;
   }

   public final String[] getLines() {
      return this.lines;
   }
}
