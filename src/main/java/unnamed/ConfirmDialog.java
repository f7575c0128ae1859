package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A question with OK and Cancel. confirm() blocks its caller (not the UI event thread) until one
 * is pressed, then shows PEMidlet's previous screen again and returns true for OK.
 */
public final class ConfirmDialog extends MessageScreen {
   private volatile boolean answered = false;
   private boolean result = false;

   public ConfirmDialog (String title, String message) {
      super(title, message);
      this.addCommand(MailResources.okCommand);
      this.addCommand(MailResources.cancelCommand);
   }

   public final boolean confirm () {
      PEMidlet.showScreen(this);
      while (!this.answered) {
         StringUtil.sleep(200L);
      }
      PEMidlet.showScreen(PEMidlet.instance.getPreviousScreen());
      return this.result;
   }

   public final void commandAction (Command c, Displayable d) {
      if (c == MailResources.okCommand) {
         this.result = true;
         this.answered = true;
      } else if (c == MailResources.cancelCommand) {
         this.result = false;
         this.answered = true;
      }
   }
}
