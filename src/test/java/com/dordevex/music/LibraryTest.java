/*
 * Drives MainActivity's library screen by clicking views found by shown text or screen-reader
 * description. Each test then reads what the screen shows and what was written to the app's shared
 * preferences. Activities are created and started but never resumed. A test that needs earlier
 * state writes the preferences before building the activity, and reads them back afterwards to
 * confirm what a click stored.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity created and used before it resumes, since everything after that is behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Stops after start so onResume never runs; StartTest shows that a full setup without a
     * session finishes the activity and opens login.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).create().start().get();
    }

    private static SharedPreferences prefs() {
        // This is the preferences file the library tests share: history is seeded here, and
        // favorites, theme and accent are read back.
        return RuntimeEnvironment.getApplication().getSharedPreferences("dordevex_music_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void homeShowsTheCatalogInCarouselsAndAChipNarrowsIt() {
        MainActivity main = main();
        List<String> home = Screens.texts(main);
        assertTrue(home.contains("Para descubrir"));
        assertTrue(home.contains("Explora tus listas"));
        // Despacito and Lofi Girl both show before any filter; the Relax chip keeps the second,
        // drops the first and also hides the carousel heading.
        assertTrue(home.contains("Despacito"));
        assertTrue(home.contains("Lofi Girl"));
        Screens.find(main, "Relax").performClick();
        List<String> relax = Screens.texts(main);
        assertTrue(relax.contains("Lofi Girl"));
        assertFalse(relax.contains("Despacito"));
        assertFalse(relax.contains("Para descubrir"));
    }

    @Test
    public void youtubeSearchNeedsTextAndWaitsForTheGate() {
        MainActivity main = main();
        Screens.find(main, "Buscar").performClick();
        // With an empty field the button only toasts; after text is typed it still starts no
        // activity, because the gate was never passed in a non-resumed activity.
        assertEquals("Escribe qué quieres buscar o toca Explorar YouTube.", ShadowToast.getTextOfLatestToast());
        ((EditText) Screens.described(main, "Buscar música, videos, canales y listas en todo YouTube")).setText("salsa");
        Screens.find(main, "Buscar").performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void heartIsStoredAndFavoritesListsItAndFilters() throws Exception {
        MainActivity main = main();
        Screens.described(main, "Añadir a favoritos: Despacito").performClick();
        // The heart writes the catalog id into the favorites key as a JSON array; Despacito's
        // entry is id 5.
        assertEquals("[5]", prefs().getString("favorites", ""));
        Screens.described(main, "Favoritos").performClick();
        assertTrue(Screens.texts(main).contains("Despacito"));
        // The counter reads one item in upper case; a filter matching nothing shows the
        // empty-state line, and Quitar filtros brings the row back.
        assertTrue(Screens.texts(main).contains("1 ELEMENTO"));
        ((EditText) Screens.described(main, "Buscar en tu biblioteca por título, creador o categoría")).setText("bachata");
        assertTrue(Screens.texts(main).contains("Sin coincidencias en tu biblioteca"));
        Screens.find(main, "Quitar filtros").performClick();
        assertTrue(Screens.texts(main).contains("Despacito"));
    }

    @Test
    public void historyListsRecentFirstAndIsCleared() {
        // commit rather than apply, so the seed is written before MainActivity reads it. The list
        // repeats its first id at its end; the assertion expects the lofi entry above Never Gonna
        // Give You Up.
        prefs().edit().putString("history", "[3,2,3]").commit();
        MainActivity main = main();
        Screens.described(main, "Historial").performClick();
        List<String> history = Screens.texts(main);
        assertTrue(history.indexOf("lofi hip hop radio: beats to relax/study to") < history.indexOf("Never Gonna Give You Up"));
        Screens.described(main, "Ajustes").performClick();
        // Clearing asks for confirmation; pressing the dialog's positive button and idling lets
        // the clear run, after which history is an empty JSON array.
        Screens.find(main, "Borrar historial").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("[]", prefs().getString("history", ""));
        // A second clear on the now empty history reports with a toast that there is nothing to
        // remove.
        Screens.find(main, "Borrar historial").performClick();
        assertEquals("Tu historial ya está vacío.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsStoreThemeAndAccentAndShowLicences() {
        MainActivity main = main();
        Screens.described(main, "Ajustes").performClick();
        ((Switch) Screens.described(main, "Modo oscuro")).setChecked(false);
        // The switch writes false at once; the default true in this read makes an unwritten key
        // fail the check.
        assertFalse(prefs().getBoolean("dark", true));
        Screens.described(main, "Color Azul").performClick();
        // The blue swatch stores its ARGB colour as an int; the default 0 makes an unwritten key
        // fail.
        assertEquals(0xFF55B8FF, prefs().getInt("accent", 0));
        Screens.find(main, "Licencias de componentes").performClick();
        AlertDialog licences = (AlertDialog) ShadowDialog.getLatestDialog();
        // Texts are read from the dialog's own decor view, since a dialog has its own window and
        // is not inside the activity's views.
        String text = String.join("\n", Screens.texts(licences.getWindow().getDecorView()));
        assertTrue(text.contains("youtubei.js 18.3.0"));
        assertTrue(text.contains("AndroidX Media3 1.4.1"));
    }

    @Test
    public void savedLinkJoinsLibraryAndFavoritesOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Short and full links to the same video must resolve to one saved entry: the second add
        // returns the first id and the store holds a single item.
        int id = SavedContentStore.add(context, YoutubeLink.parse("https://youtu.be/9bZkp7q19f0"), "Mi canción");
        assertEquals(id, SavedContentStore.add(context, YoutubeLink.parse("https://www.youtube.com/watch?v=9bZkp7q19f0"), "Otra vez"));
        assertEquals(1, SavedContentStore.load(context).length());
        // Saving a link also adds it to favorites, and only once, so favorites is exactly a
        // one-element array holding that id.
        assertEquals(new JSONArray().put(id).toString(), prefs().getString("favorites", ""));
        MainActivity main = main();
        assertTrue(Screens.texts(main).contains("Mi canción"));
        Screens.described(main, "Favoritos").performClick();
        // The saved title must appear exactly once in the favorites view.
        assertEquals(1, Collections.frequency(Screens.texts(main), "Mi canción"));
    }
}
