package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A question with OK and Cancel. OK hands the action string to the handler on a new thread (the
 * handler may wait on another dialog); Cancel shows the back screen.
 */
public final class CanvasChoiceScreen extends MessageScreen implements Runnable {
   private Displayable back;
   private AttachmentListScreen handler;
   private String action;

   public CanvasChoiceScreen (String message, Displayable back, AttachmentListScreen handler, String action) {
      super("", message);
      this.back = back;
      this.handler = handler;
      this.action = action;
      this.addCommand(MailResources.okCommand);
      this.addCommand(MailResources.cancelCommand);
   }

   public final void commandAction (Command c, Displayable d) {
      if (c == MailResources.okCommand) {
         new Thread(this).start();
      } else if (c == MailResources.cancelCommand) {
         PEMidlet.instance.setScreen(this.back);
      }
   }

   public final void run () {
      this.handler.handleAction(this.action);
   }
}
