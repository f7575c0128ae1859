package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

/**
 * One file of the JSR-75 file system. A path starting with "/" is taken from the file-system root
 * ("/phone/PushMail/M3/1.txt"), a file URL is used as it is, and any other path is taken under
 * MailResources.dataDir ("1M3/mail.bdy"). Reads and writes start at the current position.
 */
public final class FileStore {
    private FileConnection conn = null;
    private OutputStream out = null;
    private long position = 0;
    private int openResult = -1;

    public FileStore() {
    }

    private static String toUrl(String path) {
        if (path.startsWith("file://")) {
            return path;
        }
        if (!path.startsWith("/")) {
            path = MailResources.dataDir + path;
        }
        return Bootstrap.toFileUrl(path.substring(1));
    }

    /**
     * Mode 1 opens an existing file for reading; mode 3 opens it for reading and writing and
     * creates it, with its folders, when it is missing. getOpenResult is 0 when the file was
     * already there and 1 when it was created. Returns true when the file is open.
     */
    public final boolean open(String path, int mode) {
        close();
        openResult = -1;
        position = 0;
        try {
            String url = toUrl(path);
            if (mode == 3) {
                makeDirs(url);
            }
            conn = (FileConnection) Connector.open(url, mode == 1 ? Connector.READ : Connector.READ_WRITE);
            if (conn.exists()) {
                openResult = 0;
            } else if (mode == 3) {
                conn.create();
                openResult = 1;
            } else {
                close();
                return false;
            }
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    /**
     * Creates each missing folder on the way to the file of the given URL.
     */
    private static void makeDirs(String url) throws Exception {
        // "file:///" + root: the first folder after the root is the first one that may be missing.
        int start = url.indexOf('/', "file:///".length());
        int slash;
        while (start > 0 && (slash = url.indexOf('/', start + 1)) > 0) {
            FileConnection dir = (FileConnection) Connector.open(url.substring(0, slash + 1), Connector.READ_WRITE);
            try {
                if (!dir.exists()) {
                    dir.mkdir();
                }
            } finally {
                dir.close();
            }
            start = slash;
        }
    }

    public final int getOpenResult() {
        return openResult;
    }

    public final void close() {
        reset();
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
            }
            conn = null;
        }
    }

    /**
     * Ends any write in progress and goes back to the start of the file.
     */
    public final void reset() {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
            out = null;
        }
        position = 0;
    }

    public final void seek(long pos) {
        reset();
        position = pos;
    }

    public final long size() {
        try {
            if (out != null) {
                out.flush();
            }
            return conn.fileSize();
        } catch (Exception e) {
            return -1;
        }
    }

    public final byte[] readAll() {
        return readChunk(0, -1);
    }

    public final byte[] read(int off, int len) {
        return readChunk(off, len);
    }

    /**
     * Up to len bytes from offset off (all of the rest for a negative len); fewer at the end of
     * the file, an empty array past it, null when the file cannot be read.
     */
    public final byte[] readChunk(int off, int len) {
        InputStream in = null;
        try {
            if (out != null) {
                out.flush();
            }
            in = conn.openInputStream();
            long skipped = 0;
            while (skipped < off) {
                long n = in.skip(off - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int left = len;
            while (len < 0 || left > 0) {
                int n = in.read(buf, 0, len < 0 || left > buf.length ? buf.length : left);
                if (n < 0) {
                    break;
                }
                bos.write(buf, 0, n);
                left -= n;
            }
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes at the current position and moves it past the bytes written.
     */
    public final boolean write(byte[] data) {
        try {
            if (out == null) {
                out = conn.openOutputStream(position);
            }
            out.write(data);
            out.flush();
            position += data.length;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the whole content of the file.
     */
    public final boolean writeAll(byte[] data) {
        seek(0);
        try {
            conn.truncate(0);
        } catch (Exception e) {
            return false;
        }
        return write(data);
    }

    public final boolean dirExists(String path) {
        FileConnection dir = null;
        try {
            dir = (FileConnection) Connector.open(toUrl(path), Connector.READ);
            return dir.exists() && dir.isDirectory();
        } catch (Exception e) {
            return false;
        } finally {
            if (dir != null) {
                try {
                    dir.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes the file when it is there.
     */
    public static boolean remove(String path) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(toUrl(path), Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes the record store of that name.
     */
    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * True when the file-system root that holds MailResources.dataDir is mounted.
     */
    public static boolean isStorageReady() {
        try {
            Enumeration e = FileSystemRegistry.listRoots();
            while (e.hasMoreElements()) {
                if (MailResources.dataDir.startsWith(Bootstrap.rootPath((String) e.nextElement()))) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * True when the data folder's root has room for a mail of the largest size.
     */
    public static boolean hasSpace() {
        FileConnection fc = null;
        try {
            String root = MailResources.dataDir.substring(1, MailResources.dataDir.indexOf('/', 1) + 1);
            fc = (FileConnection) Connector.open(Bootstrap.toFileUrl(root), Connector.READ);
            return fc.availableSize() >= MailResources.maxMailSize;
        } catch (Exception e) {
            return false;
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
