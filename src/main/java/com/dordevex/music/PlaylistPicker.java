/*
 * Starting from show, it confirms the account through MembershipApi while a cancellable loading
 * dialog is up, then lists the account's stored playlists behind a first "create" option. Picking
 * a playlist adds the video at once, while the create option opens a naming dialog that creates
 * the playlist and then adds the video. Store errors reach the user as toasts or as the input's
 * error text. Dialog colours follow the "dark" and "accent" values in the app's preferences file.
 */
package com.dordevex.music;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

/** Selector único para agregar una canción/video a una playlist existente o a una creada en el mismo flujo. */
public final class PlaylistPicker {
    private PlaylistPicker() {}

    /**
     * Returns silently when the activity is finishing or destroyed; a missing or non-video link
     * only shows a toast.
     */
    public static void show(Activity activity, YoutubeLink link, String title, String artist) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (link == null || !"video".equals(link.kind)) {
            toast(activity, "Elige una canción o un video para agregarlo.");
            return;
        }
        AlertDialog loading = builder(activity)
            .setTitle("Tus playlists")
            .setMessage("Abriendo tus playlists…")
            .setCancelable(true)
            .create();
        loading.show();
        tint(activity, loading);
        MembershipApi.get(activity).me((account, error) -> {
            // isShowing is read before dismiss to tell whether the user cancelled the loading
            // dialog; if so the result is dropped.
            boolean stillOpen = loading.isShowing();
            loading.dismiss();
            if (!stillOpen || activity.isFinishing() || activity.isDestroyed()) return;
            if (error != null) {
                toast(activity, error.getMessage());
                return;
            }
            // An account without membership.canPlay stops here with a toast.
            if (account == null || !account.membership.canPlay) {
                toast(activity, "Revisa tu cuenta para continuar.");
                return;
            }
            choose(activity, account.id, link, title, artist);
        });
    }

    /**
     * Any RuntimeException from the store, such as unreadable data or a changed account, becomes a
     * toast instead of a picker.
     */
    private static void choose(Activity activity, String accountId, YoutubeLink link, String title, String artist) {
        try {
            List<PersonalPlaylistStore.Playlist> lists = PersonalPlaylistStore.list(activity, accountId);
            String[] options = new String[lists.size() + 1];
            options[0] = "+ Crear playlist";
            for (int index = 0; index < lists.size(); index++) {
                options[index + 1] = lists.get(index).name + "  ·  " + count(lists.get(index).videos.size());
            }
            AlertDialog picker = builder(activity)
                .setTitle("Agregar a playlist")
                .setItems(options, (dialog, which) -> {
                    // Option 0 is create, so option n maps to lists[n - 1]; lists is the snapshot
                    // taken when the dialog opened, so a playlist deleted meanwhile makes addVideo
                    // throw and the message is shown as a toast.
                    if (which == 0) create(activity, accountId, link, title, artist);
                    else add(activity, accountId, lists.get(which - 1).id, lists.get(which - 1).name, link, title, artist);
                })
                .setNegativeButton("Cancelar", null)
                .create();
            picker.show();
            tint(activity, picker);
        } catch (RuntimeException error) {
            toast(activity, error.getMessage());
        }
    }

    private static void create(Activity activity, String accountId, YoutubeLink link, String title, String artist) {
        // "dark" defaults to true when it has never been set.
        boolean dark = prefs(activity).getBoolean("dark", true);
        LinearLayout body = new LinearLayout(activity);
        body.setPadding(dp(activity, 22), dp(activity, 8), dp(activity, 22), 0);
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("Por ejemplo: Mis favoritas");
        input.setTextColor(dark ? 0xffffffff : 0xff18232c);
        input.setHintTextColor(dark ? 0xffaab7be : 0xff64717b);
        // Matches the store's 80-character limit, although the store still checks the trimmed
        // name.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        body.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 56)));
        AlertDialog dialog = builder(activity)
            .setTitle("Nueva playlist")
            .setMessage("Ponle un nombre. Esta canción se agregará a tu nueva playlist.")
            .setView(body)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Crear y agregar", null)
            .create();
        dialog.show();
        tint(activity, dialog);
        input.requestFocus();
        // The click handler is attached after show instead of through setPositiveButton, so the
        // dialog stays open when creation fails; getButton returns null before show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            try {
                PersonalPlaylistStore.Playlist playlist = PersonalPlaylistStore.create(activity, accountId, input.getText().toString());
                try {
                    PersonalPlaylistStore.addVideo(activity, accountId, playlist.id, link, title, artist);
                    dialog.dismiss();
                    toast(activity, "Agregado a «" + playlist.name + "»");
                } catch (RuntimeException addError) {
                    // Si la adición falla, la playlist ya existe y el error debe decir exactamente eso.
                    dialog.dismiss();
                    toast(activity, "La playlist se creó. " + addError.getMessage());
                }
            } catch (RuntimeException error) {
                // Creation failures such as a blank name or the playlist limit show on the field,
                // leaving the dialog open to try again.
                input.setError(error.getMessage());
            }
        });
    }

    /**
     * A false result from addVideo means the video was already in the playlist, which gets its own
     * toast.
     */
    private static void add(Activity activity, String accountId, String playlistId, String playlistName, YoutubeLink link, String title, String artist) {
        try {
            boolean added = PersonalPlaylistStore.addVideo(activity, accountId, playlistId, link, title, artist);
            toast(activity, added ? "Agregado a «" + playlistName + "»" : "Esta canción ya está en «" + playlistName + "»");
        } catch (RuntimeException error) {
            toast(activity, error.getMessage());
        }
    }

    private static AlertDialog.Builder builder(Activity activity) {
        return new AlertDialog.Builder(activity, prefs(activity).getBoolean("dark", true)
            ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    private static void tint(Activity activity, AlertDialog dialog) {
        // Setting the top byte forces full opacity whatever alpha the stored colour has.
        int accent = 0xff000000 | prefs(activity).getInt("accent", 0xff42d7b0);
        for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
            // Buttons the dialog does not use return null and are skipped.
            if (dialog.getButton(button) != null) dialog.getButton(button).setTextColor(accent);
        }
        if (dialog.getWindow() != null) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(activity, 20));
            background.setColor(prefs(activity).getBoolean("dark", true) ? 0xff172129 : 0xffffffff);
            dialog.getWindow().setBackgroundDrawable(background);
        }
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("dordevex_music_prefs", Activity.MODE_PRIVATE);
    }

    private static int dp(Activity activity, float value) {
        // Converts dp to pixels and rounds; e.g. 22 dp at density 2.0 gives 44 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static String count(int value) { return value + (value == 1 ? " canción" : " canciones"); }
    private static void toast(Activity activity, String message) {
        // An exception without a message gets the generic save-failure text.
        Toast.makeText(activity, message == null ? "No se pudo guardar la playlist." : message, Toast.LENGTH_LONG).show();
    }
}
