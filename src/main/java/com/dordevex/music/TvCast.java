/*
 * Builds a chain of modal dialogs that guide the user through mirroring the phone screen to a TV.
 * show offers two routes: a wireless-display guide that can open the system cast settings, and a
 * guide that launches a casting app by package name or falls back to its store page. Each step
 * that builds a dialog first checks that the activity is neither finishing nor destroyed, so no
 * dialog is attached to a window that is going away. showHelp and showGoogleHome link to each
 * other, so the user can move back and forth between the two guides.
 */
package com.dordevex.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Dialogs that guide the user to mirror the screen on a TV via wireless display or Google Home. */
public final class TvCast {
    /**
     * Used twice: to look up the app's launch intent and, on the next line, to build the store
     * page URL.
     */
    private static final String GOOGLE_HOME_PACKAGE = "com.google.android.apps.chromecast.app";
    private static final String GOOGLE_HOME_STORE = "https://play.google.com/store/apps/details?id=" + GOOGLE_HOME_PACKAGE;

    private TvCast() {}

    public static void show(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Duplicar pantalla en TV")
                .setItems(new String[]{
                        "Smart View / pantalla inalámbrica",
                        "Chromecast / Google TV · Google Home"
                }, (d, which) -> {
                    // which is the position of the tapped item in the array above: 0 opens the
                    // wireless-display guide, and any other position opens the second guide.
                    if (which == 0) showWirelessDisplay(activity);
                    else showGoogleHome(activity);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private static void showWirelessDisplay(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Smart View / pantalla inalámbrica")
                .setMessage("Conecta el celular y una TV compatible a la misma red Wi-Fi. " +
                        "Selecciona tu TV y acepta la conexión si te lo pide.\n\n" +
                        "La TV mostrará la pantalla y el sonido del celular. Después de conectar, " +
                        "vuelve al video y usa pantalla completa. Mantén DORDEVEX MUSIC visible y la " +
                        "pantalla encendida mientras duplicas.")
                .setPositiveButton("Elegir TV", (d, which) -> openSystemChooser(activity))
                .setNeutralButton("Ayuda", (d, which) -> showHelp(activity))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private static void showGoogleHome(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Chromecast / Google TV")
                .setMessage("Necesitas un Chromecast, Google TV o una TV con Google Cast, conectado a la " +
                        "misma red Wi-Fi que tu celular.\n\n" +
                        "En Google Home, abre tu TV o dispositivo y elige Transmitir mi pantalla. " +
                        "Acepta la transmisión y vuelve a DORDEVEX MUSIC.\n\n" +
                        "Se duplican la pantalla y el sonido del celular. Mantén la app visible y la " +
                        "pantalla encendida. Si no tienes Google Home, se abrirá su página en Google " +
                        "Play para que puedas instalarla.")
                .setPositiveButton("Abrir Google Home", (d, which) -> openGoogleHome(activity))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Asks the package manager for the app's launch intent, which is null when the package is not
     * installed or has no launcher entry. In that case it falls through to the store URL. If
     * nothing can open that link either, only a text dialog remains.
     */
    private static void openGoogleHome(Activity activity) {
        try {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(GOOGLE_HOME_PACKAGE);
            if (launch != null) {
                activity.startActivity(launch);
                return;
            }
        } catch (ActivityNotFoundException | SecurityException ignored) { }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_HOME_STORE)));
        } catch (ActivityNotFoundException | SecurityException e) {
            // The last-resort dialog gets the same liveness check as the other dialogs.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                new AlertDialog.Builder(activity)
                        .setTitle("Google Home")
                        .setMessage("No se pudo abrir Google Home ni Google Play. Abre Play Store y busca " +
                                "Google Home de Google LLC. Luego vuelve al botón TV de DORDEVEX MUSIC.")
                        .setPositiveButton("Entendido", null)
                        .show();
            }
        }
    }

    /**
     * Opens the system cast settings screen. On a device with no activity for that action, or when
     * the launch is refused, the manual help dialog is shown instead.
     */
    private static void openSystemChooser(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException e) {
            showHelp(activity);
        }
    }

    /**
     * The neutral button returns to the casting-app guide. That guide cannot lead back here
     * directly, but the wireless route reaches this dialog through its Ayuda button.
     */
    private static void showHelp(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Conectar a tu TV")
                .setMessage("En Samsung, desliza dos veces desde la parte superior de la pantalla y toca " +
                        "Smart View. En otros celulares, busca Transmitir o Duplicar pantalla.\n\n" +
                        "Selecciona una TV compatible, permite la conexión y vuelve a DORDEVEX MUSIC. " +
                        "Si la TV no aparece, comprueba la red Wi-Fi y activa la duplicación en la TV.\n\n" +
                        "Para Chromecast o Google TV, usa Google Home. La duplicación depende de las " +
                        "funciones de tu celular y tu TV.")
                .setPositiveButton("Entendido", null)
                .setNeutralButton("Google Home", (d, which) -> showGoogleHome(activity))
                .show();
    }
}
