/*
 * The constructor loads the whole file through FileStore and shrinks the decoded image to fit
 * below a 30-pixel title bar; paint then draws it centred in the area left. Back rebuilds the
 * attachment list only if setParentMessage was called first, and in that case it also uses what
 * setItems stored; otherwise Back goes to the screen passed in.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a stored .png/.jpg/.gif attachment, scaled down to fit the screen. Back returns to the
 * attachment list of the mail it came from. The image is read in the constructor, so a file that
 * cannot be read or decoded throws to the caller.
 */
public final class ImageViewer extends BaseCanvas {
   private Attachment owner;
   /** 1: the image comes from a stored file. */
   private byte source;
   private Displayable returnScreen;
   private int openMode;
   private Image image;
   private MailMessage parentMessage = null;
   private int attachmentIndex = -1;
   private MailFolder[] items = null;
   private int itemIndex = -1;

   public ImageViewer(Attachment owner, byte source, String title, Displayable returnScreen, int openMode, String fileName) {
      this.owner = owner;
      this.source = source;
      this.title = title;
      this.returnScreen = returnScreen;
      this.openMode = openMode;
      FileStore fs = new FileStore();
      byte[] data = fs.open(fileName, 1) ? fs.readAll() : null;
      fs.close();
      this.image = Image.createImage(data, 0, data.length);
      int width = MailResources.screenWidth;
      // The top 30 pixels are the title bar, so the image gets only the height below it.
      int height = MailResources.screenHeight - 30;
      if (this.image.getWidth() > width || this.image.getHeight() > height) {
         // keeps the aspect ratio
         if (this.image.getWidth() * height > this.image.getHeight() * width) {
            // Here the image is relatively wider, so the width stays full and the height follows.
            // For 480x300 into 240x290: 480*290 = 139200 > 300*240 = 72000, so height =
            // 300*240/480 = 150. Math.max keeps at least 1 pixel.
            height = Math.max(1, this.image.getHeight() * width / this.image.getWidth());
         } else {
            // Otherwise the height stays full and the width follows. For 200x580 into 240x290:
            // 58000 is not greater than 139200, so width = 200*290/580 = 100.
            width = Math.max(1, this.image.getWidth() * height / this.image.getHeight());
         }
         this.image = StringUtil.scaleImage(this.image, width, height);
      }
      this.addCommand(MailResources.backCommand);
      this.setCommandListener(this);
   }

   public final void setParentMessage(MailMessage parentMessage, int attachmentIndex) {
      this.parentMessage = parentMessage;
      this.attachmentIndex = attachmentIndex;
   }

   public final void setItems(MailFolder[] items, int itemIndex) {
      this.items = items;
      this.itemIndex = itemIndex;
   }

   protected final void paint(Graphics g) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, MailResources.screenWidth, MailResources.screenHeight);
      ActionScreen.paintBackground(g, 0, 0, MailResources.screenWidth, 30, 0x0);
      g.setFont(MailResources.smallFont);
      StringUtil.drawText(StringUtil.fitToWidth(this.title, MailResources.screenWidth - 10, MailResources.smallFont), 5, 5, g, 0, 0xffffff);
      // Centred in the area under the title bar, the same height that was used for scaling.
      g.drawImage(this.image, MailResources.screenWidth / 2, 30 + (MailResources.screenHeight - 30) / 2, Graphics.HCENTER | Graphics.VCENTER);
   }

   public final void commandAction(Command c, Displayable d) {
      if (c == MailResources.backCommand) {
         Displayable back = this.returnScreen;
         // With a parent message set, Back builds a new attachment list for it and restores the
         // item array and position given to setItems.
         if (this.parentMessage != null) {
            MailResources.firstRun = false;
            AttachmentListScreen list = new AttachmentListScreen(this.parentMessage);
            list.setItems(this.items, this.itemIndex);
            back = list;
         }
         // Drops the reference to the decoded image before leaving this screen.
         this.image = null;
         PEMidlet.instance.setScreen(back);
      }
   }
}
