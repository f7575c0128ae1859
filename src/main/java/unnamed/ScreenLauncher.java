/*
 * Shows a LauncherScreen with a title and message on a worker thread, either blocking until it is
 * confirmed or not. runAndWait starts the worker and then polls running every 200 ms until
 * LauncherScreen's OK handler calls markDone; start only shows the screen. Call just one of them,
 * once per instance, since both start the same Thread object.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

public final class ScreenLauncher implements Runnable {
   private String title = "";
   private String message = "";
   private boolean result = true;
   private volatile boolean running = true;
   private LauncherScreen screen;
   private Thread worker;

   public ScreenLauncher (String title, String message) {
      this.title = title;
      this.message = message;
   }
   
   public final boolean runAndWait () {
      if(this.worker == null) {
         this.worker = new Thread(this);
      }

      this.worker.start();

      // wait until the screen is confirmed
      while(this.running) {
         // running is volatile, so the change markDone makes on another thread is seen by this
         // loop.
         StringUtil.sleep(200L);
      }

      return this.result;
   }

   public final void start () {
      if(this.worker == null) {
         this.worker = new Thread(this);
      }

      this.worker.start();
   }

   public final void run () {
      this.screen = new LauncherScreen(this);
      PEMidlet.showScreen(this.screen);
      this.screen.repaint();
      // serviceRepaints makes the queued repaint finish before the worker ends.
      this.screen.serviceRepaints();
   }

   static String getTitle (ScreenLauncher launcher) {
      return launcher.title;
   }

   static String getMessage (ScreenLauncher launcher) {
      return launcher.message;
   }

   static void markSucceeded (ScreenLauncher launcher, boolean succeeded) {
      launcher.result = true;
   }

   static void markDone (ScreenLauncher launcher, boolean stillRunning) {
      launcher.running = false;
   }
}
