package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Timed MIDP alerts shown over PEMidlet's current screen, which comes back when they end.
 */
public final class Alerts {
   private Alerts () {
   }

   public static void show (String message) {
      show(message, AlertType.WARNING);
   }

   public static void showInfo (String message) {
      show(message, AlertType.INFO);
   }

   private static void show (String message, AlertType type) {
      Alert alert = new Alert("", message, null, type);
      PEMidlet.instance.showAlert(alert, PEMidlet.instance.getCurrentScreen());
   }
}
