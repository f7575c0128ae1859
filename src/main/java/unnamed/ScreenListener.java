package unnamed;

/**
 * Marks the screens (and the MIDlet) that a dialog may hand control back to. The files call
 * nothing through it.
 */
public interface ScreenListener {
}
