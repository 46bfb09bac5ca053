/*
 * Checks text that a user pastes or opens as a YouTube link and turns it into a `YoutubeLink`: a
 * kind ("video", "playlist" or "channel"), a checked id, and a rebuilt canonical URL. `checkedUri`
 * normalises the scheme and allows only HTTPS on a short list of YouTube hosts. `decodedPath` and
 * `query` decode the parts, and `parse` picks the kind from the host and path. `video`,
 * `playlist`, `singleSegment` and `channelSegment` check ids and path shape. Every failure is an
 * `IllegalArgumentException` built by `invalid`, carrying a message meant for the user.
 */
package com.dordevex.music;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class YoutubeLink {
    /**
     * One of "video", "playlist" or "channel".
     */
    public final String kind;
    /**
     * The bare id; for a handle-based channel it is "@" plus the handle.
     */
    public final String id;
    public final String url;

    private YoutubeLink(String kind, String id, String url) {
        this.kind = kind;
        this.id = id;
        this.url = url;
    }

    /**
     * The checks run in order, so a youtu.be host always means a video whatever the path. A
     * `/watch` URL returns its `v` video even when a `list` parameter is also present.
     */
    public static YoutubeLink parse(String value) {
        URI uri = checkedUri(value);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String path = decodedPath(uri);
        Map<String, String> query = query(uri);
        if ("youtu.be".equals(host)) return video(singleSegment(path));
        if ("/watch".equals(path)) return video(query.get("v"));
        // `"/shorts/abc"` minus 7 characters is `"/abc"`, and `singleSegment` removes the leading
        // slash.
        if (path.startsWith("/shorts/")) return video(singleSegment(path.substring(7)));
        // `"/live/abc"` minus 5 characters is `"/abc"`.
        if (path.startsWith("/live/")) return video(singleSegment(path.substring(5)));
        if ("/playlist".equals(path)) return playlist(query.get("list"));
        if (path.startsWith("/channel/")) {
            // `"/channel/UCx/videos"` minus 8 characters is `"/UCx/videos"`. `channelSegment`
            // drops the slash and the allowed tab, leaving `"UCx"`.
            String channel = channelSegment(path.substring(8));
            // A channel id is "UC" followed by 22 characters, 24 in total.
            if (!channel.matches("UC[A-Za-z0-9_-]{22}")) throw invalid("El identificador del canal no es válido.");
            return new YoutubeLink("channel", channel, "https://www.youtube.com/channel/" + channel);
        }
        if (path.startsWith("/@")) {
            // `"/@name/videos"` becomes `"@name"` through `channelSegment`, and `substring(1)`
            // removes the "@".
            String handle = channelSegment(path).substring(1);
            if (handle.isEmpty() || handle.length() > 100
                    || !handle.matches("[\\p{L}\\p{M}\\p{N}_.\\-·]+")) {
                throw invalid("El nombre del canal no es válido.");
            }
            try {
                // The multi-argument `URI` constructor percent-encodes non-ASCII handle
                // characters, and `toASCIIString` returns that encoded form.
                String recreatedUrl = new URI("https", "www.youtube.com", "/@" + handle, null).toASCIIString();
                return new YoutubeLink("channel", "@" + handle, recreatedUrl);
            } catch (URISyntaxException error) {
                throw invalid("El nombre del canal no es válido.");
            }
        }
        throw invalid("Abre o pega un enlace de un video, una lista o un canal de YouTube.");
    }

    /**
     * Accepts a playlist page or a video link that carries a `list` parameter, and always returns
     * the playlist. The video part is dropped.
     */
    public static YoutubeLink parsePlaylist(String value) {
        URI uri = checkedUri(value);
        String path = decodedPath(uri);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (!"/playlist".equals(path) && !"/watch".equals(path) && !path.startsWith("/shorts/")
                && !path.startsWith("/live/") && !"youtu.be".equals(host)) {
            throw invalid("Este enlace no contiene una lista de reproducción.");
        }
        // Here `parse` runs only as a check. Its result is ignored, but it throws if the video
        // part is malformed, so a watch link with a bad `v` is rejected even when `list` is valid.
        if ("youtu.be".equals(host) || !"/playlist".equals(path)) parse(value);
        return playlist(query(uri).get("list"));
    }

    /**
     * Video ids are exactly 11 characters from the URL-safe base64 alphabet. A null from a missing
     * query key also fails here.
     */
    private static YoutubeLink video(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) {
            throw invalid("El enlace no contiene un video válido de YouTube.");
        }
        return new YoutubeLink("video", id, "https://www.youtube.com/watch?v=" + id);
    }

    private static YoutubeLink playlist(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{10,100}")) {
            throw invalid("El enlace no contiene una lista válida de YouTube.");
        }
        return new YoutubeLink("playlist", id, "https://www.youtube.com/playlist?list=" + id);
    }

    private static URI checkedUri(String value) {
        if (value == null || value.trim().isEmpty()) throw invalid("Pega un enlace de YouTube.");
        String clean = value.trim();
        if (clean.length() > 4096) throw invalid("El enlace es demasiado largo.");
        if (clean.startsWith("//")) clean = "https:" + clean;
        else if (!clean.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) clean = "https://" + clean;
        try {
            URI uri = new URI(clean);
            String host = uri.getHost();
            // Rejects any scheme but HTTPS, links with no host, links with user info, and any port
            // other than the default or 443.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getRawUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) {
                throw invalid("Usa un enlace HTTPS oficial de YouTube.");
            }
            host = host.toLowerCase(Locale.ROOT);
            if (!"youtube.com".equals(host) && !"www.youtube.com".equals(host)
                    && !"m.youtube.com".equals(host) && !"music.youtube.com".equals(host)
                    && !"youtu.be".equals(host)) {
                throw invalid("Solo se pueden guardar enlaces oficiales de YouTube.");
            }
            return uri;
        } catch (URISyntaxException error) {
            throw invalid("El enlace no tiene un formato válido.");
        }
    }

    private static String decodedPath(URI uri) {
        String raw = uri.getRawPath();
        if (raw == null) return "";
        // Keep a literal '+' in the path instead of letting the decoder turn it into a space.
        return decode(raw.replace("+", "%2B"));
    }

    private static String singleSegment(String path) {
        // Removes at most one leading and one trailing slash. What is left must be non-empty and
        // free of further slashes, so `"/a/b"` is rejected.
        if (path.startsWith("/")) path = path.substring(1);
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.isEmpty() || path.indexOf('/') >= 0) {
            throw invalid("El enlace no apunta a un contenido válido.");
        }
        return path;
    }

    private static String channelSegment(String path) {
        if (path.startsWith("/")) path = path.substring(1);
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int split = path.indexOf('/');
        if (split < 0) return singleSegment(path);
        String tab = path.substring(split + 1);
        // Only one extra segment is allowed, and only if it names one of these channel tabs.
        // `"x/videos/more"` yields the tab `"videos/more"` and is rejected.
        if (!"videos".equals(tab) && !"shorts".equals(tab) && !"streams".equals(tab)
                && !"playlists".equals(tab) && !"community".equals(tab)
                && !"about".equals(tab) && !"featured".equals(tab)) {
            throw invalid("La sección del canal no es válida.");
        }
        return singleSegment(path.substring(0, split));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> result = new LinkedHashMap<>();
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) return result;
        for (String pair : query.split("&")) {
            String[] item = pair.split("=", 2);
            String key = decode(item[0]);
            String value = item.length > 1 ? decode(item[1]) : "";
            // A repeated `v` or `list` is refused so that the id taken is never ambiguous. For
            // other repeated keys the last value wins.
            if (result.containsKey(key) && ("v".equals(key) || "list".equals(key))) {
                throw invalid("El enlace contiene identificadores repetidos.");
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * `URLDecoder` turns `+` into a space and throws on broken `%` escapes. That exception becomes
     * the user-facing invalid-characters error.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception error) {
            throw invalid("El enlace contiene caracteres no válidos.");
        }
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }
}
