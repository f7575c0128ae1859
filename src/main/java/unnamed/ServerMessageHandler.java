/*
 * Reads the first 256 bytes of a pushed server message and acts on its upper-cased prefix. A //UID
 * header adds an "emn" marker to the shared messageQueue and calls PEMidlet.handlePush only when
 * the queue was empty, and a //BOM header runs wipeAndExit. wipeAndExit clears stored settings,
 * account, records and mail items, reloads settings through a new Controller with state 0, resets
 * the trash and draft counters, shows a completion message and exits the app.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

public final class ServerMessageHandler implements Runnable {
    private ByteArrayInputStream input;
    private byte[] buffer = new byte[256];
    public static Vector messageQueue = new Vector(3);

    public ServerMessageHandler(ByteArrayInputStream stream) {
        this.input = stream;
        // A single read in the constructor; a shorter stream leaves the rest of buffer as zero
        // bytes, which still become characters in the header string.
        this.input.read(this.buffer, 0, 256);
    }

    public final void run() {
       String header;
       // Upper-casing makes the prefix tests case-insensitive, so "//uid" also matches.
       if((header = new String(this.buffer).toUpperCase()).startsWith("//UID")) {
          // only the first queued notification triggers processing; the queue is held from the
          // size check to the adding, as PEMidlet.notifyNewMail holds it while clearing
          synchronized(messageQueue) {
             if(messageQueue.size() == 0) {
                messageQueue.addElement("emn");
                PEMidlet.instance.handlePush();
                return;
             }
             messageQueue.addElement("emn");
          }
          return;
       }
       if(header.startsWith("//COF")) {
          String prefix = "//COF:";
          int start;
          int end;
          if((start = header.indexOf(prefix)) >= 0 && (end = header.indexOf("/", start)) > 0) {
             header.substring(start + prefix.length(), end);
             header.indexOf("/", end);
          }
          return;
       }
       if(header.startsWith("//BOM")) {
          wipeAndExit();
       }
    }

    public static void wipeAndExit() {
        // The in-memory settings and account are dropped before stored records and mail items are
        // cleared.
        PEMidlet.settings = null;
        PEMidlet.account = null;
        PEMidlet.clearRecords();
        PEMidlet.clearMailItems();

        Controller ctrl = new Controller();
        // Controller.initialize runs before loadSettings is called on the new instance.
        Controller.initialize();
       
        PEMidlet.settings = ctrl.loadSettings();
        PEMidlet.settings.setState(0);
        int missingDirs = 0;
        FileStore store = new FileStore();

        Enumeration roots = FileSystemRegistry.listRoots();
        while(roots.hasMoreElements()) {
            String root = (String)roots.nextElement();
            if(!store.dirExists(Bootstrap.toFileUrl(root) + "PushMail/")) {
                ++missingDirs;
            }
        }

        MailResources.trashCount = 0;
        MailResources.draftCount = 0;
        SessionState session = new SessionState((byte)0);
        // If an alert is showing, it is reused: its text becomes resetCompleteMsg and OK leads to
        // a new SessionState. Otherwise account and settings are cleared again and resetNotice is
        // shown.
        if(PEMidlet.getDisplayCurrent() instanceof AlertScreen) {
            ((AlertScreen)PEMidlet.getDisplayCurrent()).setMessage(MailResources.resetCompleteMsg);
            ((AlertScreen)PEMidlet.getDisplayCurrent()).setNext(session, MailResources.okCommand);
            ((AlertScreen)PEMidlet.getDisplayCurrent()).removeCommand(MailResources.blankCommand);
            ((AlertScreen)PEMidlet.getDisplayCurrent()).addCommand(MailResources.okCommand);
        } else {
            PEMidlet.account = null;
            PEMidlet.settings = null;
            Alerts.show(MailResources.resetNotice);
        }

        // Clears the new-mail flag, then exits the app on both branches.
        PEMidlet.hasNewMail = false;
        PEMidlet.instance.exitApp();
    }
}
