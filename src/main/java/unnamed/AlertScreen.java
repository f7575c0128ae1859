package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A message with up to two commands, each leading to its own screen. Either command clears the
 * static showing flag that callers use to keep a second alert from stacking on the first.
 */
public final class AlertScreen extends MessageScreen {
   private static boolean showing = false;
   private Displayable next;
   private Command command;
   private Displayable altNext;
   private Command altCommand;

   public AlertScreen (String message, Displayable next, Command command, Displayable altNext, Command altCommand, byte type) {
      super("", message);
      this.next = next;
      this.command = command;
      this.altNext = altNext;
      this.altCommand = altCommand;
      if (command != null) {
         this.addCommand(command);
      }
      if (altCommand != null) {
         this.addCommand(altCommand);
      }
   }

   /**
    * Points the given command at the given screen. The caller adds the command to the screen.
    */
   public final void setNext (Displayable next, Command command) {
      this.next = next;
      this.command = command;
   }

   public final void commandAction (Command c, Displayable d) {
      if (c == this.command) {
         showing = false;
         PEMidlet.instance.setScreen(this.next);
      } else if (c == this.altCommand) {
         showing = false;
         PEMidlet.instance.setScreen(this.altNext);
      }
   }

   public static boolean isShowing () {
      return showing;
   }

   public static void setShowing (boolean value) {
      showing = value;
   }

   /**
    * Shows the message over PEMidlet's current screen; OK goes back to that screen.
    */
   public static void showMessage (String message) {
      AlertScreen alert = new AlertScreen(message, PEMidlet.instance.getCurrentScreen(), MailResources.okCommand, null, null, (byte)0);
      PEMidlet.instance.setScreen(alert);
   }
}
