/*
 * Keeps the user's saved YouTube links as a JSON array in private SharedPreferences, next to a
 * favorites id list and a next-id counter. add validates the title and checks the bundled catalog,
 * then the saved entries, for the same normalized url. It reuses a matching id, or else appends a
 * new entry with an id above every known id. It then adds that id to favorites and writes all
 * three keys in one commit. Both public methods are static synchronized, so concurrent adds cannot
 * interleave their read-modify-write.
 */
package com.dordevex.music;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SavedContentStore {
    private static final String PREFS = "dordevex_music_prefs";

    private SavedContentStore() {}

    /**
     * Returns an empty array when nothing was saved yet; stored text that is not a JSON array
     * becomes an IllegalStateException.
     */
    public synchronized static JSONArray load(Context context) {
        try {
            return new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("saved_content", "[]"));
        } catch (JSONException exception) {
            throw new IllegalStateException("No se pudieron leer los enlaces guardados.", exception);
        }
    }

    /**
     * Returns the id now in favorites. The title is trimmed first, so null, blank or
     * over-200-character titles are rejected before any storage is read.
     */
    public synchronized static int add(Context context, YoutubeLink link, String value) {
        if (link == null) throw new IllegalArgumentException("Falta un enlace válido de YouTube.");
        String title = value == null ? "" : value.trim();
        if (title.isEmpty()) throw new IllegalArgumentException("Escribe un nombre para guardar el enlace.");
        if (title.length() > 200) throw new IllegalArgumentException("El nombre puede tener hasta 200 caracteres.");
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray saved = load(context);
        try {
            JSONArray entries = readCatalog(context);
            // Catalog entries are matched first, so a link that is already in the catalog takes
            // the catalog id and no saved copy is created.
            int linkId = find(entries, link.url);
            if (linkId < 0) linkId = find(saved, link.url);
            JSONArray favorites = new JSONArray(preferences.getString("favorites", "[]"));
            // The counter never starts below 1000, and the two loops lift it past every catalog
            // and saved id. Example: stored 1000, catalog ids 5 and 1200, saved id 1203 gives
            // 1204.
            int nextId = Math.max(1000, preferences.getInt("saved_content_next_id", 1000));
            for (int i = 0; i < entries.length(); i++) {
                nextId = after(nextId, entries.getJSONObject(i).optInt("id", 0));
            }
            for (int i = 0; i < saved.length(); i++) nextId = after(nextId, saved.getJSONObject(i).getInt("id"));
            int id = linkId;
            if (id < 0) {
                // after pins the counter to Integer.MAX_VALUE once any id reaches it, so refusing
                // here keeps nextId++ from overflowing.
                if (nextId == Integer.MAX_VALUE) throw new IllegalStateException("No se pueden guardar más enlaces.");
                id = nextId;
                nextId++;
                JSONObject item = new JSONObject();
                item.put("id", id);
                item.put("title", title);
                item.put("channel", "YouTube");
                // Any kind other than video or playlist is filed under the channel category.
                item.put("category", "video".equals(link.kind) ? "Mis videos" : "playlist".equals(link.kind) ? "Mis listas" : "Mis canales");
                item.put("playlistId", "playlist".equals(link.kind) ? link.id : "");
                item.put("videoId", "video".equals(link.kind) ? link.id : "");
                item.put("url", link.url);
                item.put("kind", link.kind);
                saved.put(item);
            }
            boolean already = false;
            // Saving a link that already exists returns its id without adding a duplicate to
            // favorites.
            for (int i = 0; i < favorites.length(); i++) already = already || favorites.getInt(i) == id;
            if (!already) favorites.put(id);
            if (!preferences.edit().putString("saved_content", saved.toString()).putString("favorites", favorites.toString())
                    .putInt("saved_content_next_id", nextId).commit()) {
                throw new IllegalStateException("No se pudo guardar el enlace en este dispositivo.");
            }
            return id;
        } catch (JSONException exception) {
            throw new IllegalStateException("No se pudo guardar: los datos locales no tienen un formato válido.", exception);
        }
    }

    /**
     * Example: next 1000 and candidate 1500 give 1501; a candidate of Integer.MAX_VALUE yields
     * Integer.MAX_VALUE instead of overflowing.
     */
    private static int after(int next, int candidate) {
        return candidate == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(next, candidate + 1);
    }

    /**
     * Each stored url is normalized through YoutubeLink.parse before it is compared. Entries that
     * fail to parse are skipped, and -1 means no match.
     */
    private static int find(JSONArray saved, String url) throws JSONException {
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.getJSONObject(i);
            String candidate = item.optString("url", "");
            try {
                if (url.equals(YoutubeLink.parse(candidate).url)) return item.getInt("id");
            } catch (IllegalArgumentException ignored) {}
        }
        return -1;
    }

    /**
     * Reads the bundled catalog.json asset on every call and returns its "entries" array. Any read
     * or parse failure becomes an IllegalStateException, which aborts add.
     */
    private static JSONArray readCatalog(Context context) {
        try (InputStream input = context.getAssets().open("catalog.json"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("entries");
        } catch (Exception exception) {
            throw new IllegalStateException("No se pudo comprobar el catálogo de la aplicación.", exception);
        }
    }
}
