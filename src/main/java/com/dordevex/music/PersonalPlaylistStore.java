/*
 * Keeps each signed-in account's playlists of YouTube videos as one JSON document in a per-account
 * SharedPreferences file. Every public operation is synchronized and follows the same path: read
 * parses and checks the whole document into fresh Playlist objects, the operation builds
 * replacement immutable objects, and write serializes the full list back with a synchronous
 * commit. Limits on playlist count, videos per playlist and document size are checked both when
 * building and when reading, so a stored document that breaks them makes read fail instead of
 * being trimmed. New and imported playlists are placed at the front of the list.
 */
package com.dordevex.music;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PersonalPlaylistStore {
    /**
     * Caps playlists per account: create and importVideos refuse to go past it, and read rejects a
     * stored document holding more.
     */
    public static final int MAX_PLAYLISTS = 100;
    /**
     * Caps videos per playlist: importVideos splits into chunks of this size, addVideo refuses to
     * go past it, and read rejects a longer stored list.
     */
    public static final int MAX_VIDEOS = 500;
    /**
     * Key under which the whole JSON document is stored in the account's preferences file.
     */
    private static final String RECORD = "playlists";
    /**
     * 8 MiB limit that read and write compare against both the character count and the UTF-8 byte
     * length of the serialized document.
     */
    private static final int MAX_DOCUMENT_BYTES = 8 * 1024 * 1024;

    private PersonalPlaylistStore() {}

    /**
     * Immutable entry whose id and url come from a parsed YoutubeLink; title and artist go through
     * display, so control and bidirectional-override characters become spaces, empty values fall
     * back to fixed labels, and lengths are cut to 200 and 160 characters.
     */
    public static final class Video {
        public final String videoId;
        public final String url;
        public final String title;
        public final String artist;

        private Video(YoutubeLink link, String title, String artist) {
            this.videoId = link.id;
            this.url = link.url;
            this.title = display(title, "Video de YouTube", 200);
            this.artist = display(artist, "YouTube", 160);
        }
    }

    /**
     * Immutable snapshot: a change is made by building a new Playlist with a new updatedAt and
     * replacing it in the list before write.
     */
    public static final class Playlist {
        public final String id;
        public final String name;
        public final long createdAt;
        public final long updatedAt;
        public final List<Video> videos;

        private Playlist(String id, String name, long createdAt, long updatedAt, List<Video> videos) {
            this.id = id;
            this.name = name;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            // The copy matters because importVideos passes subList views of one shared list, and
            // addVideo and removeVideo pass working lists.
            this.videos = Collections.unmodifiableList(new ArrayList<>(videos));
        }
    }

    /**
     * Each call rereads and re-parses the stored document, so the result is a snapshot that later
     * changes do not touch.
     */
    public static synchronized List<Playlist> list(Context context, String accountId) {
        return Collections.unmodifiableList(read(context, accountId));
    }

    /**
     * Throws for a malformed id before reading anything; returns null when no playlist has the id.
     */
    public static synchronized Playlist get(Context context, String accountId, String playlistId) {
        validatePlaylistId(playlistId);
        for (Playlist playlist : read(context, accountId)) {
            if (playlist.id.equals(playlistId)) return playlist;
        }
        return null;
    }

    /**
     * Throws when the account already has MAX_PLAYLISTS; the name goes through cleanName, so a
     * blank or over-80 name throws before anything is written.
     */
    public static synchronized Playlist create(Context context, String accountId, String name) {
        ArrayList<Playlist> lists = read(context, accountId);
        if (lists.size() >= MAX_PLAYLISTS) throw problem("Puedes tener hasta " + MAX_PLAYLISTS + " playlists. Elimina una para crear otra.");
        long now = System.currentTimeMillis();
        // UUID strings are lowercase hex in 8-4-4-4-12 groups, so the id passes validatePlaylistId
        // on later reads.
        Playlist playlist = new Playlist(UUID.randomUUID().toString(), cleanName(name), now, now, Collections.<Video>emptyList());
        lists.add(0, playlist);
        write(context, accountId, lists);
        return playlist;
    }

    /**
     * Turns a JSON array of url/title/artist objects into one or more new playlists; any bad item
     * throws before write, so either all of them are stored or none.
     */
    public static synchronized List<Playlist> importVideos(Context context, String accountId, String baseName, JSONArray rawVideos) {
        String base = cleanName(baseName);
        if (rawVideos == null || rawVideos.length() == 0) throw problem("No hay videos para importar.");
        // Early bound before parsing: more raw items than all playlists could hold (100 × 500 =
        // 50,000) are rejected.
        if (rawVideos.length() > MAX_PLAYLISTS * MAX_VIDEOS) throw problem("La importación supera el espacio disponible para playlists.");
        ArrayList<Playlist> existing = read(context, accountId);
        ArrayList<Video> videos = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        try {
            for (int index = 0; index < rawVideos.length(); index++) {
                JSONObject item = rawVideos.getJSONObject(index);
                YoutubeLink link = YoutubeLink.parse(item.getString("url"));
                if (!"video".equals(link.kind)) throw problem("La importación contiene un enlace que no es un video.");
                // A repeated video id is skipped quietly; the first occurrence and its title are
                // kept.
                if (!ids.add(link.id)) continue;
                videos.add(new Video(link, item.optString("title", ""), item.optString("artist", "YouTube")));
            }
        } catch (JSONException error) {
            throw problem("La importación contiene datos de video no válidos.");
        }
        // Ceiling division: e.g. 1,201 unique videos give (1201 + 499) / 500 = 3 chunks holding
        // 500, 500 and 201.
        int chunks = (videos.size() + MAX_VIDEOS - 1) / MAX_VIDEOS;
        if (chunks == 0) throw problem("No hay videos para importar.");
        // Every new chunk must fit: e.g. 98 existing playlists plus 3 chunks exceed 100, so
        // nothing is imported.
        if (existing.size() + chunks > MAX_PLAYLISTS) {
            throw problem("No hay espacio para importar todas las canciones. Elimina alguna playlist y vuelve a intentarlo.");
        }
        ArrayList<Playlist> created = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int chunk = 0; chunk < chunks; chunk++) {
            // With several chunks each name gets " · n", and the base is cut so the name stays
            // within 80 characters; e.g. " · 2" is 4 characters, so the base is cut to 76.
            String suffix = chunks > 1 ? " · " + (chunk + 1) : "";
            int allowed = 80 - suffix.length();
            String name = base.substring(0, Math.min(base.length(), allowed)) + suffix;
            int start = chunk * MAX_VIDEOS;
            int end = Math.min(videos.size(), start + MAX_VIDEOS);
            created.add(new Playlist(UUID.randomUUID().toString(), name, now, now, videos.subList(start, end)));
        }
        // Imported playlists go first, in chunk order, ahead of the existing ones.
        existing.addAll(0, created);
        write(context, accountId, existing);
        return Collections.unmodifiableList(created);
    }

    /**
     * Throws if the id is malformed or not found; keeps the videos and createdAt and sets
     * updatedAt to now.
     */
    public static synchronized Playlist rename(Context context, String accountId, String playlistId, String name) {
        ArrayList<Playlist> lists = read(context, accountId);
        int index = requiredIndex(lists, playlistId);
        Playlist old = lists.get(index);
        Playlist updated = new Playlist(old.id, cleanName(name), old.createdAt, System.currentTimeMillis(), old.videos);
        lists.set(index, updated);
        write(context, accountId, lists);
        return updated;
    }

    /**
     * Returns false without writing when no playlist matches; a malformed id throws.
     */
    public static synchronized boolean delete(Context context, String accountId, String playlistId) {
        validatePlaylistId(playlistId);
        ArrayList<Playlist> lists = read(context, accountId);
        for (int index = 0; index < lists.size(); index++) {
            if (!lists.get(index).id.equals(playlistId)) continue;
            lists.remove(index);
            write(context, accountId, lists);
            return true;
        }
        return false;
    }

    /**
     * Returns false without writing when the video is already present; that check comes before the
     * size limit, so re-adding a video to a full playlist reports a duplicate instead of throwing.
     */
    public static synchronized boolean addVideo(Context context, String accountId, String playlistId, YoutubeLink link, String title, String artist) {
        if (link == null || !"video".equals(link.kind)) throw problem("Solo puedes agregar videos o canciones a una playlist.");
        // Re-parses the url so the duplicate check and the stored entry both use the id and url
        // produced by parse rather than those on the caller's object.
        YoutubeLink canonical = YoutubeLink.parse(link.url);
        ArrayList<Playlist> lists = read(context, accountId);
        int index = requiredIndex(lists, playlistId);
        Playlist old = lists.get(index);
        for (Video video : old.videos) {
            if (video.videoId.equals(canonical.id)) return false;
        }
        if (old.videos.size() >= MAX_VIDEOS) throw problem("Esta playlist tiene " + MAX_VIDEOS + " canciones. Puedes crear otra para seguir guardando.");
        ArrayList<Video> videos = new ArrayList<>(old.videos);
        videos.add(new Video(canonical, title, artist));
        lists.set(index, new Playlist(old.id, old.name, old.createdAt, System.currentTimeMillis(), videos));
        write(context, accountId, lists);
        return true;
    }

    /**
     * videoId must be exactly 11 letters, digits, '_' or '-'; returns false when the video is not
     * in the playlist and throws when the playlist is missing.
     */
    public static synchronized boolean removeVideo(Context context, String accountId, String playlistId, String videoId) {
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) throw problem("El video no es válido.");
        ArrayList<Playlist> lists = read(context, accountId);
        int listIndex = requiredIndex(lists, playlistId);
        Playlist old = lists.get(listIndex);
        ArrayList<Video> videos = new ArrayList<>(old.videos);
        for (int videoIndex = 0; videoIndex < videos.size(); videoIndex++) {
            if (!videos.get(videoIndex).videoId.equals(videoId)) continue;
            videos.remove(videoIndex);
            lists.set(listIndex, new Playlist(old.id, old.name, old.createdAt, System.currentTimeMillis(), videos));
            write(context, accountId, lists);
            return true;
        }
        return false;
    }

    /**
     * Returns an empty list when nothing has been stored yet; any failure is wrapped in one
     * IllegalStateException and the stored string is left as it was.
     */
    private static ArrayList<Playlist> read(Context context, String accountId) {
        SharedPreferences preferences = preferences(context, accountId);
        String serialized = preferences.getString(RECORD, null);
        ArrayList<Playlist> playlists = new ArrayList<>();
        if (serialized == null) return playlists;
        try {
            // The character check short-circuits for very long strings; the byte check catches
            // text whose multibyte characters push it past the limit.
            if (serialized.length() > MAX_DOCUMENT_BYTES || serialized.getBytes(StandardCharsets.UTF_8).length > MAX_DOCUMENT_BYTES) {
                throw new IllegalArgumentException();
            }
            JSONObject document = new JSONObject(serialized);
            // Only version 1 is accepted, and the accountId inside the document must equal the one
            // requested, so a document read for another account is rejected.
            if (document.getInt("version") != 1 || !accountId.equals(document.getString("accountId"))) throw new IllegalArgumentException();
            JSONArray lists = document.getJSONArray("lists");
            if (lists.length() > MAX_PLAYLISTS) throw new IllegalArgumentException();
            Set<String> playlistIds = new HashSet<>();
            for (int listIndex = 0; listIndex < lists.length(); listIndex++) {
                JSONObject list = lists.getJSONObject(listIndex);
                String id = list.getString("id");
                validatePlaylistId(id);
                if (!playlistIds.add(id)) throw new IllegalArgumentException();
                JSONArray rawVideos = list.getJSONArray("videos");
                if (rawVideos.length() > MAX_VIDEOS) throw new IllegalArgumentException();
                ArrayList<Video> videos = new ArrayList<>();
                Set<String> videoIds = new HashSet<>();
                for (int videoIndex = 0; videoIndex < rawVideos.length(); videoIndex++) {
                    JSONObject raw = rawVideos.getJSONObject(videoIndex);
                    YoutubeLink link = YoutubeLink.parse(raw.getString("url"));
                    if (!"video".equals(link.kind) || !videoIds.add(link.id)) throw new IllegalArgumentException();
                    videos.add(new Video(link, raw.getString("title"), raw.getString("artist")));
                }
                // Stored names go through cleanName again, so a blank or over-80 stored name makes
                // the whole read fail.
                playlists.add(new Playlist(id, cleanName(list.getString("name")), list.getLong("createdAt"), list.getLong("updatedAt"), videos));
            }
            return playlists;
        } catch (Exception error) {
            throw new IllegalStateException("No se pudieron leer tus playlists. Los datos guardados se conservaron.", error);
        }
    }

    /**
     * Rebuilds the whole document each time, in list order, with version 1 and the accountId; the
     * size is checked before saving, so an oversized state is never stored.
     */
    private static void write(Context context, String accountId, List<Playlist> playlists) {
        SharedPreferences preferences = preferences(context, accountId);
        try {
            JSONArray lists = new JSONArray();
            for (Playlist playlist : playlists) {
                JSONArray videos = new JSONArray();
                for (Video video : playlist.videos) {
                    videos.put(new JSONObject().put("url", video.url).put("title", video.title).put("artist", video.artist));
                }
                lists.put(new JSONObject().put("id", playlist.id).put("name", playlist.name).put("createdAt", playlist.createdAt)
                    .put("updatedAt", playlist.updatedAt).put("videos", videos));
            }
            String webRecord = new JSONObject().put("version", 1).put("accountId", accountId).put("lists", lists).toString();
            if (webRecord.length() > MAX_DOCUMENT_BYTES || webRecord.getBytes(StandardCharsets.UTF_8).length > MAX_DOCUMENT_BYTES) {
                throw new IllegalStateException("Tus playlists alcanzaron el espacio disponible. Quita canciones o listas que ya no uses.");
            }
            // commit is synchronous and returns false when the write did not happen, which is
            // turned into an exception for the caller.
            if (!preferences.edit().putString(RECORD, webRecord).commit()) {
                throw new IllegalStateException("No se pudo guardar la playlist. Comprueba el espacio disponible.");
            }
        } catch (JSONException error) {
            throw new IllegalStateException("No se pudo guardar la playlist.", error);
        }
    }

    // Un archivo de preferencias por cuenta, nombrado con el SHA-256 de su identificador.
    private static SharedPreferences preferences(Context context, String accountId) {
        // Besides the format check (1 to 128 letters, digits, '_' or '-'), the id must match the
        // account currently shown with an active session, so every read and write fails after an
        // account switch.
        if (accountId == null || !accountId.matches("[A-Za-z0-9_-]{1,128}")) throw problem("Inicia sesión para ver tus playlists.");
        MembershipApi api = MembershipApi.get(context);
        MembershipApi.Account account = api.displayAccount();
        if (!api.hasSession() || account == null || !accountId.equals(account.id)) {
            throw problem("La cuenta cambió. Vuelve a abrir tus playlists.");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(accountId.getBytes(StandardCharsets.UTF_8));
            StringBuilder partition = new StringBuilder();
            // Builds 64 lowercase hex characters; masking with 0xff stops negative bytes from
            // sign-extending into longer strings.
            for (byte value : hash) partition.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return context.getApplicationContext().getSharedPreferences("dordevex_playlists_v1_" + partition, Context.MODE_PRIVATE);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("No se pudo abrir el almacenamiento privado.", error);
        }
    }

    /**
     * Validates the id format, then returns its position; an absent id throws the "no longer
     * exists" message.
     */
    private static int requiredIndex(List<Playlist> lists, String playlistId) {
        validatePlaylistId(playlistId);
        for (int index = 0; index < lists.size(); index++) if (lists.get(index).id.equals(playlistId)) return index;
        throw problem("Esta playlist ya no existe.");
    }

    private static void validatePlaylistId(String playlistId) {
        // Only lowercase hex in 8-4-4-4-12 groups passes; uppercase ids are rejected.
        if (playlistId == null || !playlistId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            throw problem("La playlist no es válida.");
        }
    }

    private static String cleanName(String value) {
        // Control and bidirectional embedding, override and isolate characters become spaces
        // before trimming; the 80-character limit is checked after trimming, and unlike display
        // nothing is truncated.
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]", " ").trim();
        if (clean.isEmpty()) throw problem("Escribe un nombre para tu playlist.");
        if (clean.length() > 80) throw problem("El nombre puede tener hasta 80 caracteres.");
        return clean;
    }

    private static String display(String value, String fallback, int maximum) {
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]", " ").trim();
        // Truncates to maximum characters instead of throwing; e.g. a 250-character title is
        // stored as its first 200.
        return clean.isEmpty() ? fallback : clean.substring(0, Math.min(maximum, clean.length()));
    }

    /**
     * Returned rather than thrown so callers write "throw problem(...)"; the message is
     * user-facing and PlaylistPicker shows it as is.
     */
    private static IllegalArgumentException problem(String message) {
        return new IllegalArgumentException(message);
    }

}
