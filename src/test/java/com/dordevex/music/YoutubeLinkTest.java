package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class YoutubeLinkTest {
    private static void assertLink(String input, String kind, String id, String url) {
        YoutubeLink link = YoutubeLink.parse(input);
        assertEquals(input, kind, link.kind);
        assertEquals(input, id, link.id);
        assertEquals(input, url, link.url);
    }

    private static void assertRefused(String input, String message) {
        assertEquals(input, message, assertThrows(IllegalArgumentException.class, () -> YoutubeLink.parse(input)).getMessage());
    }

    @Test
    public void eachAcceptedFormGetsItsCanonicalUrl() {
        String watch = "https://www.youtube.com/watch?v=dQw4w9WgXcQ";
        // The m. host and the extra t parameter are dropped. This and the next three video forms
        // all collapse to the same watch URL.
        assertLink("https://m.youtube.com/watch?v=dQw4w9WgXcQ&t=42", "video", "dQw4w9WgXcQ", watch);
        // A link with no scheme is accepted.
        assertLink("youtu.be/dQw4w9WgXcQ", "video", "dQw4w9WgXcQ", watch);
        // A scheme-relative link with a trailing slash is accepted.
        assertLink("//youtube.com/shorts/dQw4w9WgXcQ/", "video", "dQw4w9WgXcQ", watch);
        assertLink("https://www.youtube.com/live/dQw4w9WgXcQ", "video", "dQw4w9WgXcQ", watch);
        // A playlist on the music. host is rewritten to the www host.
        assertLink("https://music.youtube.com/playlist?list=PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI", "playlist",
                "PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI", "https://www.youtube.com/playlist?list=PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI");
        // The /videos tab is dropped. The id is UC plus 22 characters, while a shorter one is
        // refused below.
        assertLink("https://www.youtube.com/channel/UC-9-kyTW8ZkZNDHQJ6FgpwQ/videos", "channel",
                "UC-9-kyTW8ZkZNDHQJ6FgpwQ", "https://www.youtube.com/channel/UC-9-kyTW8ZkZNDHQJ6FgpwQ");
        assertLink("https://www.youtube.com/@LofiGirl/streams", "channel", "@LofiGirl", "https://www.youtube.com/@LofiGirl");
        // The id is percent-decoded to @josé, while the URL keeps the encoded form.
        assertLink("https://www.youtube.com/@jos%C3%A9", "channel", "@josé", "https://www.youtube.com/@jos%C3%A9");
    }

    @Test
    public void linksOutsideOfficialHttpsYoutubeAreRefused() {
        String https = "Usa un enlace HTTPS oficial de YouTube.";
        // Plain http, a user part and a non-default port all share the HTTPS message.
        assertRefused("http://www.youtube.com/watch?v=dQw4w9WgXcQ", https);
        assertRefused("https://someone@www.youtube.com/watch?v=dQw4w9WgXcQ", https);
        assertRefused("https://www.youtube.com:8443/watch?v=dQw4w9WgXcQ", https);
        // A lookalike host that only starts with youtube.com gets the separate official-links
        // message.
        assertRefused("https://youtube.com.example.com/watch?v=dQw4w9WgXcQ", "Solo se pueden guardar enlaces oficiales de YouTube.");
        // An id of 10 characters is refused; the valid one has 11.
        assertRefused("https://www.youtube.com/watch?v=dQw4w9WgXc", "El enlace no contiene un video válido de YouTube.");
        // A repeated v is refused even when the values differ, and a repeated list is refused even
        // when the values match.
        assertRefused("https://www.youtube.com/watch?v=dQw4w9WgXcQ&v=kJQP7kiw5Fk", "El enlace contiene identificadores repetidos.");
        assertRefused("https://www.youtube.com/playlist?list=PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI&list=PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI",
                "El enlace contiene identificadores repetidos.");
        assertRefused("https://www.youtube.com/channel/UC123", "El identificador del canal no es válido.");
        // A channel tab outside the known ones is refused.
        assertRefused("https://www.youtube.com/@LofiGirl/store", "La sección del canal no es válida.");
        assertRefused("https://www.youtube.com/feed/trending", "Abre o pega un enlace de un video, una lista o un canal de YouTube.");
    }

    @Test
    public void parsePlaylistTakesTheListOfAWatchLink() {
        // The list of a watch link becomes a playlist, and the video id is not kept in the URL.
        YoutubeLink list = YoutubeLink.parsePlaylist("https://www.youtube.com/watch?v=dQw4w9WgXcQ&list=PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI");
        assertEquals("playlist", list.kind);
        assertEquals("https://www.youtube.com/playlist?list=PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI", list.url);
        assertEquals("El enlace no contiene una lista válida de YouTube.", assertThrows(IllegalArgumentException.class,
                () -> YoutubeLink.parsePlaylist("https://www.youtube.com/watch?v=dQw4w9WgXcQ")).getMessage());
        // The v value is still validated even though only the list is wanted.
        assertEquals("El enlace no contiene un video válido de YouTube.", assertThrows(IllegalArgumentException.class,
                () -> YoutubeLink.parsePlaylist("https://www.youtube.com/watch?v=bad&list=PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI")).getMessage());
        assertEquals("Este enlace no contiene una lista de reproducción.", assertThrows(IllegalArgumentException.class,
                () -> YoutubeLink.parsePlaylist("https://www.youtube.com/@LofiGirl")).getMessage());
    }
}
