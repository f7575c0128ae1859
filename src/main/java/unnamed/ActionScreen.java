package unnamed;

import com.jalnovia.main.PEMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The compose screen. Modes: 16 new mail, 11 reply, 17 reply all, 14 forward, 18 edit from the
 * outbox, 15 open a draft, 12 reopen after the attachments were changed. Send stores the mail in
 * the outbox (type 2) and starts the send job; save keeps it in the drafts (type 4). The edit
 * modes replace the stored mail instead of adding another. PEMidlet.showAlert calls onAlertShown
 * when an alert is put in front of it; paintBackground fills a canvas's title band.
 */
public final class ActionScreen extends Form implements CommandListener, Runnable {

    private MailMessage message = null;
    private int mode;
    /** The list and position given by open(); the stored mail being edited. */
    private MailFolder[] mails = null;
    private int selected = -1;
    private Command pendingCommand = null;

    private TextField toField;
    private TextField ccField;
    private TextField bccField;
    private TextField subjectField;
    private TextField bodyField;

    public ActionScreen(MailMessage message, int mode) {
        super(MailResources.newMailLabel);
        this.mode = mode;
        if (message == null) {
            message = new MailMessage();
        }
        this.message = message;
        if (mode == 12 && !message.hasBody()) {
            // MailListScreen's handleAction and saveAttachment pass the list entry and the
            // attachments to keep: the rest of the mail comes from its mail.bdy.
            FileStore fs = new FileStore();
            if (fs.open(message.getAccountId() + "M" + message.getMailIndex() + "/mail.bdy", 1)) {
                byte[] data = fs.readAll();
                if (data != null) {
                    AttachmentCodec.parseBody(message, data);
                }
            }
            fs.close();
        }

        String to = "";
        String cc = "";
        String bcc = "";
        String subject = "";
        String body = "";
        if (mode == 11 || mode == 17) {
            // A reply goes to the sender; reply all also keeps the other recipients. It is sent
            // as a new mail (no UID), so the original's downloaded attachments are not resent.
            to = text(message.getFrom());
            if (mode == 17) {
                if (text(message.getTo()).length() > 0) {
                    to = to.length() > 0 ? to + "," + message.getTo() : message.getTo();
                }
                cc = text(message.getCc());
            }
            subject = MailResources.replyPrefix + text(message.getSubject());
            message.setUid("");
            message.setDeliveryType(mode == 11 ? 2 : 4);
        } else if (mode == 14) {
            // A forward keeps the original's UID and a non-zero delivery type: the server sends
            // the original on ("DELV F <uid>").
            subject = MailResources.forwardPrefix + text(message.getSubject());
            message.setDeliveryType(1);
        } else if (mode != 16) {
            to = text(message.getTo());
            cc = text(message.getCc());
            bcc = text(message.getBcc());
            subject = text(message.getSubject());
            body = text(message.getBody());
        }

        toField = new TextField(MailResources.recipientLabel, to, 1000, TextField.ANY);
        ccField = new TextField(MailResources.ccLabel, cc, 1000, TextField.ANY);
        bccField = new TextField(MailResources.bccLabel, bcc, 1000, TextField.ANY);
        subjectField = new TextField(MailResources.subjectLabel, subject, 256, TextField.ANY);
        bodyField = new TextField(MailResources.bodyLabel, body, MailResources.maxTextSize, TextField.ANY);
        append(toField);
        append(ccField);
        append(bccField);
        append(subjectField);
        append(bodyField);

        Attachment[] attachments = message.getAttachments();
        if (attachments != null) {
            for (int i = 0; i < attachments.length; i++) {
                append(new StringItem(MailResources.attachmentLabel, attachments[i].getFileName()));
            }
        }

        addCommand(MailResources.sendCommand);
        addCommand(MailResources.saveCommand);
        addCommand(MailResources.backCommand);
        setCommandListener(this);
    }

    /**
     * Names the stored mail being edited: mails[index] is its list record.
     */
    public final void open(MailFolder[] mails, int index) {
        this.mails = mails;
        this.selected = index;
    }

    public static void paintBackground(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public final void onAlertShown() {
        PEMidlet.focusItem(toField);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Storing touches the file system, so it runs on its own thread.
        pendingCommand = command;
        new Thread(this).start();
    }

    public final void run() {
        Command command = pendingCommand;
        if (command == MailResources.backCommand) {
            showPrevious(false);
        } else if (command == MailResources.sendCommand) {
            if (toField.getString().length() == 0 && ccField.getString().length() == 0
                    && bccField.getString().length() == 0) {
                Alert alert = new Alert(MailResources.warningLabel, MailResources.noAddressMsg, null, AlertType.WARNING);
                PEMidlet.instance.showAlert(alert, this);
                return;
            }
            if (!store(2)) {
                PEMidlet.instance.showAlert(new Alert(MailResources.warningLabel, MailResources.saveFailMsg, null, AlertType.ERROR), this);
                return;
            }
            showPrevious(true);
            new Downloader(null, 10, (byte) 1);
        } else if (command == MailResources.saveCommand) {
            if (!store(4)) {
                PEMidlet.instance.showAlert(new Alert(MailResources.warningLabel, MailResources.saveFailMsg, null, AlertType.ERROR), this);
                return;
            }
            showPrevious(true);
        }
    }

    /**
     * Returns to the screen the compose screen was opened from; a mail list is rebuilt so it
     * shows what was stored.
     */
    private void showPrevious(boolean reload) {
        Displayable previous = PEMidlet.instance.getPreviousScreen();
        if (reload && previous instanceof MailListScreen) {
            ((MailListScreen) previous).reopen();
        } else if (previous != null && previous != this) {
            PEMidlet.instance.setScreen(previous);
        } else {
            PEMidlet.instance.setScreen(PEMidlet.instance.createForm());
        }
    }

    /**
     * Stores the mail in folder type (2 outbox, 4 drafts): its list record in PEMidlet.records,
     * its body in "<account>M<index>/mail.bdy" and its attachments in "att.idx". The edit modes
     * replace the stored mail's record; the others add a record with the next index.
     */
    private boolean store(int type) {
        MailMessage mail = message;
        mail.setTo(toField.getString());
        mail.setCc(ccField.getString());
        mail.setBcc(bccField.getString());
        mail.setSubject(subjectField.getString());
        mail.setBody(bodyField.getString());
        mail.setFrom(PEMidlet.userId);
        mail.setDate(String.valueOf(StringUtil.parseTime(StringUtil.now())));
        mail.setAccountId(PEMidlet.account.getUser());
        mail.setFolderId(type);
        Attachment[] attachments = mail.getAttachments();
        mail.setHasAttachments(attachments != null && attachments.length > 0);

        MailFolder[] records = PEMidlet.records;
        int pos = -1;
        if ((mode == 18 || mode == 15 || mode == 12) && records != null) {
            int index = mails != null ? mails[selected].getIndex() : mail.getMailIndex();
            for (int i = 0; i < records.length; i++) {
                if (records[i].getIndex() == index) {
                    pos = i;
                    break;
                }
            }
        }
        MailFolder[] all;
        if (pos >= 0) {
            mail.setNextIndex(records[pos].getIndex());
            all = records;
        } else {
            // The newest record comes first and holds the highest index.
            if (records != null && records.length > 0) {
                all = new MailFolder[records.length + 1];
                System.arraycopy(records, 0, all, 1, records.length);
                mail.setNextIndex(records[0].getIndex() + 1);
            } else {
                all = new MailFolder[1];
                mail.setNextIndex(1);
            }
            pos = 0;
        }
        all[pos] = mail.getFolder();

        String dir = mail.getAccountId() + "M" + mail.getMailIndex();
        FileStore fs = new FileStore();
        boolean ok = fs.open(dir + "/mail.bdy", 3);
        if (ok) {
            fs.writeAll(AttachmentCodec.encodeMessage(mail));
        }
        fs.close();
        if (!ok) {
            return false;
        }
        if (mail.hasAttachments()) {
            fs = new FileStore();
            if (fs.open(dir + "/att.idx", 3)) {
                fs.writeAll(AttachmentCodec.encodeAttachments(attachments));
            }
            fs.close();
        } else {
            FileStore.remove(dir + "/att.idx");
        }

        if (!new Controller().saveFolders(PEMidlet.account.getUser(), all)) {
            return false;
        }
        PEMidlet.records = all;
        return true;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
