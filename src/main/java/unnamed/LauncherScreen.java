/*
 * Message screen that ScreenLauncher's worker shows; pressing OK restores PEMidlet's current
 * screen and marks the launcher done, which ends the wait in runAndWait.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

final class LauncherScreen extends MessageScreen {
   private ScreenLauncher launcher;

   public LauncherScreen (ScreenLauncher launcher) {
      super(ScreenLauncher.getTitle(launcher), ScreenLauncher.getMessage(launcher));
      this.launcher = launcher;
      this.addCommand(MailResources.okCommand);
   }
   
   public final void commandAction (Command command, Displayable displayable) {
      if(command == MailResources.okCommand) {
         // The previous screen is shown again before the waiting thread is released.
         PEMidlet.showScreen(PEMidlet.instance.getCurrentScreen());
         ScreenLauncher.markSucceeded(this.launcher, true);
         ScreenLauncher.markDone(this.launcher, false);
      }
   }
}
