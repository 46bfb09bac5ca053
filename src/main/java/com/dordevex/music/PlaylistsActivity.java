/*
 * Shows the signed-in account's personal playlists, kept on this device, as an overview list or as
 * one playlist's songs, with the whole UI built in code. Nothing is drawn until MembershipGate
 * calls authorized, which records the account id and calls render. render then picks the overview
 * or the detail view from selectedId, which survives recreation through saved state and is cleared
 * on back, on an account change, or when the playlist no longer exists. Actions check available()
 * before calling PersonalPlaylistStore, and the edit, delete and remove dialogs capture the
 * account id when they open. Store failures appear as RuntimeException messages in a toast, an
 * input error or a retry panel.
 */
package com.dordevex.music;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class PlaylistsActivity extends Activity {
  /**
   * Created at the end of onCreate and driven by onResume and onPause; available() and every
   * action that needs fresh authorization go through it.
   */
  private MembershipGate gate;
  private LinearLayout content;
  private boolean dark;
  /**
   * Theme colors as ARGB ints, picked once in onCreate from the "dark" preference and used by
   * every view and drawable built later.
   */
  private int background;
  private int surface;
  private int foreground;
  private int muted;
  private int accent;
  /**
   * Stays empty until authorized runs, and available() treats empty as signed out, so render and
   * the actions do nothing before the first authorization.
   */
  private String accountId = "";
  /**
   * Id of the playlist shown in detail; empty means the overview is shown.
   */
  private String selectedId = "";

  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    var prefs = getSharedPreferences("dordevex_music_prefs", MODE_PRIVATE);
    dark = prefs.getBoolean("dark", true);
    background = dark ? 0xff0c1418 : 0xfff3f5f7;
    surface = dark ? 0xff17232a : 0xffffffff;
    foreground = dark ? 0xfff5f8fa : 0xff18232c;
    muted = dark ? 0xffa8b6be : 0xff596a76;
    // ORing in 0xff000000 forces full alpha, so a stored accent such as 0x0042d7b0 still becomes
    // the opaque 0xff42d7b0.
    accent = prefs.getInt("accent", 0xff42d7b0) | 0xff000000;
    getWindow().setStatusBarColor(background);
    getWindow().setNavigationBarColor(background);
    // Saved state takes precedence over the intent, so after a rotation the user stays on their
    // current view instead of reopening the playlist named by the launching intent's extra.
    selectedId = saved == null
      ? getIntent().getStringExtra("personalPlaylistId")
      : saved.getString("selectedId", "");
    // getStringExtra returns null when the extra is absent, and later code calls isEmpty and
    // equals on this field, so null is normalized to empty.
    if (selectedId == null) selectedId = "";

    var frame = column();
    frame.setBackgroundColor(background);
    // Pads the root by the system window insets so the bar and list stay clear of the status and
    // navigation bars; the insets are returned unconsumed.
    frame.setOnApplyWindowInsetsListener((View v, WindowInsets insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });

    var bar = row();
    bar.setPadding(dp(12), dp(5), dp(18), dp(8));
    var back = button("‹ Volver", false);
    back.setOnClickListener(v -> back());
    bar.addView(back, new LinearLayout.LayoutParams(dp(98), dp(48)));
    var title = label("DORDEVEX MUSIC", 15, foreground, true);
    title.setPadding(dp(14), 0, 0, 0);
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    frame.addView(bar);

    var scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    content = column();
    content.setPadding(dp(20), dp(14), dp(20), dp(30));
    scroll.addView(content);
    frame.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    setContentView(frame);

    // Placeholder shown until authorized runs; render removes it with removeAllViews.
    content.addView(label("Abriendo tus playlists…", 16, muted, false));
    // Built after content exists, because the authorized callback renders into it. The second
    // callback stops AudioPlaybackService.
    gate = new MembershipGate(this, this::authorized,
      () -> AudioPlaybackService.stop(this));
  }

  protected void onResume() {
    super.onResume();
    gate.onResume();
  }

  protected void onPause() {
    // The gate is paused before super.onPause, mirroring onResume, where it resumes after super.
    gate.onPause();
    super.onPause();
  }

  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("selectedId", selectedId);
    super.onSaveInstanceState(outState);
  }

  public void onBackPressed() { back(); }

  /**
   * Shared by the bar button and system back: from a playlist's detail it returns to the overview,
   * and from the overview it closes the screen.
   */
  private void back() {
    if (!selectedId.isEmpty()) {
      selectedId = "";
      render();
    } else {
      finish();
    }
  }

  private void authorized() {
    var account = MembershipApi.get(this).displayAccount();
    if (account == null) return;
    // When a different account is authorized, the selected id belongs to the previous account's
    // playlists, so it is dropped. On the first authorization accountId is empty, so a restored or
    // intent-supplied id is kept.
    if (!accountId.isEmpty() && !accountId.equals(account.id)) selectedId = "";
    accountId = account.id;
    render();
  }

  private boolean available() {
    return gate != null && gate.isAuthorized() && !accountId.isEmpty();
  }

  /**
   * Rebuilds content from scratch on each call. An id the store cannot find for this account, for
   * example a deleted playlist, clears selectedId and falls back to the overview. Any
   * RuntimeException from the store replaces the page with a retry panel.
   */
  private void render() {
    if (!available()) return;
    try {
      content.removeAllViews();
      var selected = selectedId.isEmpty()
        ? null
        : PersonalPlaylistStore.get(this, accountId, selectedId);
      if (selected == null) {
        selectedId = "";
        renderOverview();
      } else {
        renderDetail(selected);
      }
    } catch (RuntimeException error) {
      content.removeAllViews();
      content.addView(label("No se pudieron abrir tus playlists", 24, foreground, true));
      var detail = label(error.getMessage(), 15, muted, false);
      detail.setPadding(0, dp(16), 0, dp(24));
      content.addView(detail);
      var retry = button("Volver a intentar", true);
      // Retry re-verifies through the gate before calling authorized, which renders again.
      retry.setOnClickListener(v -> gate.verifyThen(this::authorized));
      content.addView(retry, fullButton());
    }
  }

  private void renderOverview() {
    var playlists = PersonalPlaylistStore.list(this, accountId);
    eyebrow("TU BIBLIOTECA");
    content.addView(label("Mis playlists", 32, foreground, true));
    paragraph("Tus canciones, a tu manera. Guardadas para esta cuenta en este teléfono.");

    var add = button("＋ Crear playlist", true);
    add.setOnClickListener(v -> editName(null));
    content.addView(add, fullButton());

    // With no playlists, a centered empty card is shown and the method returns before the count
    // header and the cards.
    if (playlists.isEmpty()) {
      var empty = column();
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(dp(22), dp(38), dp(22), dp(34));
      empty.setBackground(shape(surface, 24));
      var note = label("♫", 58, accent, true);
      note.setGravity(Gravity.CENTER);
      empty.addView(note);
      var text = label("Tu próxima playlist empieza aquí", 22, foreground, true);
      text.setGravity(Gravity.CENTER);
      empty.addView(text);
      var hint = label("Crea una playlist y agrega canciones desde el buscador o el reproductor.", 15, muted, false);
      hint.setGravity(Gravity.CENTER);
      hint.setPadding(0, dp(14), 0, 0);
      empty.addView(hint);
      var emptyParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      emptyParams.topMargin = dp(16);
      content.addView(empty, emptyParams);
      return;
    }

    // Singular only for exactly one: 1 gives "1 playlist", while 0 and 3 give "playlists".
    var count = label(playlists.size() + (playlists.size() == 1 ? " playlist" : " playlists"),
      13, muted, false);
    count.setPadding(0, dp(22), 0, dp(12));
    content.addView(count);
    for (var playlist : playlists) {
      var card = row();
      card.setPadding(dp(12), dp(14), dp(8), dp(14));
      card.setBackground(shape(surface, 20));
      var art = label("♫", 30, accent, true);
      art.setGravity(Gravity.CENTER);
      card.addView(art, new LinearLayout.LayoutParams(dp(54), dp(54)));
      var text = column();
      var name = label(playlist.name, 18, foreground, true);
      name.setMaxLines(2);
      name.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(name);
      text.addView(label(count(playlist.videos.size()), 13, muted, false));
      card.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      var options = button("⋮", false);
      options.setContentDescription("Opciones de " + playlist.name);
      options.setOnClickListener(v -> options(playlist));
      card.addView(options, new LinearLayout.LayoutParams(dp(42), dp(50)));
      // Tapping a card selects that iteration's playlist and re-renders into its detail view.
      card.setOnClickListener(v -> {
        selectedId = playlist.id;
        render();
      });
      var params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      params.bottomMargin = dp(12);
      content.addView(card, params);
    }
  }

  private void renderDetail(PersonalPlaylistStore.Playlist playlist) {
    eyebrow("PLAYLIST PERSONAL");
    var heading = label(playlist.name, 30, foreground, true);
    content.addView(heading);
    paragraph(count(playlist.videos.size()) + " · Solo en esta cuenta y este teléfono");

    var actionRow = row();
    var play = button("▶ Reproducir", true);
    // Disabled and dimmed at half alpha with no songs; play still re-checks the store, since the
    // list can change after rendering.
    play.setEnabled(!playlist.videos.isEmpty());
    play.setAlpha(playlist.videos.isEmpty() ? 0.5f : 1f);
    play.setOnClickListener(v -> play(playlist.id, 0));
    actionRow.addView(play, new LinearLayout.LayoutParams(0, dp(52), 1));
    var options = button("⋮", false);
    options.setContentDescription("Opciones de la playlist");
    options.setOnClickListener(v -> options(playlist));
    var optionsParams = new LinearLayout.LayoutParams(dp(52), dp(52));
    optionsParams.leftMargin = dp(10);
    actionRow.addView(options, optionsParams);
    content.addView(actionRow);

    var add = button("＋ Buscar canciones para agregar", false);
    add.setOnClickListener(v -> {
      // Songs are added from the search screen, which opens only while the account is still
      // available.
      if (available()) startActivity(new Intent(this, SearchActivity.class));
    });
    var addParams = fullButton();
    addParams.topMargin = dp(12);
    content.addView(add, addParams);

    if (playlist.videos.isEmpty()) {
      paragraph("Aún no hay canciones. En el buscador, abre las opciones de una canción y elige «Agregar a playlist».");
      return;
    }
    var songsTitle = label("Canciones", 18, foreground, true);
    songsTitle.setPadding(0, dp(26), 0, dp(12));
    content.addView(songsTitle);
    for (var index = 0; index < playlist.videos.size(); index++) {
      var video = playlist.videos.get(index);
      var entry = row();
      entry.setPadding(dp(10), dp(14), dp(4), dp(14));
      entry.setBackground(shape(surface, 18));
      var number = label(String.valueOf(index + 1), 14, accent, true);
      number.setGravity(Gravity.CENTER);
      entry.addView(number, new LinearLayout.LayoutParams(dp(32), WRAP_CONTENT));
      var text = column();
      var title = label(video.title, 16, foreground, true);
      title.setMaxLines(2);
      title.setEllipsize(TextUtils.TruncateAt.END);
      text.addView(title);
      text.addView(label(video.artist, 13, muted, false));
      entry.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      var remove = button("×", false);
      remove.setContentDescription("Quitar " + video.title + " de la playlist");
      remove.setOnClickListener(v -> remove(playlist, video));
      entry.addView(remove, new LinearLayout.LayoutParams(dp(44), dp(48)));
      // Copies the loop index into an effectively final local for the lambda, so tapping the third
      // row passes start 2.
      int start = index;
      entry.setOnClickListener(v -> play(playlist.id, start));
      var params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      params.bottomMargin = dp(9);
      content.addView(entry, params);
    }
  }

  private void play(String playlistId, int start) {
    if (!available()) return;
    // Verifies through the gate on each play, then reloads the playlist from the store instead of
    // using the rendered copy.
    gate.verifyThen(() -> {
      try {
        var playlist = PersonalPlaylistStore.get(this, accountId, playlistId);
        if (playlist == null || playlist.videos.isEmpty()) {
          toast("Agrega una canción para reproducir esta playlist.");
          render();
          return;
        }
        // The start index is clamped to the current last song. If the list shrank to 2 songs and
        // start was 4, index 1 is passed.
        startActivity(new Intent(this, PlayerActivity.class)
          .putExtra("personalPlaylistId", playlistId)
          .putExtra("personalPlaylistIndex",
            Math.min(start, playlist.videos.size() - 1))
          .putExtra("title", playlist.name));
      } catch (RuntimeException error) {
        toast(error.getMessage());
      }
    });
  }

  /**
   * Item 0 renames and any other item deletes. The store call itself happens in the follow-up
   * dialog.
   */
  private void options(PersonalPlaylistStore.Playlist playlist) {
    if (!available()) return;
    show(builder()
      .setTitle(playlist.name)
      .setItems(new String[] {"Cambiar nombre", "Eliminar playlist"}, (dialog, option) -> {
        if (option == 0) editName(playlist);
        else delete(playlist);
      })
      .setNegativeButton("Cancelar", null)
      .create());
  }

  /**
   * A null playlist means create, otherwise rename. ownerId is captured so that a later account
   * change cannot redirect the write.
   */
  private void editName(PersonalPlaylistStore.Playlist playlist) {
    if (!available()) return;
    var ownerId = accountId;
    var form = column();
    form.setPadding(dp(22), dp(8), dp(22), 0);
    var input = new EditText(this);
    input.setSingleLine(true);
    input.setTextColor(foreground);
    input.setHintTextColor(muted);
    input.setHint("Por ejemplo: Para cantar");
    // Caps typed names at 80 characters; any further validation comes from the store's exception
    // message.
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
    if (playlist != null) {
      input.setText(playlist.name);
      input.selectAll();
    }
    form.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
    var dialog = builder()
      .setTitle(playlist == null ? "Nueva playlist" : "Cambiar nombre")
      .setView(form)
      .setPositiveButton(playlist == null ? "Crear playlist" : "Guardar", null)
      .setNegativeButton("Cancelar", null)
      .create();
    // getButton returns null until the dialog is shown, so show must come before the listener
    // below.
    show(dialog);
    input.requestFocus();
    // Overriding the positive button's click listener replaces the default auto-dismiss, so a
    // rejected name keeps the dialog open with the error on the field, and the dialog closes only
    // on success or when access is gone.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      if (!available()) {
        dialog.dismiss();
        return;
      }
      try {
        var saved = playlist == null
          ? PersonalPlaylistStore.create(this, ownerId, input.getText().toString())
          : PersonalPlaylistStore.rename(this, ownerId, playlist.id, input.getText().toString());
        // A newly created playlist becomes the selection, so render opens its empty detail view
        // right away.
        if (playlist == null) selectedId = saved.id;
        dialog.dismiss();
        render();
        toast(playlist == null ? "Tu playlist está lista" : "Nombre guardado");
      } catch (RuntimeException error) {
        input.setError(error.getMessage());
      }
    });
  }

  /**
   * Asks for confirmation, then deletes under the captured ownerId. If the deleted playlist is the
   * one on screen, the selection is cleared so render shows the overview.
   */
  private void delete(PersonalPlaylistStore.Playlist playlist) {
    var ownerId = accountId;
    show(builder()
      .setTitle("Eliminar playlist")
      .setMessage("¿Eliminar «" + playlist.name + "»? Se quitará esta playlist de tu biblioteca.")
      .setNegativeButton("Conservar", null)
      .setPositiveButton("Eliminar", (dialog, option) -> {
        // Without access the tap does nothing beyond the default dismiss of the dialog.
        if (!available()) return;
        try {
          PersonalPlaylistStore.delete(this, ownerId, playlist.id);
          if (selectedId.equals(playlist.id)) selectedId = "";
          render();
          toast("Playlist eliminada");
        } catch (RuntimeException error) {
          toast(error.getMessage());
        }
      })
      .create());
  }

  /**
   * Removes by videoId under the captured account, then re-renders the detail with the shorter
   * list.
   */
  private void remove(PersonalPlaylistStore.Playlist playlist, PersonalPlaylistStore.Video video) {
    var ownerId = accountId;
    show(builder()
      .setTitle("Quitar canción")
      .setMessage("¿Quitar «" + video.title + "» de «" + playlist.name + "»?")
      .setNegativeButton("Conservar", null)
      .setPositiveButton("Quitar", (dialog, option) -> {
        if (!available()) return;
        try {
          PersonalPlaylistStore.removeVideo(this, ownerId, playlist.id, video.videoId);
          render();
        } catch (RuntimeException error) {
          toast(error.getMessage());
        }
      })
      .create());
  }

  private void eyebrow(String text) {
    var label = label(text, 12, accent, true);
    label.setLetterSpacing(.13f);
    label.setPadding(0, 0, 0, dp(12));
    content.addView(label);
  }

  private void paragraph(String text) {
    var label = label(text, 14, muted, false);
    label.setPadding(0, dp(12), 0, dp(22));
    label.setLineSpacing(dp(3), 1);
    content.addView(label);
  }

  /**
   * Text size is in sp, the TextView default unit; bold uses the default typeface's bold style.
   */
  private TextView label(String text, int sp, int color, boolean bold) {
    var label = new TextView(this);
    label.setText(text);
    label.setTextSize(sp);
    label.setTextColor(color);
    if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return label;
  }

  /**
   * Zeroed minimum sizes let the layout params alone set the size, and clearing the tint list
   * keeps the theme from recoloring the rounded background. Primary buttons use the accent fill
   * with contrast text.
   */
  private Button button(String text, boolean primary) {
    var button = new Button(this);
    button.setText(text);
    button.setTextSize(14);
    button.setAllCaps(false);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setPadding(dp(12), 0, dp(12), 0);
    button.setTextColor(primary ? contrast(accent) : foreground);
    button.setBackground(shape(primary ? accent : surface, 18));
    button.setBackgroundTintList(null);
    return button;
  }

  private GradientDrawable shape(int color, int radius) {
    var shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radius));
    return shape;
  }

  private LinearLayout column() {
    var value = new LinearLayout(this);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  private LinearLayout row() {
    var value = new LinearLayout(this);
    value.setOrientation(LinearLayout.HORIZONTAL);
    value.setGravity(Gravity.CENTER_VERTICAL);
    return value;
  }

  private LinearLayout.LayoutParams fullButton() {
    return new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
  }

  /**
   * Converts dp to pixels, rounded; at density 2.75, dp(12) is 33 px.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Weighted brightness with weights 299, 587 and 114 per thousand. For the default accent
   * 0x42d7b0, (66·299 + 215·587 + 176·114) / 1000 = 166, which is at least 145, so the dark text
   * color is used.
   */
  private static int contrast(int color) {
    return ((Color.red(color) * 299) + (Color.green(color) * 587) +
      (Color.blue(color) * 114)) / 1000 >= 145 ? 0xff09221d : 0xffffffff;
  }

  /**
   * Singular only for 1: 0 gives "0 canciones" and 1 gives "1 canción".
   */
  private static String count(int value) {
    return value + (value == 1 ? " canción" : " canciones");
  }

  /**
   * Store exceptions may carry no message, so a generic text replaces null.
   */
  private void toast(String message) {
    Toast.makeText(this, message == null ? "No se pudo completar la acción." : message,
      Toast.LENGTH_LONG).show();
  }

  private AlertDialog.Builder builder() {
    return new AlertDialog.Builder(this, dark
      ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
      : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
  }

  /**
   * The window background and button colors are set after show, because the buttons exist only
   * then. Buttons a dialog lacks return null and are skipped; no dialog here adds a neutral one.
   */
  private void show(AlertDialog dialog) {
    dialog.show();
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(shape(surface, 22));
    }
    for (int button : new int[] {AlertDialog.BUTTON_POSITIVE,
        AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
      if (dialog.getButton(button) != null) {
        dialog.getButton(button).setTextColor(accent);
      }
    }
  }
}
