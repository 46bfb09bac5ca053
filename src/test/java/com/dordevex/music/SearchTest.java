/*
 * Checks that SearchActivity, given an empty field, puts an error on that field instead of
 * searching when the button is pressed.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void emptySearchAsksForText() {
        // Built with create and start only, so resume and its session check never run.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).create().start().get();
        EditText field = (EditText) Screens.described(search, "Buscar videos, listas y canales de YouTube");
        Screens.find(search, "Buscar").performClick();
        assertEquals("Escribe qué quieres buscar", field.getError().toString());
    }
}
