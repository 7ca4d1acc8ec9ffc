package com.calvelor.axc;

import com.calvelor.axc.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of the tracks, keyed by source URI. Downloaded files
 * beyond the capacity are deleted, the oldest entry first.
 */
public class AudioCacheMap {
    /**
     * Listener for files that the map removes.
     */
    public interface DeleteListener {
        /**
         * Called when a cached file is removed.
         * @param fromUri the source URI.
         * @param toPath the removed file.
         * @param deleted whether the deletion succeeded.
         */
        void fileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * A shared map standing for no cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Notified when an entry's state changes.
     */
    CacheListener statusListener;

    /**
     * Notified when a file is removed for lack of capacity.
     */
    DeleteListener deleteListener;

    /**
     * Kept in kilobytes and multiplied by 1024L when compared with bytes, so a large value such as
     * 3,000,000 KB does not overflow int. With EMPTY's capacity of 0, every downloaded file except
     * the one just added is deleted.
     */
    private final int capacityKilobytes;

    /**
     * Insertion order is the age order for trimming. Re-putting an existing key keeps its place,
     * so an entry's age counts from when it was first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Creates an empty map.
     * @param capacityKilobytes the room for downloaded files.
     * @param deleteListener notified when a file is removed.
     */
    public AudioCacheMap(final int capacityKilobytes,
                         final DeleteListener deleteListener) {
        this.capacityKilobytes = capacityKilobytes;
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold this map's lock.
     */
    private CacheItem obtain(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Whether the map has an entry for a source URI.
     */
    public synchronized boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    /**
     * Gets the entry of a source URI, or {@link CacheItem#empty()}.
     */
    public synchronized CacheItem getItem(final String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gives the empty item, never null.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Gets the state of a source URI's entry.
     */
    public CacheState getState(final String uri) {
        return getItem(uri).state;
    }

    /**
     * Whether the entry's file is on local storage.
     * @param uri the source URI.
     * @return the downloaded flag.
     */
    public boolean isAvailable(final String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * Sets an entry's state and reports a change to the status listener.
     */
    public void setState(final String uri, final CacheState state) {
        boolean changed;
        // The listener is called after the lock is released and only on a real change. When
        // reached from trim, though, it runs while setDownloaded still holds the lock.
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.cacheChanged(uri, state);
        }
    }

    /**
     * Sets an entry's downloaded flag; a new file may push older ones out.
     */
    public synchronized void setDownloaded(final String uri,
                                           final boolean downloaded) {
        obtain(uri).downloaded = downloaded;
        if (downloaded) {
            trim(uri);
        }
    }

    /**
     * Sets an entry's saved position.
     */
    public synchronized void setProgress(final String uri, final int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Sets an entry's saved position and state.
     */
    public void setProgressAndState(final String uri, final int progress,
                                    final CacheState state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    /**
     * Creates a new local file name for a source URI.
     * @param uri the source URI.
     * @return a unique bare file name.
     */
    public String createFileName(final String uri) {
        // The URI is not used; every call returns a fresh random name.
        return UUID.randomUUID().toString();
    }

    /**
     * Sets the local file name of an entry.
     */
    public synchronized void setFileName(final String uri, final String name) {
        obtain(uri).fileName = name;
    }

    /**
     * Gets the local file name of an entry.
     */
    public String getFileName(final String uri) {
        return getItem(uri).fileName;
    }

    /**
     * Gets the full path of the entry's file.
     * @param uri the source URI.
     * @return the path, or an empty string if the entry has no file.
     */
    public String getFilePath(final String uri) {
        String name = getFileName(uri);
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /**
     * Gets the directory of the downloaded files: "audio_cache" in the
     * app's cache directory, which Android sets as java.io.tmpdir.
     * @return the absolute directory path.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Copies the entries of another map into this one; they replace
     * entries with the same URI.
     * @param other the map to copy.
     */
    public void merge(final AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Each map is locked in turn, never both at once. Afterwards both maps share the same
        // CacheItem objects.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Deletes downloaded files, oldest entry first, until the files fit the
     * capacity; the file of the given entry is kept.
     */
    private void trim(final String keep) {
        // The total includes the kept file. A file that does not exist counts as 0 bytes. Example:
        // with a capacity of 1024 KB and files of 600 KB (oldest), 500 KB and a new 300 KB, the
        // total is 1400 KB. Deleting the 600 KB file leaves 800 KB, and the loop stops.
        long total = 0;
        for (CacheItem item : items.values()) {
            if (item.downloaded) {
                total += new File(getDirectory(), item.fileName).length();
            }
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            if (total <= capacityKilobytes * 1024L) {
                break;
            }
            if (item.downloaded && !entry.getKey().equals(keep)) {
                File file = new File(getDirectory(), item.fileName);
                // The length is read before deleting, because a deleted file reports 0.
                total -= file.length();
                boolean deleted = file.delete();
                // The flag is cleared even if deletion failed; the listener then gets
                // deleted=false.
                item.downloaded = false;
                // The key already exists, so setState's obtain adds nothing and the iteration is
                // not disturbed.
                setState(entry.getKey(), CacheState.READY);
                if (deleteListener != null) {
                    deleteListener.fileDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /**
     * Writes the entries to a stream.
     * @param out the stream.
     * @throws IOException if writing fails.
     */
    synchronized void write(final OutputStream out) throws IOException {
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        // A plain LinkedHashMap copy is written, so every CacheItem must be serializable.
        objectOut.writeObject(new LinkedHashMap<>(items));
        objectOut.flush();
    }

    /**
     * Reads entries from a stream written by {@link #write(OutputStream)}.
     * @param in the stream.
     * @throws IOException if reading fails.
     * @throws ClassNotFoundException if the stream holds other data.
     */
    @SuppressWarnings("unchecked")
    synchronized void read(final InputStream in) throws IOException, ClassNotFoundException {
        // Entries read in replace those with the same URI and keep the others. A stream holding
        // anything but a map throws ClassCastException.
        items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
    }
}
