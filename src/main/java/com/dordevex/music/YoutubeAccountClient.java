/*
 * Reads the signed-in user's YouTube data through the YouTube Data API v3, using an OAuth bearer
 * token with the read-only scope. `playlists` returns one page of the user's own playlists as a
 * `Page` of `Playlist` values, and `videos` walks every page of one playlist to gather its videos
 * as JSON objects. Both go through `get`, which checks the token, sends an HTTPS GET with fixed
 * timeouts and caps the size of the response before parsing it as JSON. No state is kept between
 * calls.
 */
package com.dordevex.music;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YoutubeAccountClient {
    public static final String SCOPE = "https://www.googleapis.com/auth/youtube.readonly";

    private YoutubeAccountClient() {
    }

    /**
     * Fetches up to 50 playlists per call. Pass null or "" for the first page, then pass the
     * returned `Page.next` until it comes back empty.
     */
    public static Page playlists(String token, String pageToken) throws Exception {
        String path = "playlists?part=snippet%2CcontentDetails&mine=true&maxResults=50" + page(pageToken);
        return new Page(get(token, path));
    }

    /**
     * Loops over `playlistItems` pages, 50 items at a time, until Google sends no `nextPageToken`.
     * It builds a list of `{url, title, artist}` objects in the order the API returns them.
     */
    public static JSONArray videos(String token, String playlistId) throws Exception {
        if (playlistId == null || !playlistId.matches("[A-Za-z0-9_-]{2,120}")) {
            throw new IllegalArgumentException("La playlist no es válida.");
        }
        JSONArray videos = new JSONArray();
        Set<String> ids = new HashSet<>();
        // Records every page token already requested, so a token that repeats ends the loop with
        // an error instead of looping forever.
        Set<String> pages = new HashSet<>();
        // An empty token makes `page` add nothing, so the first request has no pageToken
        // parameter.
        String pageToken = "";
        do {
            // Checked before each request so that cancelling the worker thread stops the walk
            // between pages. `isInterrupted` leaves the flag set.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            String path = "playlistItems?part=snippet%2CcontentDetails&maxResults=50&playlistId="
                    + encode(playlistId) + page(pageToken);
            JSONObject data = get(token, path);
            JSONArray items = data.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject snippet = item.optJSONObject("snippet");
                    JSONObject details = item.optJSONObject("contentDetails");
                    // Items without a snippet or contentDetails carry no usable id or title and
                    // are skipped.
                    if (snippet == null || details == null) continue;
                    String id = details.optString("videoId", "");
                    String title = snippet.optString("title", "Video de YouTube");
                    // Only 11-character ids are kept, and the placeholder titles of deleted or
                    // private entries are left out. `ids.add` comes last, so it records only
                    // accepted ids and returns false for a repeat, which keeps each video once.
                    if (id.matches("[A-Za-z0-9_-]{11}")
                            && !title.equals("Deleted video") && !title.equals("Private video")
                            && ids.add(id)) {
                        // The check runs before `put`, so the list never goes past 50000 entries.
                        // Throwing drops everything collected so far instead of returning part of
                        // the playlist.
                        if (videos.length() >= 50000) {
                            throw new IllegalArgumentException("La playlist supera el espacio disponible. No se guardaron canciones parcialmente.");
                        }
                        videos.put(new JSONObject()
                                .put("url", "https://www.youtube.com/watch?v=" + id)
                                .put("title", title)
                                .put("artist", snippet.optString("videoOwnerChannelTitle", "YouTube")));
                    }
                }
            }
            pageToken = data.optString("nextPageToken", "");
            // An empty token ends the loop. A non-empty token that `pages` already holds means the
            // API went back to an earlier page.
            if (!pageToken.isEmpty() && !pages.add(pageToken)) {
                throw new IllegalStateException("Google repitió una página. Vuelve a intentarlo.");
            }
        } while (!pageToken.isEmpty());
        return videos;
    }

    private static String page(String token) throws Exception {
        // A token such as `"CDIQAA"` becomes `"&pageToken=CDIQAA"`, and null or empty gives `""`,
        // so it can be appended to any path that already has a query.
        return token == null || token.isEmpty() ? "" : "&pageToken=" + encode(token);
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static JSONObject get(String token, String path) throws Exception {
        // The token goes straight into the Authorization header. An empty, very long or
        // CR/LF-containing token is rejected before any connection is opened, and the message asks
        // the user to reconnect.
        if (token == null || token.isEmpty() || token.length() > 8192 || token.contains("\r") || token.contains("\n")) {
            throw new IllegalArgumentException("Conecta tu cuenta de Google de nuevo.");
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://www.googleapis.com/youtube/v3/" + path).openConnection();
        try {
            // With redirects off, a 3xx response is not followed and falls into the non-2xx error
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            // Asking for an uncompressed body means the byte limit below counts the real JSON
            // size.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // 401 means the token expired and 403 means access was refused; each gets its own
            // message before the generic non-2xx error.
            int code = connection.getResponseCode();
            if (code == 401) {
                throw new IllegalStateException("La conexión con Google venció. Pulsa «Conectar con Google» para renovarla.");
            }
            if (code == 403) {
                throw new IllegalStateException("Google no permitió consultar tus playlists. Revisa el permiso de YouTube y la configuración de Google Cloud de la app.");
            }
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("No se pudieron consultar tus playlists de YouTube. Vuelve a intentarlo.");
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // Checked before writing, so the buffer never goes past 4 MiB (4 × 1024 × 1024
                    // bytes).
                    if (body.size() + read > 4194304) {
                        throw new IllegalStateException("La respuesta de Google es demasiado grande.");
                    }
                    body.write(buffer, 0, read);
                }
                return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on both success and every thrown error, so the connection is released either
            // way.
            connection.disconnect();
        }
    }

    public static final class Playlist {
        public final String id;
        public final String title;
        public final int count;

        /**
         * A missing `id` or `snippet` makes `getString`/`getJSONObject` throw, as does an id
         * failing the pattern. Any of these fails the whole page. A missing item count becomes 0.
         */
        Playlist(JSONObject item) throws Exception {
            id = item.getString("id");
            if (!id.matches("[A-Za-z0-9_-]{2,120}")) {
                throw new IllegalArgumentException("La playlist no es válida.");
            }
            title = item.getJSONObject("snippet").optString("title", "Playlist de YouTube");
            JSONObject details = item.optJSONObject("contentDetails");
            count = details == null ? 0 : details.optInt("itemCount", 0);
        }
    }

    public static final class Page {
        public final List<Playlist> playlists = new ArrayList<>();
        public final String next;

        /**
         * `next` is "" on the last page. Items are converted in API order, and a null `items`
         * array gives an empty list.
         */
        Page(JSONObject data) throws Exception {
            next = data.optString("nextPageToken", "");
            JSONArray items = data.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) playlists.add(new Playlist(items.getJSONObject(i)));
            }
        }
    }
}
