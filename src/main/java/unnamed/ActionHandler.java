package unnamed;

/**
 * A screen that a choice or input dialog hands the user's answer back to. MailListScreen takes
 * handleAction as the attachment indexes to drop from the mail being edited and saveAttachment as
 * "drop them all".
 */
public interface ActionHandler {
    void handleAction(String action);

    void saveAttachment();
}
