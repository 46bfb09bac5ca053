/*
 * Checks and normalizes resolved stream data before playback. create accepts only HTTPS
 * /videoplayback URLs on googlevideo.com or its subdomains, needs YoutubeLink.parse to report kind
 * "video" and stores its url in place of the given link, falls back to a default user agent and
 * cleans the display text. Every failure, including exceptions from parsing, becomes one
 * IllegalArgumentException with a user-facing message.
 */
package com.dordevex.music;

import java.net.URI;
import java.util.Locale;

final class AudioStreamSource {
    static final String DEFAULT_USER_AGENT = "DORDEVEX-MUSIC (Android)";
    final String streamUrl;
    final String title;
    final String artist;
    final String canonicalYoutubeUrl;
    final String userAgent;
    final String videoUrl;

    private AudioStreamSource(String streamUrl, String title, String artist, String canonicalYoutubeUrl, String userAgent, String videoUrl) {
        this.streamUrl = streamUrl;
        this.title = title;
        this.artist = artist;
        this.canonicalYoutubeUrl = canonicalYoutubeUrl;
        this.userAgent = userAgent;
        this.videoUrl = videoUrl;
    }

    static AudioStreamSource create(String streamUrl, String title, String artist, String canonicalYoutubeUrl, String userAgent) {
        return create(streamUrl, title, artist, canonicalYoutubeUrl, userAgent, "");
    }

    static AudioStreamSource create(String streamUrl, String title, String artist, String canonicalYoutubeUrl, String userAgent, String videoUrl) {
        try {
            if (!isAllowedStreamUrl(streamUrl)) throw new IllegalArgumentException();
            YoutubeLink link = YoutubeLink.parse(canonicalYoutubeUrl);
            if (!"video".equals(link.kind)) throw new IllegalArgumentException();
            String effectiveUserAgent = userAgent == null || userAgent.isEmpty() ? DEFAULT_USER_AGENT : userAgent;
            // At most 512 printable ASCII characters, so no CR or LF can reach a request header.
            if (effectiveUserAgent.length() > 512 || !effectiveUserAgent.matches("[\\x20-\\x7E]+")) throw new IllegalArgumentException();
            // videoUrl is optional; when present it must pass the same check as the stream URL,
            // and null is stored as "".
            if (videoUrl != null && !videoUrl.isEmpty() && !isAllowedVideoUrl(videoUrl)) throw new IllegalArgumentException();
            return new AudioStreamSource(
                    streamUrl,
                    displayText(title, "DORDEVEX MUSIC"),
                    displayText(artist, "YouTube"),
                    link.url,
                    effectiveUserAgent,
                    videoUrl == null ? "" : videoUrl);
        } catch (Exception ignored) {
            // The original exception is dropped, so callers only ever see this message.
            throw new IllegalArgumentException("No se recibió un enlace HTTPS de audio compatible.");
        }
    }

    static boolean isAllowedVideoUrl(String value) {
        return isAllowedStreamUrl(value);
    }

    static boolean isAllowedStreamUrl(String value) {
        // Null, empty or longer than 16,384 characters is rejected before parsing.
        if (value == null || value.isEmpty() || value.length() > 16_384) return false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Spaces, control characters, non-ASCII and backslashes fail here, so URI parsing only
            // ever sees printable ASCII.
            if (character <= 0x20 || character >= 0x7F || character == '\\') return false;
        }
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            String rawPath = uri.getRawPath();
            String path = uri.getPath();
            // The leading dot in endsWith makes "evilgooglevideo.com" fail; dot segments are
            // checked on both raw and decoded paths, and any "%2e" is refused, e.g.
            // "/videoplayback/%2E%2E/x".
            return "https".equalsIgnoreCase(uri.getScheme())
                    && (host.equals("googlevideo.com") || host.endsWith(".googlevideo.com"))
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && rawPath != null
                    && (rawPath.equals("/videoplayback") || rawPath.startsWith("/videoplayback/"))
                    && !rawPath.contains("/../")
                    && !rawPath.contains("/./")
                    && !rawPath.toLowerCase(Locale.ROOT).contains("%2e")
                    && path != null
                    && !path.contains("/../")
                    && !path.contains("/./")
                    && !path.endsWith("/..")
                    && !path.endsWith("/.");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String displayText(String value, String fallback) {
        if (value == null) return fallback;
        // Control and bidirectional override or isolate characters become spaces before trimming;
        // text of only such characters falls back, and the rest is cut to 200 characters.
        String clean = value.replaceAll("[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]", " ").trim();
        return clean.isEmpty() ? fallback : clean.substring(0, Math.min(200, clean.length()));
    }
}
