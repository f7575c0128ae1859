package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shown when the user confirms deleting the attachment open in the viewer: removes the stored
 * copy, records the attachment's new state in the mail's att.idx and returns to the attachment
 * list. A downloaded attachment can be downloaded again; any other becomes "not found".
 */
public final class AttachmentDeleteScreen extends Canvas implements Runnable {
   private MailMessage message;
   private MailFolder[] items = null;
   private int itemIndex = -1;
   private int attachmentIndex = -1;
   private boolean started = false;

   public AttachmentDeleteScreen(MailMessage message) {
      this.message = message;
   }

   public final void setItems(MailFolder[] items, int itemIndex) {
      this.items = items;
      this.itemIndex = itemIndex;
   }

   /** Index of the attachment in the mail. */
   public final void setAttachmentIndex(int attachmentIndex) {
      this.attachmentIndex = attachmentIndex;
   }

   protected final void showNotify() {
      if (!this.started) {
         this.started = true;
         new Thread(this).start();
      }
   }

   protected final void paint(Graphics g) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0);
      g.drawString(MailResources.readingDataMsg, 6, 6, Graphics.LEFT | Graphics.TOP);
   }

   public final void run() {
      Attachment[] attachments = this.message.getAttachments();
      Attachment attachment = attachments[this.attachmentIndex];
      FileStore.remove(attachment.getBasePath() + "M" + this.message.getId() + "/" + attachment.getFileId() + "." + attachment.getFileType());
      attachment.setStatusCode(attachment.getStatusCode() == 2 ? (byte)0 : (byte)6);
      FileStore fs = new FileStore();
      if (fs.open(this.message.getAccountId() + "M" + this.message.getId() + "/att.idx", 3)) {
         fs.writeAll(AttachmentCodec.encodeAttachments(attachments));
      }
      fs.close();
      MailResources.firstRun = false;
      AttachmentListScreen list = new AttachmentListScreen(this.message);
      list.setItems(this.items, this.itemIndex);
      PEMidlet.instance.setScreen(list);
   }
}
