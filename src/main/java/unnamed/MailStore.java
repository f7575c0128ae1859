package unnamed;

/**
 * MailResources holds one instance; nothing is called on it.
 */
public final class MailStore {
    public MailStore() {
    }
}
