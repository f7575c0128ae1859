/*
 * OK and Cancel each switch to a screen fixed at construction; nothing runs on a new thread.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A question with OK and Cancel: OK shows the first screen, Cancel the second.
 */
public final class ChoiceScreen extends MessageScreen {
   private Displayable okScreen;
   private Displayable cancelScreen;

   public ChoiceScreen (String message, Displayable okScreen, Displayable cancelScreen) {
      super("", message);
      this.okScreen = okScreen;
      this.cancelScreen = cancelScreen;
      this.addCommand(MailResources.okCommand);
      this.addCommand(MailResources.cancelCommand);
   }

   /**
    * Commands other than OK and Cancel are ignored. The Displayable argument is not used.
    */
   public final void commandAction (Command c, Displayable d) {
      if (c == MailResources.okCommand) {
         PEMidlet.instance.setScreen(this.okScreen);
      } else if (c == MailResources.cancelCommand) {
         PEMidlet.instance.setScreen(this.cancelScreen);
      }
   }
}
