package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Room left for record stores.
 */
public final class Storage {

    public Storage() {
    }

    /**
     * Bytes still available to the settings' record store.
     */
    public final int freeSpace() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sys", true);
            return rs.getSizeAvailable();
        } catch (Exception e) {
            return 0;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
