package unnamed;

/**
 * Receives MailClient's progress lines.
 */
public interface Navigator {
    void showStatus(String status);
}
