/*
 * Feeds hand-built JSON into AudioCatalog.Page to pin how a catalog page is parsed. Items past the
 * limit are dropped, missing optional fields get defaults, and one item without an id makes the
 * whole page fail.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AudioCatalogPageTest {
    /**
     * Builds one valid item with id, title, kind and url but no artist or thumbnail, so the
     * defaults get exercised.
     */
    private static JSONObject item(int index) throws Exception {
        return new JSONObject().put("id", "id" + index).put("title", "Título " + index).put("kind", "video")
                .put("url", "https://www.youtube.com/watch?v=dQw4w9WgXcQ");
    }

    @Test
    public void pageKeepsThreeHundredItemsAndFillsDefaults() throws Exception {
        JSONArray items = new JSONArray();
        // 305 items go in and the page keeps the first 300, so index 299 holds id299 and id300 to
        // id304 are dropped.
        for (int index = 0; index < 305; index++) items.put(item(index));
        AudioCatalog.Page page = new AudioCatalog.Page(new JSONObject().put("items", items));
        assertEquals(300, page.items.size());
        assertEquals("id299", page.items.get(299).id);
        assertEquals("YouTube", page.items.get(0).artist);
        assertEquals("", page.items.get(0).thumbnail);
        assertEquals("", page.continuation);
        assertEquals("", page.title);
    }

    @Test
    public void malformedItemFailsThePage() throws Exception {
        JSONObject withoutId = item(1);
        withoutId.remove("id");
        JSONArray items = new JSONArray().put(item(0)).put(withoutId);
        // Only the second item lacks its id, and the page still throws instead of skipping that
        // item, even with a continuation present.
        assertThrows(Exception.class, () -> new AudioCatalog.Page(new JSONObject().put("items", items).put("continuation", "c1")));
    }
}
