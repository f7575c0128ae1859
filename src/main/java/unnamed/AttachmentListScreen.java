/*
 * Shows a message's attachments as a numbered list and handles back, save-as and select on a
 * worker thread. commandAction stores the command in pendingCommand and starts a new thread whose
 * run() dispatches it: back rebuilds the mail list for the folder given to setItems, save-as opens
 * an InputDialog that is handed pendingPaths, and select checks the message state and the
 * attachment status code before downloading, opening or alerting. saveAttachment reads the first
 * entry of pendingPaths and copies the attachment's local file there. openAttachment pushes the
 * chosen index onto MailResources.selectionStack when a viewer is shown, and populateList pops it
 * when the list is rebuilt. setItems must be called before back is handled, because run() indexes
 * itemSet with folderIndex.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class AttachmentListScreen extends List implements ActionHandler, Runnable, CommandListener, ScreenListener {
    /**
     * Attachments of message in list order, so list index i maps to items[i]; reloaded by
     * refresh().
     */
    private Attachment[] items = null;
    private MailMessage message = null;
    /**
     * Folder array copied by setItems; back uses it with folderIndex to rebuild MailListScreen,
     * and the viewers receive both.
     */
    private MailFolder[] itemSet = null;
    private int folderIndex = -1;
    /**
     * Set only by setItemsWithSelection and only tested against -1 in populateList; it is never
     * applied as an index.
     */
    private int initialSelection = -1;
    /**
     * Attachment the last command acted on; run() sets it before openAttachment or saveAttachment
     * read it.
     */
    public Attachment currentItem = new Attachment();
    public int currentIndex = -1;
    /**
     * Handed to the save-as InputDialog; saveAttachment reads element 0 and then empties it.
     */
    private Vector pendingPaths = new Vector(1);
    /**
     * Written by commandAction and read by run() on the worker thread.
     */
    private Command pendingCommand = null;

    /**
     * The list is implicit, so picking an entry fires the select command. That command reaches
     * the last branch of run().
     */
    public AttachmentListScreen(MailMessage message) {
        super(MailResources.attachListLabel, List.IMPLICIT);
        this.message = message;
        this.items = this.message.getAttachments();
        // A saved selection is restored here only if an earlier run() has already cleared
        // MailResources.firstRun.
        this.populateList();
        this.addCommand(MailResources.backCommand);
        this.addCommand(MailResources.saveAsCommand);
        this.setCommandListener(this);
    }

   public final void setItems (MailFolder[] folders, int index) {
      // A null folders throws NullPointerException at folders.length; the copy keeps back
      // navigation tied to the array slots as they were when passed.
      this.itemSet = new MailFolder[folders.length];
      System.arraycopy(folders, 0, this.itemSet, 0, folders.length);
      this.folderIndex = index;
   }
   
   /**
    * Any value other than -1 stops populateList from popping a saved selection off
    * MailResources.selectionStack.
    */
   public final void setItemsWithSelection (MailFolder[] folders, int index, int selection) {
      this.setItems(folders, index);
      this.initialSelection = selection;
   }   

    /**
     * Rebuilds the entries from the message's current attachments and keeps the same selected
     * index and current item.
     */
    public final void refresh() {
        int selectedIndex = this.getSelectedIndex();
        Attachment item = this.currentItem;
        // deleteAll comes first because populateList only appends and would otherwise duplicate
        // every entry.
        this.deleteAll();
        this.items = this.message.getAttachments();
        this.populateList();
        this.setSelectedIndex(selectedIndex, true);
        // populateList leaves currentItem on the last attachment, so the one saved above is put
        // back.
        this.currentItem = item;
    }

    private void populateList() {
        // With no attachments the list stays empty and no saved selection is popped.
        if (this.items != null && this.items.length > 0) {
            for(int index = 0; index < this.items.length; ++index) {
                this.currentItem = this.items[index];
                String label = "";
                String fileName;
                if (!(fileName = this.currentItem.getFileName()).equals("")) {
                    label = label + fileName;
                } else {
                    label = label + MailResources.unknownFileMsg;
                }

                // A size of zero or less shows a single space instead of a formatted size.
                String text = label + (this.currentItem.getSize() <= 0 ? " " : StringUtil.formatSize(this.currentItem.getSize()));
                // Status 2 gets the downloaded label only when the message state is not 2, 4 or 6;
                // statuses 4 and 6 get the local label. Example: status 2 in a state-4 message
                // gets no suffix, status 6 in any state gets the local label.
                if (this.currentItem.getStatusCode() == 2 && this.message.getState() != 2 && this.message.getState() != 4 && this.message.getState() != 6) {
                    text = text + MailResources.downloadedLabel;
                } else if (this.currentItem.getStatusCode() == 4 || this.currentItem.getStatusCode() == 6) {
                    text = text + MailResources.localAttachLabel;
                }

                // Entries are numbered from 1, so the first reads "1." followed by its text.
                this.append(String.valueOf(index + 1) + "." + text, null);
            }

            // restore the selection remembered when an attachment was opened
            int stackSize = MailResources.selectionStack.size();
            // Pops the top of selectionStack. openAttachment pushed it. An index past the end
            // is clamped to the last entry: a saved 5 with 3 items selects 2. Nothing is popped
            // while firstRun is still set.
            if (this.initialSelection == -1 && stackSize != 0 && !MailResources.firstRun) {
                int savedIndex = Integer.parseInt((String)MailResources.selectionStack.elementAt(stackSize - 1));
                MailResources.selectionStack.removeElementAt(stackSize - 1);
                if (savedIndex > this.items.length - 1) {
                    savedIndex = this.items.length - 1;
                }

                this.setSelectedIndex(savedIndex, true);
            }
        }

    }

    public final void run() {
       // Copied into a local so every test below checks the same command.
       Command command = this.pendingCommand;
       // Clearing firstRun lets later populateList calls restore a selection from selectionStack.
       MailResources.firstRun = false;
       if(command == MailResources.backCommand){
          // Empties this list and shows a fresh MailListScreen for the current folder's type, also
          // registered as the previous screen.
          this.deleteAll();
          MailListScreen list = new MailListScreen(this.itemSet[this.folderIndex].getType(), this.itemSet);
          PEMidlet.instance.setPreviousScreen(list);
          PEMidlet.instance.setScreen(list);
          return;
       }
       if(command == MailResources.saveAsCommand){
          // getSelectedIndex returns -1 on an empty list, which skips saving.
          this.currentIndex = this.getSelectedIndex();
          if(this.currentIndex >= 0){
             this.currentItem = this.items[this.currentIndex];
             if(null != this.currentItem){
                // Saving is refused when the message state is 2, 4 or 6 and the status is 2 or 0.
                // Otherwise only statuses 4 and 2 reach the input dialog, and every other status
                // gets one of two alerts. Example: state 1 with status 0 alerts, state 4 with
                // status 4 opens the dialog.
                if((this.message.getState() != 2 && this.message.getState() != 4 && this.message.getState() != 6) || (this.currentItem.getStatusCode() != 2 && this.currentItem.getStatusCode() != 0)) {
                   if(this.currentItem.getStatusCode() != 4 && this.currentItem.getStatusCode() != 2) {
                      AlertScreen alert;
                      if(this.currentItem.getStatusCode() == 6) {
                         alert = new AlertScreen("未找到此附件", this, MailResources.backCommand, null, null, (byte)0);
                      } else {
                         alert = new AlertScreen("请先下载附件", this, MailResources.backCommand, null, null, (byte)0);
                      }
                      PEMidlet.instance.setScreen(alert);
                      return;
                   }
                   // The dialog receives pendingPaths, the Vector that saveAttachment later reads.
                   InputDialog dialog = new InputDialog(InputDialog.title, this.pendingPaths, this, this, 3, MailResources.saveAsLabel + "...", "");
                   PEMidlet.instance.setScreen(dialog);
                   return;
                }

                AlertScreen alert = new AlertScreen("此附件不能被保存", this, MailResources.backCommand, null, null, (byte)0);
                PEMidlet.instance.setScreen(alert);
                return;
             }
          }
       }else if(this.items != null) {
          // Any command other than back and save-as, including the implicit select, lands here.
          this.currentIndex = this.getSelectedIndex();
          if(this.currentIndex >= 0) {
             this.currentItem = this.items[this.currentIndex];
             ContentTypeMapper mapper = new ContentTypeMapper();
             // Status 2 or 0 in a message of state 2, 4 or 6 is ignored, the same pairs save-as
             // refuses.
             if((this.message.getState() == 2 || this.message.getState() == 4 || this.message.getState() == 6) && (this.currentItem.getStatusCode() == 2 || this.currentItem.getStatusCode() == 0)) {
                return;
             }

             if(this.currentItem.getStatusCode() == 6) {
                AlertScreen alert = new AlertScreen(MailResources.cannotViewAttachMsg, this, MailResources.backCommand, null, null, (byte)0);
                PEMidlet.instance.setScreen(alert);
                return;
             }

             // Statuses 4 and 2 open directly, skipping the storage and size checks below.
             if(this.currentItem.getStatusCode() == 4 || this.currentItem.getStatusCode() == 2) {
                this.openAttachment();
                return;
             }

             // Only statuses outside 2, 4 and 6 get this far, so these checks guard a download.
             if(!FileStore.isStorageReady()) {
                AlertScreen alert = new AlertScreen(MailResources.storageFullMsg, this, MailResources.okCommand, null, null, (byte)0);
                PEMidlet.instance.setScreen(alert);
                return;
             }

             if(this.currentItem.getSize() > MailResources.maxFileSize) {
                Alerts.show(MailResources.attachNoDownloadMsg);
                return;
             }

             // After this, status holds the lower-cased conversion name for the file type, and the
             // tests below read that value.
             this.resolveFileType(mapper);
             // The choice screen receives this as both handlers and the action string noShow,
             // which handleAction recognises.
             if(this.currentItem.getStatus().equals("notconvert") || this.currentItem.getStatus().equals("unsurport")) {
                CanvasChoiceScreen choice = new CanvasChoiceScreen(MailResources.unsupportedFileTypeMsg, this, this, "noShow");
                PEMidlet.instance.setScreen(choice);
                choice.repaint();
                return;
             }

             if(this.currentItem.getStatus().equals("original") && !this.currentItem.getFileType().equals("txt") && !this.currentItem.getFileType().equals("jpg") && !this.currentItem.getFileType().equals("gif") && !this.currentItem.getFileType().equals("png")) {
                CanvasChoiceScreen choice = new CanvasChoiceScreen(MailResources.unsupportedFileTypeMsg, this, this, "noShow");
                PEMidlet.instance.setScreen(choice);
                choice.repaint();
                return;
             }

             if((this.currentItem.getStatus().equals("txt") && (this.currentItem.getFileType().equals("txt") || this.currentItem.getFileType().equals("xls")) || this.currentItem.getStatus().equals("png") || this.currentItem.getStatus().equals("gif") || this.currentItem.getStatus().equals("jpg")) && this.currentItem.getSize() > MailResources.maxFileSize) {
                Alerts.show(MailResources.attachNoDownloadMsg);
                return;
             }

             // After trimming, any status other than notice opens the attachment; notice leaves
             // this screen as it is.
             if(!this.currentItem.getStatus().trim().equals("notice")) {
                this.openAttachment();
                return;
             }

             this.currentItem.getStatus().trim().equals("notice");
          }
       }
    }

   public final void commandAction (Command command, Displayable displayable) {
      // Each command starts its own thread, so the work in run() happens outside this callback.
      this.pendingCommand = command;
      new Thread(this).start();
   }
   
   private void showMessage(String message, int paramInt) {
      AlertScreen alert = new AlertScreen(message, this, MailResources.backCommand, null, null, (byte)0);
      PEMidlet.instance.setScreen(alert);
   }

   /**
    * Copies currentItem's local file into the directory from pendingPaths under its own file name
    * and reports the outcome in an alert that returns here. Does nothing when pendingPaths is
    * empty.
    */
   public final void saveAttachment () {
      if(this.pendingPaths.size() > 0) {
         String directory;
         // A directory without a leading slash gets one, so "a/" becomes "/a/". The file name is
         // appended with no separator, so a trailing slash must already be in the path.
         if(!(directory = (String)this.pendingPaths.elementAt(0)).startsWith("/")) {
            directory = "/" + directory;
         }

         // Emptied before saving, so each dialog answer is used once.
         this.pendingPaths.removeAllElements();
         if(directory != null && !directory.equals("")) {
            boolean truncated = false;
            // Only the part after the last / or \ of the attachment name is used.
            String fileName = lastPathSegment(this.currentItem.getFileName());
            // For example, "report.v2.doc" splits into "report.v2" and ".doc". A name with no dot
            // keeps the whole name as the base and an empty extension.
            int dotIndex = fileName.lastIndexOf('.');
            if(dotIndex < 0) {
               dotIndex = fileName.length();
            }
            String baseName = fileName.substring(0, dotIndex);
            String extension = fileName.substring(dotIndex, fileName.length());
            String targetPath;
            if(baseName.length() >= MailResources.listItemHeight) {
               truncated = true;
               targetPath = directory + baseName.substring(0, MailResources.listItemHeight - 1) + extension;
            } else {
               targetPath = directory + baseName + extension;
            }

            FileStore target = new FileStore();
            if(target.open(targetPath, 3)) {
               // An open result of 0 is reported as fileExistsMsg and stops the save.
               if(target.getOpenResult() == 0) {
                  target.close();
                  AlertScreen existsAlert = new AlertScreen(MailResources.fileExistsMsg, this, MailResources.backCommand, null, null, (byte)0);
                  PEMidlet.instance.setScreen(existsAlert);
                  return;
               }

               Attachment attachment = this.currentItem;
               byte[] data;
               // Only an attachment with bit 0 clear is read, from basePath + "M" + message id +
               // "/" + file id + "." + file type, the same path the viewers use; otherwise data
               // stays null and the empty-file alert shows.
               if(attachment != null && !attachment.isAvailable()) {
                  String sourcePath = attachment.getBasePath() + "M" + this.message.getId() + "/" + attachment.getFileId() + "." + attachment.getFileType();
                  byte[] content = null;
                  FileStore source = new FileStore();
                  if(source.open(sourcePath, 1)) {
                     content = source.readAll();
                  }

                  // Closed even when open failed.
                  source.close();
                  data = content != null && content.length > 0 ? content : null;
               } else {
                  data = null;
               }

               // Only non-empty content is written; target is closed on every branch.
               if(data != null && data.length > 0) {
                  boolean written = target.write(data);
                  target.close();
                  if(written) {
                     String message;
                     if(truncated) {
                        message = MailResources.saveOkMsg + MailResources.attachNameTooLongMsg;
                     } else {
                        message = MailResources.saveOkMsg;
                     }

                     AlertScreen okAlert = new AlertScreen(message, this, MailResources.backCommand, null, null, (byte)0);
                     PEMidlet.instance.setScreen(okAlert);
                  } else {
                     AlertScreen failAlert = new AlertScreen(MailResources.saveFailMsg, this, MailResources.backCommand, null, null, (byte)0);
                     PEMidlet.instance.setScreen(failAlert);
                  }
               } else {
                  target.close();
                  AlertScreen emptyAlert = new AlertScreen("文件为空，不能保存", this, MailResources.backCommand, null, null, (byte)0);
                  PEMidlet.instance.setScreen(emptyAlert);
               }
            } else {
               target.close();
               AlertScreen openAlert = new AlertScreen(MailResources.cannotOpenStorageMsg, this, MailResources.backCommand, null, null, (byte)0);
               PEMidlet.instance.setScreen(openAlert);
            }
         }
      }
   }
   
   /**
    * Returns the text after the last / or \ (the whole name if neither occurs), and turns "." or
    * ".." into "_" or "__". Example: "a/b\c.txt" gives cut 3 and returns "c.txt".
    */
   private static String lastPathSegment (String name) {
      int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
      name = name.substring(cut + 1);
      if(name.equals(".") || name.equals("..")) {
         name = name.replace('.', '_');
      }
      return name;
   }

   /**
    * Status 0 starts a download; any other status is opened from the local copy, as text for txt
    * and in ImageViewer for png, jpg and gif.
    */
   private void openAttachment () {
      // Registers this list as the previous screen, which the text page then receives as its
      // return screen.
      PEMidlet.instance.setPreviousScreen(this);
      if(this.currentItem.getStatusCode() == 0) {
         // Because of short-circuiting, the confirmation is asked only for types other than txt,
         // png, jpg and gif; declining returns without downloading.
         if(!this.currentItem.getFileType().equals("txt") && !this.currentItem.getFileType().equals("png") && !this.currentItem.getFileType().equals("jpg") && !this.currentItem.getFileType().equals("gif")
               && !new ConfirmDialog("系统提示", "不支持此类型附件的显示，是否继续下载？").confirm()) {
            return;
         }

         // The request holds the message first and the attachment second, and Downloader is
         // started with this list.
         Vector request = new Vector(2);
         request.addElement(this.message);
         request.addElement(this.items[this.currentIndex]);
         new Downloader(request, 11, (byte)1).start(this);
         return;
      }

      // txt is limited by maxMailSize and images by maxImageSize; both checks use >=, so a size
      // equal to the limit is refused.
      if(this.currentItem.getFileType().equals("txt") && this.currentItem.getSize() >= MailResources.maxMailSize || (this.currentItem.getFileType().equals("png") || this.currentItem.getFileType().equals("jpg") || this.currentItem.getFileType().equals("gif")) && this.currentItem.getSize() >= MailResources.maxImageSize) {
         AlertScreen alert = new AlertScreen(MailResources.attachTooBigMsg, this, MailResources.backCommand, null, null, (byte)0);
         PEMidlet.instance.setScreen(alert);
         return;
      }

      // Non-image types open only when they are txt; every other type gets a fixed alert.
      if(!this.currentItem.getFileType().equals("png") && !this.currentItem.getFileType().equals("jpg") && !this.currentItem.getFileType().equals("gif")) {
         if(this.currentItem.getFileType().equals("txt")) {
            try {
               String name = this.currentItem.getFileName().trim();
               String localPath = this.currentItem.getBasePath() + "M" + this.message.getId() + "/" + this.currentItem.getFileId() + "." + this.currentItem.getFileType();
               TextPageCanvas textPage = new TextPageCanvas(this.currentItem, name, PEMidlet.instance.getPreviousScreen(), 0, localPath);
               textPage.setParentMessage(this.message, this.currentIndex);
               textPage.setItems(this.itemSet, this.folderIndex);
               PEMidlet.instance.setScreen(textPage);
               // Pushed after setScreen, so an exception while building the viewer leaves the
               // stack unchanged.
               MailResources.selectionStack.addElement(String.valueOf(this.currentIndex));
               System.gc();
               return;
            } catch (Exception e) {
               this.showMessage(MailResources.convertErrorMsg, 1);
               return;
            }
         } else {
            this.showMessage("不支持此类型附件的显示", 1);
         }
      } else {
         try {
            String name = this.currentItem.getFileName().trim();
            String localPath = this.currentItem.getBasePath() + "M" + this.message.getId() + "/" + this.currentItem.getFileId() + "." + this.currentItem.getFileType();
            // The image viewer gets the current screen as its return screen, while the text page
            // got the previous screen set above.
            ImageViewer viewer = new ImageViewer(this.currentItem, (byte)1, name, PEMidlet.instance.getCurrentScreen(), 0, localPath);
            viewer.setParentMessage(this.message, this.currentIndex);
            viewer.setItems(this.itemSet, this.folderIndex);
            PEMidlet.instance.setScreen(viewer);
            MailResources.selectionStack.addElement(String.valueOf(this.currentIndex));
            System.gc();
            return;
         } catch (Exception e) {
            this.showMessage(MailResources.convertErrorMsg, 1);
         }
      }

   }

   /**
    * Takes action strings from the choice screens: show opens directly, noShow opens unless the
    * status is notice, and any other string becomes the new status and is checked again.
    */
   public final void handleAction (String action) {
      if(action.equals("show")) {
         this.openAttachment();
      } else if(action.equals("noShow")) {
         if(!this.currentItem.getStatus().trim().equals("notice")) {
            this.openAttachment();
            return;
         }
         this.currentItem.getStatus().trim().equals("notice");
      } else {
         // Checked as in run(), but the choice screens built here carry show, so a second answer
         // opens the attachment.
         this.currentItem.setStatus(action);
         if(this.currentItem.getStatus().equals("notconvert") || this.currentItem.getStatus().equals("unsurport")) {
            CanvasChoiceScreen choice = new CanvasChoiceScreen(MailResources.unsupportedFileTypeMsg, this, this, "show");
            PEMidlet.instance.setScreen(choice);
            choice.repaint();
         } else if(this.currentItem.getStatus().equals("original") && !this.currentItem.getFileType().equals("txt") && !this.currentItem.getFileType().equals("jpg") && !this.currentItem.getFileType().equals("gif") && !this.currentItem.getFileType().equals("png")) {
            CanvasChoiceScreen choice = new CanvasChoiceScreen(MailResources.unsupportedFileTypeMsg, this, this, "show");
            PEMidlet.instance.setScreen(choice);
            choice.repaint();
         } else if((!this.currentItem.getFileType().equals("txt") && !this.currentItem.getStatus().equals("png") && !this.currentItem.getStatus().equals("jpg") && !this.currentItem.getStatus().equals("gif")) || this.currentItem.getSize() <= MailResources.maxFileSize) {
            this.openAttachment();
         } else {
            Alerts.show(MailResources.attachNoDownloadMsg);
         }
      }

   }   
    
   /**
    * Sets currentItem's status to the lower-cased name getConversion returns for its file type;
    * run() and handleAction then test it against notconvert, unsurport, original, txt and the
    * image types.
    */
   public final void resolveFileType(ContentTypeMapper mapper) {
      String status = (mapper = new ContentTypeMapper()).getConversion(this.currentItem.getFileType()).toLowerCase();
      this.currentItem.setStatus(status);
   }   
}
