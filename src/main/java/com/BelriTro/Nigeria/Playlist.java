/*
 * Holds a playlist's shared details and its ordered tracks, and offers two ways to produce one.
 * PlaylistFile reads and writes a playlist as a versioned binary file in the app's private files.
 * PlaylistExpander builds a playlist from parallel arrays, resolving each track's URL against
 * baseUrl. Each helper keeps a volatile state that can be set to CANCELLED from another thread;
 * its per-track loop checks that state and returns early, leaving no playlist assigned. The
 * Playlist(PlaylistFile, Context) constructor copies a loaded file's playlist and shares its Track
 * objects, whose fields are final.
 */
package com.BelriTro.Nigeria;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of audio tracks, with the details shared by all its tracks.
 */
public class Playlist {
    String id;
    String name;
    String baseUrl;
    String imageUrl;
    String author;
    String category;
    /**
     * Order matters: save() writes the tracks in this order and load() adds them back in the same
     * order.
     */
    final List<Track> tracks = new ArrayList<>();

    /**
     * One track: its file or URL as listed, the URL it plays from, and how it is shown.
     */
    static class Track {
        final String file;
        final String url;
        final String title;
        final String description;
        final String type;

        Track(String file, String url, String title, String description, String type) {
            this.file = file;
            this.url = url;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that a loaded file holds.
     */
    Playlist(PlaylistFile file, Context context) {
        // Needs file.playlist to be set, as it is after a finished load() or when built with
        // PlaylistFile(Playlist). The tracks end up in a new list that holds the same Track
        // objects.
        this(file.playlist.id, file.playlist.name);
        baseUrl = file.playlist.baseUrl;
        imageUrl = file.playlist.imageUrl;
        author = file.playlist.author;
        category = file.playlist.category;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist saved in, or loaded from, a file in the app's files folder, with the time it was
     * saved.
     */
    static class PlaylistFile {
        enum State {
            STARTED, IN_PROGRESS, CANCELLED, FAILED, FINISHED
        }

        /**
         * Written first in every file. load() rejects any file whose first int differs, so a
         * change to the layout below needs a new value here.
         */
        private static final int FILE_VERSION = 1;

        /**
         * Volatile, so a CANCELLED set from another thread is seen by a load() that is already
         * running.
         */
        volatile State state;
        long timestamp;
        Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that can't be
         * read. Stops early, leaving the state CANCELLED, once cancelled.
         */
        void load(Context context, String name) throws IOException {
            // If cancelled before loading begins, load() returns without opening the file, and the
            // state stays CANCELLED instead of being overwritten with STARTED.
            if (isCancelled())
                return;
            state = State.STARTED;
            try (InputStream stream = context.openFileInput(name)) {
                DataInputStream in = new DataInputStream(stream);
                state = State.IN_PROGRESS;
                // File layout: an int version and a long save time; then id, name, baseUrl,
                // imageUrl, author and category; then an int track count and five strings per
                // track, in the Track constructor's order. The reads here must match save()'s
                // writes step for step.
                if (in.readInt() != FILE_VERSION)
                    throw new IOException("Not a playlist file: " + name);
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read becomes the id
                // and the second the name. The same holds for the five track fields below.
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.baseUrl = readString(in);
                loaded.imageUrl = readString(in);
                loaded.author = readString(in);
                loaded.category = readString(in);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // A cancel during reading returns with the state still CANCELLED and playlist
                    // unchanged. The try block closes the stream on the way out.
                    if (isCancelled())
                        return;
                    loaded.tracks.add(new Track(readString(in), readString(in), readString(in),
                            readString(in), readString(in)));
                }
                playlist = loaded;
                state = State.FINISHED;
            }
            catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Stamps the file with the current time.
         */
        void save(Context context, String name) throws IOException {
            state = State.STARTED;
            try (OutputStream stream = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                DataOutputStream out = new DataOutputStream(stream);
                state = State.IN_PROGRESS;
                // The stamp is taken before anything is written, so timestamp keeps the new time
                // even if a later write fails.
                timestamp = System.currentTimeMillis();
                out.writeInt(FILE_VERSION);
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.baseUrl);
                writeString(out, playlist.imageUrl);
                writeString(out, playlist.author);
                writeString(out, playlist.category);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.url);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
                out.flush();
                state = State.FINISHED;
            }
            catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Each string is stored as a presence flag followed, only when the flag is true, by its
         * modified UTF-8 form, so null reads back as null. writeUTF throws UTFDataFormatException,
         * an IOException, for a string longer than 65535 encoded bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types,
     * each track's URL built on baseUrl.
     */
    static class PlaylistExpander {
        enum State {
            STARTED, IN_PROGRESS, CANCELLED, FAILED, FINISHED
        }

        final String id;
        final String name;
        String baseUrl;
        String imageUrl;
        String author;
        String category;
        /**
         * Starts as STARTED rather than null, so toPlaylist() and isCancelled() work before
         * expand() runs. It is volatile so that a cancel() from another thread is seen inside
         * expand()'s loop.
         */
        volatile State state = State.STARTED;
        private Playlist expanded;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Fails when the arrays are missing or of different lengths.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Returning this lets a caller chain expand(...).toPlaylist(), which gives null after
            // any early return.
            if (isCancelled())
                return this;
            state = State.IN_PROGRESS;
            // Example: three files with two titles fail here. Empty arrays of equal length pass
            // and give a playlist with no tracks.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = State.FAILED;
                return this;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.baseUrl = baseUrl;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled())
                    return this;
                playlist.tracks.add(new Track(files[i], urlOf(files[i]), titles[i], descriptions[i], trackTypes[i]));
            }
            expanded = playlist;
            state = State.FINISHED;
            return this;
        }

        /**
         * A file that is already a URL is kept; others are joined to baseUrl.
         */
        private String urlOf(String file) {
            // Examples: with baseUrl "media/set", the file "x.mp3" becomes "media/set/x.mp3", and
            // so does the same file with baseUrl "media/set/". A file containing "://" is kept as
            // it is, and so is any file when baseUrl is null.
            if (baseUrl == null || file.contains("://"))
                return file;
            return baseUrl.endsWith("/") ? baseUrl + file : baseUrl + "/" + file;
        }

        /**
         * The expanded playlist, or null unless expand() finished.
         */
        Playlist toPlaylist() {
            // Only FINISHED returns the result, so a cancel that arrives after expand() has
            // finished also makes this return null.
            return state == State.FINISHED ? expanded : null;
        }
    }
}
