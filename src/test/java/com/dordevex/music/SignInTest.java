package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MembershipServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void validCredentialsReachTheServerAndComeBackRefused() throws Exception {
        MembershipServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<View> views = new ArrayList<>();
        collect(login.getWindow().getDecorView(), views);
        List<EditText> fields = new ArrayList<>();
        Button signIn = null;
        for (View view : views) {
            if (view instanceof EditText) fields.add((EditText) view);
            else if (view instanceof Button && "Iniciar sesión".contentEquals(((Button) view).getText())) signIn = (Button) view;
        }
        fields.get(0).setText("cliente@example.com");
        fields.get(1).setText("secreto");
        signIn.performClick();
        long deadline = System.currentTimeMillis() + 20_000;
        String feedback = "";
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            views.clear();
            collect(login.getWindow().getDecorView(), views);
            for (View view : views) {
                if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("No se pudo")) {
                    feedback = ((TextView) view).getText().toString();
                }
            }
            if (!feedback.isEmpty()) break;
        }
        assertEquals("No se pudo iniciar sesión. Revisa el correo y la contraseña.", feedback);
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
