package unnamed;

import com.jalnovia.main.PEMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Runs one network job on its own thread and shows MailClient's progress lines meanwhile.
 * Kind 9 receives new mail, kind 10 sends the outbox, kind 11 fetches the attachment of the
 * request (the mail, then the attachment). Kinds 9 and 10 start as soon as they are built; kind
 * 11 starts with start(listener). When the job ends, the screen it was started from comes back.
 */
public final class Downloader extends Form implements Runnable, Navigator {
    private Vector request;
    private int kind;
    private ActionHandler listener = null;
    private Displayable back;
    private StringItem status = new StringItem(null, "");
    private String failure = null;

    public Downloader(Vector request, int kind, byte mode) {
        super(MailResources.processingMsg);
        this.request = request;
        this.kind = kind;
        append(status);
        back = PEMidlet.instance.getCurrentScreen();
        if (kind == 9 || kind == 10) {
            start(null);
        }
    }

    public final void start(ActionHandler listener) {
        this.listener = listener;
        PEMidlet.instance.setScreen(this);
        new Thread(this).start();
    }

    public final void showStatus(String text) {
        // MailClient's failure lines end in "失败"; the last one is shown when the job ends.
        if (text.endsWith("\u5931\u8d25")) {
            failure = text;
        }
        status.setText(text);
    }

    public final void run() {
        MailClient client = new MailClient(this);
        if (kind == 9) {
            // As PEMidlet.run and checkMail: one queue entry for this pass, then the count goes to
            // notifyNewMail, which shows the inbox when mail arrived.
            ServerMessageHandler.messageQueue.addElement("emn");
            int count = client.receiveAll();
            if (count > 0) {
                PEMidlet.hasNewMail = true;
            } else {
                PEMidlet.instance.setScreen(back);
            }
            PEMidlet.instance.notifyNewMail(count);
            if (count < 0) {
                Alerts.show(MailResources.fetchErrorMsg);
            }
        } else if (kind == 10) {
            MailFolder[] outbox = PEMidlet.getRecords(2, null);
            int count = outbox == null ? 0 : outbox.length;
            if (count > 0) {
                MailMessage[] mails = new MailMessage[count];
                for (int i = 0; i < count; i++) {
                    mails[i] = AttachmentCodec.fromFolder(outbox[i]);
                }
                count -= client.sendMails(mails);
            }
            if (back instanceof MailListScreen) {
                ((MailListScreen) back).reopen();
            } else {
                PEMidlet.instance.setScreen(back);
            }
            if (count > 0 && failure != null) {
                Alerts.show(failure);
            }
        } else if (kind == 11) {
            MailMessage mail = (MailMessage) request.elementAt(0);
            Attachment attachment = (Attachment) request.elementAt(1);
            int result = client.fetchAttachment(mail, attachment);
            // The list is rebuilt before it is shown again: rebuilding a shown list races the
            // event thread, which walks its entries when the list comes to the front.
            if (result == 0 && back instanceof AttachmentListScreen) {
                ((AttachmentListScreen) back).refresh();
            }
            PEMidlet.instance.setScreen(back);
            if (result == 0) {
                if (listener != null) {
                    listener.handleAction("show");
                }
            } else {
                Alerts.show(MailResources.readAttachErrorMsg);
            }
        }
    }
}
