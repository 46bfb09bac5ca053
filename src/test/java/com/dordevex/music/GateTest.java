/*
 * Builds each protected screen with no saved session and checks that it finishes and starts the
 * login screen with a sign-in message. The player is also checked to reject a malformed video id
 * with a toast before it reaches that redirect.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GateTest {
    @Test
    public void everyProtectedScreenWithoutSessionHandsTheUserToLogin() {
        Class<?>[] screens = {SearchActivity.class, PlayerActivity.class, PlaylistsActivity.class,
                ProfileActivity.class, YoutubeAccountActivity.class};
        for (Class<?> screen : screens) {
            // setup runs create, start and resume; idle then lets any posted work run so the
            // redirect has happened before the checks.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            Screens.idle();
            assertTrue(screen.getSimpleName(), activity.isFinishing());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getSimpleName(), LoginActivity.class.getName(), next.getComponent().getClassName());
            // Every screen must pass the same message extra, so a single wording reaches login no
            // matter where the user came from.
            assertEquals("Inicia sesión para usar DORDEVEX MUSIC.", next.getStringExtra("message"));
        }
    }

    @Test
    public void playerRefusesAMalformedVideoBeforeAnyGate() {
        // The id has the usual eleven characters but ends in '!'.
        Intent intent = new Intent().putExtra("videoId", "dQw4w9WgXc!");
        Activity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Screens.idle();
        assertTrue(player.isFinishing());
        assertEquals("Enlace de YouTube no válido", ShadowToast.getTextOfLatestToast());
        // No next activity is started, so the player refuses before the session check and login
        // never opens.
        assertNull(shadowOf(player).getNextStartedActivity());
    }
}
