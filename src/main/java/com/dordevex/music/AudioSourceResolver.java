/*
 * Contract through which playback asks for a stream for a video id and receives either a Result or
 * an error string through Callback.
 */
package com.dordevex.music;

public interface AudioSourceResolver {
    interface Callback {
        void onResolved(Result result, String error);
    }

    final class Result {
        public final String url;
        public final String userAgent;
        public final String title;
        public final String artist;
        public final String canonicalYoutubeUrl;
        public final String videoUrl;

        /**
         * Older form without a video URL; videoUrl becomes an empty string.
         */
        public Result(String url, String userAgent, String title, String artist, String canonicalYoutubeUrl) {
            this(url, userAgent, title, artist, canonicalYoutubeUrl, "");
        }

        public Result(String url, String userAgent, String title, String artist, String canonicalYoutubeUrl, String videoUrl) {
            this.url = url; this.userAgent = userAgent; this.title = title; this.artist = artist;
            this.canonicalYoutubeUrl = canonicalYoutubeUrl; this.videoUrl = videoUrl;
        }
    }

    void resolve(String videoId, Callback callback);
}
