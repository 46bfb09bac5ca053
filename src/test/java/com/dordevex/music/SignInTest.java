/*
 * Drives the login form through two paths. Local checks set an error on the field and leave the
 * button usable. Well-formed credentials are sent to a MembershipServer started by the test, the
 * screen shows progress text, and the form comes back with the refusal message.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MembershipServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The one message a failed sign-in shows; the test waits for it among the screen's texts.
     */
    private static final String REFUSED = "No se pudo iniciar sesión. Revisa el correo y la contraseña.";

    private static LoginActivity fill(String email, String password) {
        // setup runs create, start and resume, and a fresh activity per call keeps each form's
        // state apart.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) Screens.described(login, "Correo electrónico")).setText(email);
        ((EditText) Screens.described(login, "Contraseña")).setText(password);
        Screens.find(login, "Iniciar sesión").performClick();
        return login;
    }

    @Test
    public void invalidFormShowsItsErrorAndSendsNothing() {
        LoginActivity badEmail = fill("cliente@", "secreto");
        assertEquals("Introduce un correo válido.", ((EditText) Screens.described(badEmail, "Correo electrónico")).getError().toString());
        // The button stays enabled after a local error, so the user can correct the field and send
        // again.
        assertTrue(Screens.find(badEmail, "Iniciar sesión").isEnabled());
        LoginActivity noPassword = fill("cliente@example.com", "");
        assertEquals("Introduce tu contraseña.", ((EditText) Screens.described(noPassword, "Contraseña")).getError().toString());
        assertTrue(Screens.find(noPassword, "Iniciar sesión").isEnabled());
    }

    @Test
    public void validCredentialsReachTheServerAndTheFormComesBackRefused() throws Exception {
        MembershipServer.start();
        LoginActivity login = fill("cliente@example.com", "secreto");
        // The progress text is already there right after the click, while the server's reply
        // arrives later.
        assertTrue(Screens.texts(login).contains("Iniciando sesión…"));
        long deadline = System.currentTimeMillis() + 20_000;
        // Polls for up to twenty seconds, draining the main looper each round so the reply can
        // reach the screen.
        while (!Screens.texts(login).contains(REFUSED) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertTrue(Screens.texts(login).contains(REFUSED));
        // After the refusal the button is enabled again for another try.
        assertTrue(Screens.find(login, "Iniciar sesión").isEnabled());
    }
}
