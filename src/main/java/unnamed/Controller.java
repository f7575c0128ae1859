/*
 * Every load and save goes through read and write. These open the named store, touch only record 1
 * (or add it when the store is empty) and close the store in finally. Both are synchronized on the
 * class, so threads such as the batch tasks cannot interleave their open and close calls. Each
 * load reads fields in exactly the order the matching save writes them. Any failure becomes null,
 * or the defaults for settings, and saves return false instead of throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The record stores (RMS). Each store holds one record, written with DataOutputStream:
 * "sys" the settings, "acc<user>" an account, "uid<acc>" the UIDs received for an account,
 * "fld<acc>" the account's mail list and "itm<acc>" its user folders. A list is its count
 * (writeInt) followed by its entries.
 */
public final class Controller {

    public Controller() {
    }

    /**
     * Deletes every record store of the program.
     */
    public static void initialize() {
        // MIDP returns null here when the suite owns no record stores.
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                deleteCache(names[i]);
            }
        }
    }

    /**
     * Deletes the record store of that name.
     */
    public static void deleteCache(String name) {
        // deleteRecordStore throws when the store is missing or still open. The exception is
        // dropped so initialize carries on with the next name.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Record 1 of the store, or null when there is none.
     */
    private static synchronized byte[] read(String name) {
        RecordStore rs = null;
        try {
            // Passing false means a missing store throws and yields null, instead of an empty
            // store being created.
            rs = RecordStore.openRecordStore(name, false);
            // Record ids in a new store start at 1, so the first record added by write is record
            // 1.
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // The finally block closes the store on every path, including the early returns.
            close(rs);
        }
    }

    /**
     * Stores data as the record of the given id, adding it when the store has no records.
     */
    private static synchronized boolean write(String name, ByteArrayOutputStream bos, int recordId) {
        RecordStore rs = null;
        try {
            byte[] data = bos.toByteArray();
            rs = RecordStore.openRecordStore(name, true);
            // The first save into an empty store adds the record, which becomes id 1. Later saves
            // overwrite recordId, and an id that is not in the store throws, so the call returns
            // false.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(recordId, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(rs);
        }
    }

    /**
     * Errors on close are ignored, since the data has already been read or written.
     */
    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Equivalent to saving into record 1.
     */
    public final boolean addRecord(String name, ConnectionProfile profile) {
        return saveRecord(name, profile, 1);
    }

    public final boolean saveRecord(String name, ConnectionProfile p, int recordId) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // The order must match loadAccount. writeUTF throws on a null string, and that ends
            // here as false.
            out.writeUTF(p.getBearer());
            out.writeUTF(p.getUser());
            out.writeUTF(p.getPassword());
            out.writeUTF(p.getHost());
            out.writeInt(p.getPort());
            out.writeUTF(p.getSignature());
            out.writeInt(p.getMailCount());
            // Flags and mode are one byte each and are read back with readByte, so they keep a
            // signed range of -128..127.
            out.writeByte(p.getFlags());
            out.writeByte(p.getMode());
            return write(name, bos, recordId);
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean saveRecord(String name, Settings s, int recordId) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // The order must match loadSettings field for field.
            out.writeInt(s.getState());
            out.writeUTF(s.getAccounts());
            out.writeUTF(s.getStoragePath());
            out.writeUTF(s.getTimeSlot1());
            out.writeUTF(s.getTimeSlot2());
            out.writeUTF(s.getTimeSlot3());
            out.writeInt(s.getTotalCount());
            out.writeUTF(s.getUserId());
            out.writeBoolean(s.isIntroEnabled());
            out.writeBoolean(s.isSoundEnabled());
            return write(name, bos, recordId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The stored settings, or the defaults when none are stored.
     */
    public final Settings loadSettings() {
        Settings s = new Settings();
        byte[] data = read("sys");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                s.setState(in.readInt());
                s.setAccounts(in.readUTF());
                s.setStoragePath(in.readUTF());
                s.setTimeSlot1(in.readUTF());
                s.setTimeSlot2(in.readUTF());
                s.setTimeSlot3(in.readUTF());
                s.setTotalCount(in.readInt());
                s.setUserId(in.readUTF());
                s.setIntroEnabled(in.readBoolean());
                s.setSoundEnabled(in.readBoolean());
            } catch (Exception e) {
                // A truncated record falls back to full defaults rather than a half-filled
                // Settings.
                s = new Settings();
            }
        }
        return s;
    }

    /**
     * The account stored as "acc" + id, or null.
     */
    public final ConnectionProfile loadAccount(String id) {
        // For example, user "bob" is stored as "accbob".
        byte[] data = read("acc" + id);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            ConnectionProfile p = new ConnectionProfile();
            p.setBearer(in.readUTF());
            p.setUser(in.readUTF());
            p.setPassword(in.readUTF());
            p.setHost(in.readUTF());
            p.setPort(in.readInt());
            p.setSignature(in.readUTF());
            p.setMailCount(in.readInt());
            p.setFlags(in.readByte());
            p.setMode(in.readByte());
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The account's mail list, newest first as stored; null when none is stored.
     */
    public final MailFolder[] loadFolders(String acc) {
        byte[] data = read("fld" + acc);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The leading int gives the entry count. A negative count throws and gives null.
            MailFolder[] folders = new MailFolder[in.readInt()];
            for (int i = 0; i < folders.length; i++) {
                MailFolder f = new MailFolder();
                // Fields come in the order saveFolders writes them: an int from getId, the
                // account, an int from getType, then four strings.
                f.setIndex(in.readInt());
                f.setAccountId(in.readUTF());
                f.setFolderType(in.readInt());
                f.setSubject(in.readUTF());
                f.setFrom(in.readUTF());
                f.setDate(in.readUTF());
                f.setName(in.readUTF());
                folders[i] = f;
            }
            return folders;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean saveFolders(String acc, MailFolder[] folders) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // A null list is stored as count 0, so loadFolders later returns an empty array, not
            // null.
            int count = folders == null ? 0 : folders.length;
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                MailFolder f = folders[i];
                out.writeInt(f.getId());
                // text() turns null into "" because writeUTF cannot take null, so such fields load
                // back as "".
                out.writeUTF(text(f.getAccountId()));
                out.writeInt(f.getType());
                out.writeUTF(text(f.getSubject()));
                out.writeUTF(text(f.getFrom()));
                out.writeUTF(text(f.getDate()));
                out.writeUTF(text(f.getName()));
            }
            return write("fld" + acc, bos, 1);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The UIDs received for the account, newest first; null when none are stored.
     */
    public final String[] loadIds(String acc) {
        byte[] data = read("uid" + acc);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Same layout as saveIds: the count, then one UTF string per id.
            String[] ids = new String[in.readInt()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = in.readUTF();
            }
            return ids;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean saveIds(String acc, String[] ids) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // The list must not be null. A null list throws inside the try and the call returns
            // false.
            out.writeInt(ids.length);
            for (int i = 0; i < ids.length; i++) {
                out.writeUTF(ids[i]);
            }
            return write("uid" + acc, bos, 1);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The account's user folders; null when none are stored.
     */
    public final MailItem[] loadMailItems(String acc) {
        byte[] data = read("itm" + acc);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            MailItem[] items = new MailItem[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                // The id is read before the name because the record holds the int first.
                int id = in.readInt();
                items[i] = new MailItem(id, in.readUTF());
            }
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps null to "" and leaves any other string unchanged.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }
}
