/*
 * Checks that the personal playlist store and the profile photo store turn away an account the
 * server has not confirmed. They are checked both through direct calls and through the
 * asynchronous avatar path. No session is set up here, so every account id passed in is
 * unconfirmed, and the tests pin the exact messages the stores give.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist and photo stores answer only for the account that the server confirmed. */
@RunWith(RobolectricTestRunner.class)
public class AccountStoresTest {
    @Test
    public void playlistsRefuseAnUnconfirmedAccount() {
        Context context = RuntimeEnvironment.getApplication();
        // These are two different refusals: create with an ordinary id expects the account-changed
        // message, and list with a path-like id expects the sign-in prompt.
        assertEquals("La cuenta cambió. Vuelve a abrir tus playlists.",
                assertThrows(IllegalArgumentException.class, () -> PersonalPlaylistStore.create(context, "cliente-1", "Para cantar")).getMessage());
        assertEquals("Inicia sesión para ver tus playlists.",
                assertThrows(IllegalArgumentException.class, () -> PersonalPlaylistStore.list(context, "../cliente")).getMessage());
    }

    @Test
    public void profilePhotoRefusesAnUnconfirmedAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The synchronous load gives null for this account rather than throwing, so only the
        // asynchronous path reports a reason.
        assertNull(ProfileStore.loadAvatar(context, "cliente-1"));
        AtomicReference<String> error = new AtomicReference<>();
        // The callback fires later, so the loop polls the reference and drains the main looper for
        // up to ten seconds; the assertion after it fails if no message arrived in time.
        ProfileStore.loadAvatarAsync(context, "cliente-1", (bitmap, message) -> error.set(message));
        long deadline = System.currentTimeMillis() + 10_000;
        while (error.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertEquals("La cuenta cambió. Vuelve a abrir tu perfil.", error.get());
    }
}
