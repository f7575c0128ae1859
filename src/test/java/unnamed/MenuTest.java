/*
 * Drives the app from its start through the main menu. It checks that there are seven entries,
 * each with its label and an icon, in order. It opens each mail list entry and leaves it with
 * Back, and opens the new-mail and folder-list screens and leaves them by showing a fresh menu
 * form. It then fires Exit and waits for the app to stop. The harness is stopped in the finally
 * block, so a failed assertion still shuts the app down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.jalnovia.main.PEMidlet;

/** The main menu's entries, the screens they open, Back from a list, Exit. */
public class MenuTest {
    @Test
    public void entriesOpenTheirScreensAndExitEndsTheApp() throws Exception {
        AppHarness h = AppHarness.start(null);
        try {
            MenuForm menu = h.waitForMenu();
            // The order is the menu's order: index 0 is new mail, 1 to 5 are the mail lists and 6
            // is the folder list, so the list loop below uses labels[i + 1].
            String[] labels = {MailResources.newMailLabel, MailResources.inboxLabel, MailResources.outboxLabel,
                    MailResources.sentLabel, MailResources.draftLabel, MailResources.junkLabel,
                    MailResources.folderListLabel};
            assertEquals(labels.length, menu.size());
            for (int i = 0; i < labels.length; i++) {
                assertEquals(labels[i], menu.getString(i));
                assertNotNull(menu.getImage(i));
            }

            // These are the expected folder types of the five list entries in menu order; for
            // example, i = 4 selects labels[5], the junk entry, and expects folderType 7.
            int[] types = {1, 2, 3, 4, 7};
            for (int i = 0; i < types.length; i++) {
                h.select(labels[i + 1]);
                MailListScreen list = h.waitFor(MailListScreen.class);
                assertEquals(types[i], list.folderType);
                h.fire(MailResources.backLabel);
                h.waitFor(MenuForm.class);
            }

            h.select(MailResources.newMailLabel);
            h.waitFor(ActionScreen.class);
            // These two screens are left by putting a newly created menu form on the display, not
            // by a Back command.
            PEMidlet.showScreen(PEMidlet.instance.createForm());
            h.waitFor(MenuForm.class);
            h.select(MailResources.folderListLabel);
            h.waitFor(FolderScreen.class);
            PEMidlet.showScreen(PEMidlet.instance.createForm());

            h.waitFor(MenuForm.class);
            h.fire(MailResources.exitCommand.getLabel());
            AppHarness.waitUntil(() -> !h.isRunning(), AppHarness.TIMEOUT);
            // If the app is still running once the wait is over, this assertion fails the test.
            assertFalse(h.isRunning());
        } finally {
            h.stop();
        }
    }
}
