/*
 * Checks YoutubeAccountClient's guards and page parsing. Four bad tokens and a playlist id with
 * path characters must each fail with a fixed Spanish message. A Page built from JSON must read
 * titles, default missing values, and throw when any item is malformed.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class YoutubeAccountClientTest {
    @Test
    public void callsWithoutAUsableTokenOrListAreRefusedBeforeAnyRequest() {
        // The four tokens are absent, empty, one carrying CR LF plus a second header line, and one
        // of 8193 characters. Each must give the same reconnect message.
        for (String token : new String[]{null, "", "a\r\nX-Other: 1", "a".repeat(8193)}) {
            assertEquals("Conecta tu cuenta de Google de nuevo.",
                    assertThrows(IllegalArgumentException.class, () -> YoutubeAccountClient.playlists(token, "")).getMessage());
        }
        // A playlist id with a slash and dot-dot gets its own message, distinct from the token
        // message.
        assertEquals("La playlist no es válida.",
                assertThrows(IllegalArgumentException.class, () -> YoutubeAccountClient.videos("token", "PL/../x")).getMessage());
    }

    @Test
    public void playlistPageReadsItemsAndItsEnd() throws Exception {
        JSONObject item = new JSONObject().put("id", "PLFgquLnL59alCl_2TQvOiD5Vgm1hCaGSI")
                .put("snippet", new JSONObject().put("title", "Para correr"));
        // The JSON has no nextPageToken, so next reads as an empty string, which marks the final
        // page.
        YoutubeAccountClient.Page last = new YoutubeAccountClient.Page(new JSONObject().put("items", new JSONArray().put(item)));
        assertEquals("", last.next);
        assertEquals("Para correr", last.playlists.get(0).title);
        // The item carries no count field, so count falls back to 0.
        assertEquals(0, last.playlists.get(0).count);
        JSONObject broken = new JSONObject().put("id", "x").put("snippet", new JSONObject());
        // The second item's snippet lacks a title, so construction throws even though the first
        // item is valid and a next token exists.
        assertThrows(IllegalArgumentException.class, () -> new YoutubeAccountClient.Page(
                new JSONObject().put("nextPageToken", "p2").put("items", new JSONArray().put(item).put(broken))));
    }
}
