package unnamed;

/**
 * Runs the command a MailListScreen has pending, off the event thread. The screen starts one
 * thread on it per command.
 */
public final class CommandWorker implements Runnable {
    private final MailListScreen screen;

    public CommandWorker(MailListScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        if (MailListScreen.isCommandPending(screen)) {
            screen.handleCommand(MailListScreen.getPendingCommand(screen));
        }
    }
}
