package com.calvelor.axc;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, shuffle order and modes.
 */
public class Playlist {
    /**
     * Playing order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * What happens when a track or the list ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves to the next track.
     */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track finished playing. */
        COMPLETED
    }

    /**
     * When a playlist's expandable entries are expanded.
     */
    public enum ExpansionMode { AUTOMATIC }

    /**
     * Identifies the playlist across reloads and expansion.
     */
    public String id;
    public String title;
    /**
     * The assets sub-folder holding the playlist's asset tracks.
     */
    public String folder;
    public String ownerClassName;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The time the track list was built or expanded, in epoch milliseconds.
     */
    private long timestamp;
    /**
     * Items keep their list order. The shuffle order refers to them by index.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The shuffle order: the item indexes in playing order, or null before the first shuffle.
     */
    private int[] order;
    /**
     * -1 means no track is selected. advance then starts at the first position in playing order.
     */
    private int currentIndex = -1;

    /**
     * Tells, without network access, whether a screen's tracks must go through its playlist manager.
     * @param context a context for the resources.
     * @param typesResId the array of track type names.
     * @param filesResId the array of track files.
     * @return true if any track needs expanding.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            // valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
            if (AudioItem.TrackType.valueOf(type).needsExpansion()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the item at index, or null for a bad index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * @return the current index, or -1 if no track is selected.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked. A bad one makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the index of the matching track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the track with this url, or -1.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true if other is the same logical playlist (same id).
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * @return true if other is the same playlist with the same tracks in the same order.
     */
    public boolean contentEquals(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random playing order.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Each call makes a fresh permutation of 0..size-1. Items added afterwards are left out
        // until the next call.
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    public boolean sharesShuffleOrder(Playlist other) {
        // Arrays.equals also counts two null orders as equal.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Moves to the next track in playing order. A finished track is repeated under ONE_TRACK;
     * the end wraps to the start under ALL_TRACKS.
     * @return false if there is no next track (the index is left as it is).
     */
    public boolean advance(AdvanceReason reason) {
        // ONE_TRACK repeats only a finished track, so a manual next still moves on. With no valid
        // current index this returns false.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // Example with order [2, 0, 1]: index 0 is at position 1, so the next is position 2, which
        // is index 1. From index 1, position 3 is past the end: ALL_TRACKS wraps to index 2, and
        // any other mode returns false. No current track (-1) gives position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // An empty list never wraps, since indexAt(0) would have nothing to return.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in playing order; the start wraps to the end under ALL_TRACKS.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track (-1) the position is -2. That lands on the first position, or on
        // the last under ALL_TRACKS.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    private boolean isShuffled() {
        // An order of another length is ignored, for example one left from before an expansion
        // changed the size. Tracks then play in list order until shuffle() runs again.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    private int positionOf(int index) {
        if (index < 0 || !isShuffled()) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // An index missing from the order gives -1, so advance moves to position 0.
        return -1;
    }

    private int indexAt(int position) {
        // The position must lie in 0..size-1. Callers clamp or wrap it first.
        return isShuffled() ? order[position] : position;
    }

    /**
     * Reads a playlist file from app-private storage, or writes one.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * The time the opened playlist was built or expanded, in epoch milliseconds.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        /**
         * A loader for {@link #open(Context, String)}.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader for {@link #save(Context, String)}.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the playlist file and its timestamp.
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if the file can't be read.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The file is read whole and decoded as UTF-8, matching what save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails here and leaves the state FAILED.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are rethrown as IOException, so callers catch one type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A state set elsewhere while reading, such as CANCELLED, is kept rather than
            // overwritten with DONE.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /**
         * Builds the playlist read by {@link #open(Context, String)}.
         * @throws IOException if the file's contents are not a playlist.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            // This needs a successful open() first, because json is only set there.
            try {
                Playlist result = new Playlist();
                result.timestamp = json.getLong("timestamp");
                // Optional fields read back as null when missing. save() puts null fields, which
                // org.json drops, so a null value comes back as null.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                // The enum fields, currentIndex, items and each trackType are required. A missing
                // key or an unknown enum name ends in IOException.
                result.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // currentIndex is restored without a range check.
                result.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject track = items.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("trackType")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // The order is optional. Without one it stays null until the next shuffle().
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    result.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.order[i] = order.getInt(i);
                    }
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist, keeping its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The timestamp is kept, not renewed, so a saved playlist still dates from its
                // build or expansion.
                out.put("timestamp", playlist.timestamp);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("expansionMode", playlist.expansionMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("trackType", item.trackType.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    items.put(track);
                }
                out.put("items", items);
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    out.put("order", order);
                }
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Unlike open(), a successful save always ends in DONE.
            state = LoadState.DONE;
        }
    }

    /**
     * Builds a playlist from a screen's track arrays; the managers' {@link #expand} also replaces
     * each remote M3U entry by the tracks it lists.
     */
    public static class PlaylistExpander {
        public String folder;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * A builder for a screen; the playlist's id is its folder.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        /**
         * An expander for the placeholder playlist with this id and title.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the arrays as they are, with no network access.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // The titles, descriptions and types arrays need at least as many entries as files,
            // and each type must name a TrackType constant.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, replacing each entry that needs expanding by the tracks it lists.
         * An entry that can't be fetched stays a single item. Blocks on the network.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            // Cancellation is checked between entries, so an M3U fetch already under way runs to
            // its end.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i]));
                if (item.trackType.needsExpansion()) {
                    try {
                        // continue leaves the M3U entry itself out, so only its tracks are added.
                        items.addAll(fetchM3u(item));
                        continue;
                    } catch (IOException e) {
                        // an entry that can't be fetched stays a single item
                    }
                }
                items.add(item);
            }
            // A cancelled expansion stays CANCELLED and keeps the entries added so far.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        private List<AudioItem> fetchM3u(AudioItem entry) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // This blocks until the whole list is read. The reader is closed even on failure.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(entry.url).openStream(), "UTF-8"));
            try {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:123,Some Title" gives the title "Some Title". With no
                        // comma, indexOf returns -1 and the whole line is kept.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line resolves against the M3U's own URL, and an absolute one
                        // is kept as it is. Without an #EXTINF title, the line itself becomes the
                        // title.
                        tracks.add(new AudioItem(new URL(new URL(entry.url), line).toString(),
                                title != null ? title : line, entry.description,
                                AudioItem.TrackType.REMOTE));
                        // An #EXTINF title applies only to the entry that follows it.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
            return tracks;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /**
         * @return the playlist, dated now.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // Without an explicit id the folder becomes the id, so a screen's rebuilt playlist
            // matches by folder.
            playlist.id = (id != null) ? id : folder;
            playlist.title = title;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // Each build is dated now, and save keeps this date.
            playlist.timestamp = System.currentTimeMillis();
            // A shuffled playlist gets its order here, once. Later size changes need another
            // shuffle().
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
