package unnamed;

/**
 * Shared start-up progress, and the record store that PEMidlet.reset deletes: the settings ("sys"),
 * which hold the activated user id.
 */
public final class Counters {
    public static int progress = 0;
    public static String storeName = "sys";

    private Counters() {
    }
}
