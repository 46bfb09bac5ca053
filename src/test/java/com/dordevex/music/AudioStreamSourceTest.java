/*
 * Pins the rules AudioStreamSource.create applies to a stream link, its labels and its agent. The
 * first test shows what an accepted source keeps, cleans and fills in by default. The second walks
 * inputs that each break one rule and requires every refusal to carry the same message.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AudioStreamSourceTest {
    /**
     * An accepted stream: HTTPS, a host under googlevideo.com, the default port, and the
     * videoplayback path with a query.
     */
    private static final String STREAM = "https://rr3---sn-abc.googlevideo.com/videoplayback?expire=1&itag=140";
    private static final String VIDEO = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";

    @Test
    public void acceptedSourceGetsCanonicalLinkCleanLabelsAndDefaultAgent() {
        // Five-argument form: the bidirectional override character is dropped, the tab becomes a
        // space and the title is trimmed. A null artist falls back to YouTube, the short youtu.be
        // form becomes the full watch link, an empty agent takes the default, and no video link
        // gives an empty one.
        AudioStreamSource source = AudioStreamSource.create(STREAM, "\u202EYa\tno ", null, "youtu.be/dQw4w9WgXcQ", "");
        assertEquals(STREAM, source.streamUrl);
        assertEquals("Ya no", source.title);
        assertEquals("YouTube", source.artist);
        assertEquals(VIDEO, source.canonicalYoutubeUrl);
        assertEquals(AudioStreamSource.DEFAULT_USER_AGENT, source.userAgent);
        assertEquals("", source.videoUrl);
        // Six-argument form: a blank title falls back to the app's fixed name, a 250-character
        // artist is cut to 200, and a given agent is kept.
        AudioStreamSource labelled = AudioStreamSource.create(STREAM, " \n ", "a".repeat(250), VIDEO, "Mozilla/5.0",
                "https://rr3---sn-abc.googlevideo.com/videoplayback/id/7?itag=136");
        assertEquals("DORDEVEX MUSIC", labelled.title);
        assertEquals(200, labelled.artist.length());
        assertEquals("Mozilla/5.0", labelled.userAgent);
    }

    @Test
    public void everyRefusalGivesTheSameMessage() {
        // Each link breaks one rule: plain http, a look-alike or suffixed host, an explicit port,
        // user info, a fragment, dot segments plain or percent-encoded, a control or non-ASCII
        // character in the query, or a path other than videoplayback.
        String[] streams = {
            "http://rr3---sn-abc.googlevideo.com/videoplayback",
            "https://googlevideo.com.example.com/videoplayback",
            "https://notgooglevideo.com/videoplayback",
            "https://rr3---sn-abc.googlevideo.com:8443/videoplayback",
            "https://user@rr3---sn-abc.googlevideo.com/videoplayback",
            "https://rr3---sn-abc.googlevideo.com/videoplayback#start",
            "https://rr3---sn-abc.googlevideo.com/videoplayback/../other",
            "https://rr3---sn-abc.googlevideo.com/videoplayback/./x",
            "https://rr3---sn-abc.googlevideo.com/videoplayback/%2E%2E/other",
            "https://rr3---sn-abc.googlevideo.com/videoplayback?x=a\nb",
            "https://rr3---sn-abc.googlevideo.com/videoplayback?x=é",
            "https://rr3---sn-abc.googlevideo.com/watch",
        };
        for (String stream : streams) assertRefused(stream, VIDEO, "", "");
        // Refusals outside the stream itself: a playlist instead of a single video, a
        // 513-character agent, an agent with a non-ASCII character, and a video link on another
        // host.
        assertRefused(STREAM, "https://www.youtube.com/playlist?list=PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI", "", "");
        assertRefused(STREAM, VIDEO, "a".repeat(513), "");
        assertRefused(STREAM, VIDEO, "Agente\u00e9", "");
        assertRefused(STREAM, VIDEO, "", "https://example.com/videoplayback");
    }

    private static void assertRefused(String stream, String canonical, String agent, String video) {
        // The stream is passed as the assertion message, so a failure names the input that slipped
        // through.
        assertEquals(stream, "No se recibió un enlace HTTPS de audio compatible.", assertThrows(IllegalArgumentException.class,
                () -> AudioStreamSource.create(stream, "t", "a", canonical, agent, video)).getMessage());
    }
}
