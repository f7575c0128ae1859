/*
 * The constructor does all the work: it reads the entry's files, fills the form and puts itself on
 * screen, so callers only construct it. The mail list and index it was given are kept for the two
 * commands, which hand them on to the attachment list or rebuild the mail list of the mail's type.
 */
package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Reads one received mail: loads it as stored (mail.bdy and att.idx), shows sender, recipients,
 * date, subject and body and shows itself. The attachment command opens the attachment list;
 * Back returns to the mail list it came from.
 */
public final class AttachmentBrowser extends Form implements CommandListener {
   private MailFolder[] mails;
   private int index;
   private MailMessage message = null;

   public AttachmentBrowser(MailFolder[] mails, int index) {
      super(MailResources.subjectLabel);
      this.mails = mails;
      this.index = index;
      MailFolder record = mails[index];
      FileStore fs = new FileStore();
      String dir = record.getAccountId() + "M" + record.getId() + "/";
      // The files live under the account and the entry's id; att.idx is read only when mail.bdy
      // parsed, and the same FileStore is reopened for it after the first close.
      if (fs.open(dir + "mail.bdy", 1)) {
         byte[] data = fs.readAll();
         fs.close();
         this.message = AttachmentCodec.parseBody(new MailMessage(record), data);
         if (this.message != null && this.message.hasBody() && fs.open(dir + "att.idx", 1)) {
            this.message.setAttachments(AttachmentCodec.decodeAttachments(fs.readAll()));
         }
      }
      fs.close();
      // On a failed read an alert is shown over the current screen, and this form, left without
      // commands or listener, is never shown.
      if (this.message == null) {
         PEMidlet.instance.setScreen(new AlertScreen(MailResources.readFailMsg, PEMidlet.instance.getCurrentScreen(), MailResources.backCommand, null, null, (byte)0));
         return;
      }
      this.setTitle(StringUtil.decodeText(this.message.getSubject()));
      this.add(MailResources.senderLabel, StringUtil.decodeText(this.message.getFrom()));
      this.add(MailResources.recipientLabel, StringUtil.decodeText(this.message.getTo()));
      this.add(MailResources.ccLabel, StringUtil.decodeText(this.message.getCc()));
      String date = this.message.getDate();
      // A numeric date is taken as a time value and formatted; any other text is shown as stored.
      this.add(MailResources.dateLabel, StringUtil.isNumeric(date) ? StringUtil.formatDate(Long.parseLong(date)) : date);
      this.add(MailResources.subjectLabel, StringUtil.decodeText(this.message.getSubject()));
      // The body is shown as stored, unlike the header fields, which go through decodeText.
      this.add(MailResources.bodyLabel, this.message.getBody());
      this.addCommand(MailResources.backCommand);
      Attachment[] attachments = this.message.getAttachments();
      if (attachments != null && attachments.length > 0) {
         this.addCommand(MailResources.attachCommand);
      }
      this.setCommandListener(this);
      PEMidlet.instance.setScreen(this);
   }

   /** An empty field is left out. */
   private void add(String label, String value) {
      if (value != null && value.length() > 0) {
         this.append(new StringItem(label + ":", value));
      }
   }

   public final void commandAction(Command c, Displayable d) {
      if (c == MailResources.attachCommand) {
         AttachmentListScreen list = new AttachmentListScreen(this.message);
         list.setItems(this.mails, this.index);
         PEMidlet.instance.setScreen(list);
      } else if (c == MailResources.backCommand) {
         MailListScreen list = new MailListScreen(this.mails[this.index].getType(), this.mails);
         // The rebuilt list is also recorded as the previous screen, so a compose screen opened
         // from it returns there.
         PEMidlet.instance.setPreviousScreen(list);
         PEMidlet.instance.setScreen(list);
      }
   }
}
