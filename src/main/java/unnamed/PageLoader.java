package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Loads a stored text attachment for TextPageCanvas: decodes it (UTF-8 with or without its mark,
 * or UTF-16LE with its mark, as MailClient stores text), wraps it to the text area with the given
 * font, sets the canvas's page to the rows that fit on the screen and serves a window of up to
 * three pages around the page on screen.
 * <p>
 * The window: a text of one or two pages is served whole. A longer one is served as the pages
 * before, on and after the page on screen; at the start of the text the first slot holds the
 * String "" instead of a page. getPosition is -1 for the window at the start, else the first line
 * of the third slot; getOffset is the line count of the third slot, so position + offset reaches
 * the total line count when the third slot is the last page. The canvas moves the position
 * through its own markers (0, 1, -2) at the ends.
 * <p>
 * After each window the loader waits for the canvas to paint (setPaused(false)); when the canvas
 * is active again (it turned to a page at the window's edge), the next window is centred on the
 * canvas's selected page and the canvas is deactivated.
 */
public final class PageLoader implements Runnable {
   /** Direction of the last step: true forward, false back. */
   public static boolean forward = true;
   private String fileName;
   private TextPageCanvas canvas;
   /** 0: the text comes from the file. */
   private byte mode;
   private byte[] content;
   private String charset;
   private Font font = MailResources.mediumFont;
   private String[] lines = new String[0];
   private Vector pages = null;
   private int position = 0;
   private int offset = 0;
   private String totalCount = "0";
   private boolean loaded = false;
   private boolean paused = false;
   private boolean edge = false;
   private boolean closed = false;

   /**
    * content and charset may be null: the text is then read from fileName and its encoding taken
    * from its byte-order mark.
    */
   public PageLoader(String fileName, TextPageCanvas canvas, byte mode, byte[] content, String charset) {
      this.fileName = fileName;
      this.canvas = canvas;
      this.mode = mode;
      this.content = content;
      this.charset = charset;
   }

   public final void setFont(Font font) {
      this.font = font;
   }

   /** A saved reading position: the line to start at. Anything not numeric starts at the top. */
   public final void setPosition(String value) {
      this.position = value != null && StringUtil.isNumeric(value) ? Integer.parseInt(value) : 0;
   }

   public final void setPosition(int position) {
      this.position = position;
   }

   public final int getPosition() {
      return this.position;
   }

   public final int getOffset() {
      return this.offset;
   }

   public final String getTotalCount() {
      return this.totalCount;
   }

   /** The page window; waits for the first window while the text is still loading. */
   public final Vector getPages() {
      while (!this.loaded && !this.closed) {
         StringUtil.sleep(20L);
      }
      return this.pages;
   }

   public final boolean isLoaded() {
      return this.loaded;
   }

   /** True while a new window is being built. */
   public final boolean isEdge() {
      return this.edge;
   }

   public final void setPaused(boolean paused) {
      this.paused = paused;
   }

   public final void close() {
      this.closed = true;
   }

   public final void run() {
      try {
         byte[] data = this.content;
         if (data == null && this.mode == 0) {
            FileStore fs = new FileStore();
            if (fs.open(this.fileName, 1)) {
               data = fs.readAll();
            }
            fs.close();
         }
         if (data == null || data.length == 0) {
            this.canvas.setLoadState((byte)6);
         } else {
            this.lines = wrap(decode(data, this.charset), this.font, MailResources.screenWidth - 26);
            if (this.lines.length == 0) {
               this.canvas.setLoadState((byte)6);
            }
         }
      } catch (Throwable e) {
         this.lines = new String[0];
         this.canvas.setLoadState((byte)4);
      }
      // A page is as many rows of the canvas (25 pixels each) as fit between its title bar (30)
      // and its footer bar (16).
      this.canvas.setRowsPerPage(Math.max(1, (MailResources.screenHeight - 46) / 25));
      this.totalCount = String.valueOf(this.lines.length);
      int start = this.position > 0 ? this.position : 0;
      this.buildWindow(start / this.canvas.getRowsPerPage());
      this.loaded = true;
      while (!this.closed) {
         if (!this.paused && this.canvas.isActive()) {
            this.edge = true;
            this.buildWindow(this.canvas.getSelectedPage() / this.canvas.getRowsPerPage());
         } else {
            StringUtil.sleep(30L);
         }
      }
   }

   /** Serves the window around page center, then lets the canvas go on. */
   private void buildWindow(int center) {
      int rows = this.canvas.getRowsPerPage();
      int count = (this.lines.length + rows - 1) / rows;
      Vector window = new Vector(3);
      if (count <= 2) {
         window.addElement(this.page(0, rows));
         if (count == 2) {
            window.addElement(this.page(1, rows));
         }
      } else {
         if (center > count - 2) {
            center = count - 2;
         }
         if (center <= 0) {
            window.addElement("");
            center = 0;
         } else {
            window.addElement(this.page(center - 1, rows));
         }
         window.addElement(this.page(center, rows));
         window.addElement(this.page(center + 1, rows));
      }
      PageEntry last = (PageEntry)window.elementAt(window.size() - 1);
      this.offset = last.getTotal();
      this.position = count >= 3 && center == 0 ? -1 : last.getCursor();
      this.pages = window;
      this.paused = true;
      this.edge = false;
      this.canvas.deactivate(true);
      this.canvas.repaint();
   }

   private PageEntry page(int index, int rows) {
      int from = index * rows;
      int to = Math.min(from + rows, this.lines.length);
      String[] part = new String[to > from ? to - from : 0];
      System.arraycopy(this.lines, from, part, 0, part.length);
      return new PageEntry(from, part);
   }

   /**
    * FF FE: UTF-16LE; EF BB BF: UTF-8 after the mark; anything else UTF-8 (or the given charset).
    */
   static String decode(byte[] data, String charset) throws java.io.UnsupportedEncodingException {
      if (data.length >= 2 && data[0] == (byte)0xFF && data[1] == (byte)0xFE) {
         StringBuffer sb = new StringBuffer(data.length / 2);
         for (int i = 2; i + 1 < data.length; i += 2) {
            sb.append((char)((data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8));
         }
         return sb.toString();
      }
      if (data.length >= 3 && data[0] == (byte)0xEF && data[1] == (byte)0xBB && data[2] == (byte)0xBF) {
         return new String(data, 3, data.length - 3, "UTF-8");
      }
      return new String(data, charset != null ? charset : "UTF-8");
   }

   /**
    * Splits the text at its line ends and wraps each line to width pixels. A line breaks at the
    * last space or non-ASCII character that fits; a run of ASCII letters wider than width stays
    * whole up to its next break (the canvas scrolls such a line sideways). Sets
    * MailResources.linesFit to false when such a wide line exists (sideways scrolling on),
    * else true.
    */
   static String[] wrap(String text, Font font, int width) {
      Vector out = new Vector();
      boolean wide = false;
      int start = 0;
      int length = text.length();
      while (start < length) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = length;
         }
         String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
         start = end + 1;
         do {
            int fit = 0;
            for (int w = 0; fit < line.length() && (w += font.charWidth(line.charAt(fit))) <= width; fit++) {
            }
            int cut = fit;
            if (fit < line.length()) {
               while (cut > 0 && !canBreak(line, cut)) {
                  cut--;
               }
               if (cut == 0) {
                  wide = true;
                  for (cut = fit + 1; cut < line.length() && !canBreak(line, cut); cut++) {
                  }
               }
            }
            out.addElement(line.substring(0, cut));
            line = line.substring(cut);
         } while (line.length() > 0);
      }
      MailResources.linesFit = !wide;
      String[] result = new String[out.size()];
      out.copyInto(result);
      return result;
   }

   /** A line may break before index i after a space, or next to a character outside ASCII. */
   private static boolean canBreak(String line, int i) {
      char before = line.charAt(i - 1);
      char at = line.charAt(i);
      return before == ' ' || at == ' ' || before >= 128 || at >= 128;
   }
}
