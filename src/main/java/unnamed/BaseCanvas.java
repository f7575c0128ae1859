/*
 * Base for canvases that handle their own commands and carry a public title.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public abstract class BaseCanvas extends Canvas implements CommandListener {
   public String title = "";
}
