package unnamed;

import com.jalnovia.main.PEMidlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Directory chooser. It starts at the file-system roots ("" path); picking an entry opens that
 * directory, ".." goes up. The save command puts the current directory (at the roots: the
 * highlighted root) into the caller's vector, e.g. "phone/PushMail/", and hands over to the
 * handler's saveAttachment on a new thread. Back shows the back screen.
 */
public final class InputDialog extends List implements CommandListener, Runnable {
   public static String title = "\u9009\u62e9\u76ee\u5f55";
   private Vector result;
   private Displayable back;
   private AttachmentListScreen handler;
   private int mode;
   private Command saveCommand;
   private String path;

   public InputDialog (String title, Vector result, Displayable back, AttachmentListScreen handler, int mode, String saveLabel, String path) {
      super(title, List.IMPLICIT);
      this.result = result;
      this.back = back;
      this.handler = handler;
      this.mode = mode;
      this.saveCommand = new Command(saveLabel, Command.OK, 1);
      this.addCommand(this.saveCommand);
      this.addCommand(MailResources.backCommand);
      this.setCommandListener(this);
      this.open(path);
   }

   private void open (String dir) {
      Enumeration names;
      try {
         if (dir.equals("")) {
            names = FileSystemRegistry.listRoots();
         } else {
            // mode is passed to Connector.open as the access mode.
            FileConnection fc = (FileConnection)Connector.open("file:///" + dir, this.mode);
            names = fc.list();
            fc.close();
         }
      } catch (Exception e) {
         // On failure the path and the rows stay as they were, so a directory that cannot be read
         // simply does not open.
         return;
      }
      this.path = dir;
      this.deleteAll();
      if (!dir.equals("")) {
         // Every level below the roots gets a ".." row first.
         this.append("..", null);
      }
      while (names.hasMoreElements()) {
         String name = (String)names.nextElement();
         // Only directories, whose names end in "/", are listed; files are left out.
         if (name.endsWith("/")) {
            this.append(name, null);
         }
      }
   }

   public final void commandAction (Command c, Displayable d) {
      int index = this.getSelectedIndex();
      if (c == List.SELECT_COMMAND && index >= 0) {
         String name = this.getString(index);
         if (name.equals("..")) {
            // Cuts off the last directory: "phone/PushMail/" becomes "phone/PushMail", and cutting
            // after its last "/" gives "phone/". From "phone/" there is no "/" left, so
            // lastIndexOf gives -1, the result is "", and the roots are shown.
            String parent = this.path.substring(0, this.path.length() - 1);
            this.open(parent.substring(0, parent.lastIndexOf('/') + 1));
         } else {
            this.open(this.path + name);
         }
      } else if (c == this.saveCommand) {
         String dir = this.path;
         if (dir.equals("")) {
            // At the roots nothing is saved unless a root is highlighted.
            if (index < 0) {
               return;
            }
            dir = this.getString(index);
         }
         this.result.addElement(dir);
         // saveAttachment runs on its own thread, so this callback returns at once.
         new Thread(this).start();
      } else if (c == MailResources.backCommand) {
         PEMidlet.instance.setScreen(this.back);
      }
   }

   public final void run () {
      this.handler.saveAttachment();
   }
}
