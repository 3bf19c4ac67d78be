package com.mivorio.dev679314.app844633;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a repeat mode and a play order. The items keep
 * the order of the list as it is shown; shuffling changes only the order in which they are played.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlayOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * When remote playlist entries are expanded: AUTOMATIC lets the screen have them expanded as
     * soon as it has no fresh saved copy.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the list moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * One random source is shared by all lists. It is created lazily in prepare(), which is
     * synchronized so that two threads cannot both create it.
     */
    private static Random random;

    public String id;
    public String title;
    /** Asset folder of the bundled tracks, or null. */
    public String folder;
    public String creator;
    public String image;
    public String annotation;
    public String info;
    public String album;
    public String genre;
    public String cacheKey;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * The index is either -1, meaning there is no current track, or a valid index, because
     * setCurrentIndex accepts nothing else.
     */
    private int currentIndex = -1;
    /** Item indices in shuffled play order; null until the list is first shuffled. */
    private int[] order;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // The list is copied and made unmodifiable, so the caller's list can change without
        // affecting it. The size never changes, and the play order relies on that to cover every
        // item.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /**
     * Makes the shared random source ready before lists are shuffled or their orders compared.
     */
    static synchronized void prepare() {
        if (random == null)
            random = new Random();
    }

    /**
     * True when an entry of the track type array is a remote playlist, which only a
     * PlaylistManager can expand.
     */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        // The loop stops at the end of the shorter array. The type must equal the enum name
        // exactly, case included.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.TrackType.PLAYLIST.name().equals(types[i]))
                return true;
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
     * Null for an index outside the list.
     */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = get(index);
        return item != null ? item.url : null;
    }

    /**
     * The index of this very item object, -1 when the list does not hold it.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // This compares identity, not equals(), so equal items at different places are told
            // apart.
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    /**
     * The index of the first item with this address, -1 when there is none.
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); ++i) {
            // A null address matches nothing, not even an item whose address is null.
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current track as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        // Index -1 never counts as current, even when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    /**
     * Same list: the same playlist id, whether or not it is the same object or the same version.
     */
    public boolean isSameList(Playlist other) {
        // Lists without an id are never the same list, not even two of them.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Draws a new play order; the current track keeps its place in the list.
     */
    public void shuffle() {
        prepare();
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i)
            indices.add(i);
        Collections.shuffle(indices, random);
        int[] newOrder = new int[indices.size()];
        for (int i = 0; i < newOrder.length; ++i)
            newOrder[i] = indices.get(i);
        // The current index is left unchanged; only its position in the play order moves. With
        // order {2,0,1} and track 0 current, its position is 1 and the next track is 1.
        order = newOrder;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two lists that were never shuffled have the same order, since Arrays.equals treats two
        // null arrays as equal. This compares only the stored orders, even when playOrder is
        // SEQUENTIAL.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK.
     * Past the last track the list starts over under ALL_TRACKS; otherwise the current track is
     * kept and false is returned. With no current track the first one in play order is taken.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // ONE_TRACK repeats only when a track ended; a manual next still moves on. The current
        // index stays as it is.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // Example in sequential order with 3 tracks and track 2 current: the position becomes 3.
        // Under ALL_TRACKS it wraps to 0; otherwise false is returned and track 2 stays current.
        int position = currentIndex < 0 ? 0 : positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track it wraps only under
     * ALL_TRACKS, and otherwise returns false. With no current track the first one is taken.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        // With no current track the position is 0, so the first track is taken and nothing wraps.
        int position = currentIndex < 0 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // The position wraps to the last position in play order.
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private boolean shuffled() {
        if (playOrder != PlayOrder.SHUFFLE)
            return false;
        // The order is drawn lazily the first time it is needed in SHUFFLE mode. It is drawn again
        // whenever its length does not match the list.
        if (order == null || order.length != items.size())
            shuffle();
        return true;
    }

    private int positionOf(int index) {
        // shuffled() may draw a new order as a side effect. In SHUFFLE mode the order is a
        // permutation of all indices, so a valid index is always found.
        if (!shuffled())
            return index;
        for (int i = 0; i < order.length; ++i) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    private int trackAt(int position) {
        // position must lie between 0 and size() - 1.
        return shuffled() ? order[position] : position;
    }

    /**
     * Builds playlists: the screen builds one from its resource arrays, and a PlaylistManager
     * expands the remote playlist entries of those arrays into the tracks they list.
     */
    public static class PlaylistExpander {
        private enum State {
            IDLE,
            PREPARING,
            EXPANDING,
            DONE,
            CANCELLED
        }

        /** Id of the playlist; its folder part is the asset folder of the bundled tracks. */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String title;
        public String creator;
        public String image;
        public String annotation;
        public String info;
        public String album;
        public String genre;
        public String cacheKey;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The field is volatile so that the loop in expand sees a cancel made from another thread.
         */
        private volatile State state = State.IDLE;

        /**
         * A builder for the screen that owns the list.
         */
        public PlaylistExpander(Context owner) {
            // With this constructor path stays null, and build() then gives a list with a null id
            // and no folder.
            ownerClass = owner.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String title) {
            this.path = playlistId;
            this.title = title;
        }

        /**
         * cancel() and setState() share a lock so that once the state is CANCELLED nothing
         * overwrites it.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        private synchronized void setState(State newState) {
            if (state != State.CANCELLED)
                state = newState;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPreparing() {
            return state == State.PREPARING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        /**
         * Takes the tracks as the resource arrays give them, remote playlist entries included.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            setState(State.PREPARING);
            // The files array sets the count. Shorter title or description arrays give null, but
            // types needs an entry for every file, and valueOf throws IllegalArgumentException for
            // a name TrackType does not have.
            for (int i = 0; i < files.length; ++i)
                items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), AudioItem.TrackType.valueOf(types[i])));
            setState(State.DONE);
            return this;
        }

        /**
         * Takes the tracks of the arrays, each remote playlist entry replaced by the tracks its
         * M3U file lists. This fetches over the network, so it runs on a worker thread. An entry
         * that can't be fetched is left out and the rest of the list stays; a cancel stops before
         * the next entry.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(State.PREPARING);
            // The cancel flag is checked only between entries, so an entry that is being fetched
            // finishes first.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), type));
                    continue;
                }
                // EXPANDING stays set from the first remote entry until DONE.
                setState(State.EXPANDING);
                try {
                    // The fetched tracks take the entry's description; the entry's title is not
                    // used.
                    items.addAll(fetchTracks(files[i], at(descriptions, i)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After a cancel the state stays CANCELLED and the tracks collected so far are kept;
            // build() still works.
            setState(State.DONE);
            return this;
        }

        public Playlist build() {
            // The Playlist constructor copies the items, so later changes to this builder do not
            // reach the built list.
            Playlist playlist = new Playlist(path, items);
            // The folder is the part of the path before the last slash. "a/b/list" gives "a/b";
            // "list" and "/list" give no folder.
            int slash = path != null ? path.lastIndexOf('/') : -1;
            playlist.folder = slash > 0 ? path.substring(0, slash) : null;
            playlist.title = title;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.album = album;
            playlist.genre = genre;
            playlist.cacheKey = cacheKey;
            playlist.repeatMode = repeatMode;
            playlist.playOrder = playOrder;
            return playlist;
        }

        private static String at(String[] values, int index) {
            // Past the end of the array the value is null.
            return index < values.length ? values[index] : null;
        }

        /**
         * Reads an M3U playlist: each line that is not blank or a comment is a track address,
         * relative to the playlist's own, and an "#EXTINF:seconds,title" line names the track
         * after it.
         */
        private static List<AudioItem> fetchTracks(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                String name = null;
                // Lines end in LF or in CRLF.
                for (String line : readText(connection.getInputStream()).split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma, so "#EXTINF:215,Artist -
                        // Title" gives "Artist - Title".
                        name = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // The line is resolved against the playlist's own address, so a relative
                        // line points beside the playlist and an absolute one is kept as it is.
                        String trackUrl = new URL(new URL(url), line).toString();
                        if (name == null || name.length() == 0)
                            name = Uri.parse(trackUrl).getLastPathSegment();
                        // Every track becomes a FILE, so a playlist listed inside a playlist is
                        // not expanded.
                        tracks.add(new AudioItem(name, trackUrl, description, AudioItem.TrackType.FILE));
                        // The title is cleared so that an #EXTINF line names only the track that
                        // follows it.
                        name = null;
                    }
                }
                return tracks;
            } finally {
                connection.disconnect();
            }
        }
    }

    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The stream is closed in the finally block even when reading fails. The text is
            // always decoded as UTF-8.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Saves a playlist as JSON to an app-private file and loads it back, with the time it was
     * saved. The state is read by the PlaylistManagers, and set to CANCELLED by them from another
     * thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * The state is volatile so that a cancel from another thread is seen at once.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in milliseconds. */
        public long cacheTime;
        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Once the state is CANCELLED, finish() leaves it as it is.
         */
        private synchronized void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED)
                state = result;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * True when the file was read but holds no playlist.
         */
        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // The state is set directly, not through finish(), so starting a load clears an
            // earlier CANCELLED.
            state = LoaderState.LOADING;
            try {
                FileInputStream in = context.openFileInput(filename);
                loaded = new JSONObject(readText(in));
                // A file with no "saved" time throws JSONException, which marks the load FAILED
                // without throwing.
                cacheTime = loaded.getLong("saved");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                // Cleared so that createPlaylist returns null after a file that is not a saved
                // playlist.
                loaded = null;
                finish(LoaderState.FAILED);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                // A missing file is an IOException too: it is marked FAILED and rethrown.
                throw e;
            }
        }

        /**
         * @return The playlist read by load, or null when none was read
         */
        public Playlist createPlaylist(Context context) {
            if (loaded == null)
                return null;
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = loaded.optJSONArray("items");
            // A file without items gives an empty playlist.
            for (int i = 0; tracks != null && i < tracks.length(); ++i) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("url", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // Repeat mode, play order and current track are not saved, so a loaded list starts
            // with OFF, SEQUENTIAL and no current track.
            Playlist p = new Playlist(loaded.optString("id", null), items);
            p.title = loaded.optString("title", null);
            // The saved folder is used as it is, not derived again from the id.
            p.folder = loaded.optString("folder", null);
            p.creator = loaded.optString("creator", null);
            p.image = loaded.optString("image", null);
            p.annotation = loaded.optString("annotation", null);
            p.info = loaded.optString("info", null);
            p.album = loaded.optString("album", null);
            p.genre = loaded.optString("genre", null);
            p.cacheKey = loaded.optString("cacheKey", null);
            return p;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the constructor that takes a playlist.
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // JSONObject.put with a null value leaves the key out, and optString(key, null)
                // then reads it back as null.
                JSONObject json = new JSONObject().put("saved", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("creator", playlist.creator).put("image", playlist.image)
                        .put("annotation", playlist.annotation).put("info", playlist.info)
                        .put("album", playlist.album).put("genre", playlist.genre)
                        .put("cacheKey", playlist.cacheKey).put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // A JSON error is wrapped so that callers need to handle only IOException.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }
    }
}
