/*
 * Screen that asks a Google account for read-only YouTube access, lists that account's playlists
 * page by page and copies a chosen playlist into the app's personal playlists. Control runs
 * authorize, then an optional consent screen returning through onActivityResult, then receive,
 * loadPlaylists, addPlaylist and importPlaylist. Network calls run on one background worker and
 * post results back with runOnUiThread. The fields owner, token, busy and generation are shared by
 * all these steps: busy lets one request run at a time, and every callback rechecks the account
 * and the generation before acting. This drops results that belong to a previous account or to an
 * abandoned request.
 */
package com.dordevex.music;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/** Connects a Google account with the youtube.readonly scope and imports its playlists. */
public final class YoutubeAccountActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the result of the consent screen.
     */
    private static final int GOOGLE_AUTH = 852;
    /**
     * A single thread, so a playlist load and an import never run at the same time; it is shut
     * down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private MembershipGate gate;
    private LinearLayout content, lists;
    private Button connect, more;
    private TextView status;
    /**
     * Id of the app account this screen currently serves; authorized sets it.
     */
    private volatile String owner = "";
    /**
     * token is the YouTube access token and is cleared on an account switch and in onDestroy.
     * authOwner records owner when authorize starts, because the consent result arrives later in
     * onActivityResult. nextPage is the cursor returned by the last load.
     */
    private String token = "", authOwner = "", nextPage = "";
    /**
     * True while an authorization, load or import is in flight. It blocks double taps, and fail or
     * a successful callback clears it.
     */
    private boolean busy;
    private volatile boolean alive = true;
    /**
     * generation is bumped by every new request, by an account switch and by onDestroy. A callback
     * whose captured value no longer matches is stale and must not touch the UI. It, owner and
     * alive are volatile because the import worker reads them before saving.
     */
    private volatile int generation;
    private int background, surface, foreground, muted, accent;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SharedPreferences prefs = getSharedPreferences("dordevex_music_prefs", MODE_PRIVATE);
        boolean dark = prefs.getBoolean("dark", true);
        background = dark ? 0xFF0A1115 : 0xFFF4F7F8;
        surface = dark ? 0xFF17232A : 0xFFFFFFFF;
        foreground = dark ? 0xFFF5F8FA : 0xFF18232C;
        muted = dark ? 0xFFA8B6BE : 0xFF596A76;
        // OR-ing in 0xFF000000 forces full opacity, so a stored 0x0042D7B0 becomes 0xFF42D7B0.
        accent = prefs.getInt("accent", 0xFF42D7B0) | 0xFF000000;
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        LinearLayout root = column();
        root.setBackgroundColor(background);
        // Padding the root by the system insets keeps the back button and the list clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, i) -> {
            v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
                    i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
            return i;
        });
        Button back = button("‹ Volver", false); back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(dp(110), dp(52)));
        ScrollView scroll = new ScrollView(this); content = column(); content.setPadding(dp(22), dp(12), dp(22), dp(28));
        content.addView(label("Mi YouTube", 30, foreground, true));
        paragraph("Conecta tu cuenta de Google y copia tus playlists a DORDEVEX MUSIC. Solo solicitamos permiso para consultar tu YouTube.");
        connect = button("Conectar con Google", true); connect.setOnClickListener(v -> authorize());
        content.addView(connect, full()); status = label("", 14, muted, false);
        status.setPadding(0, dp(14), 0, dp(18)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status); lists = column(); content.addView(lists);
        more = button("Cargar más playlists", false); more.setVisibility(View.GONE);
        more.setOnClickListener(v -> loadPlaylists(false)); content.addView(more, full());
        TextView historyHeading = label("Tu historial de YouTube", 21, foreground, true);
        historyHeading.setPadding(0, dp(28), 0, dp(8)); content.addView(historyHeading);
        paragraph("Google no permite copiar el historial a otras apps. Puedes verlo en YouTube con tu cuenta.");
        Button history = button("Ver historial en YouTube ↗", false); history.setOnClickListener(v -> open("https://www.youtube.com/feed/history"));
        content.addView(history, full());
        Button manage = button("Administrar permisos en Google ↗", false); manage.setOnClickListener(v -> open("https://myaccount.google.com/connections"));
        content.addView(manage, full());
        paragraph("Las playlists importadas se guardan en esta cuenta de DORDEVEX MUSIC y en este teléfono. Importarlas no modifica tu cuenta de YouTube.");
        // Height 0 with weight 1 lets the scroll view take all the space below the back button.
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        // Created after the views, because authorized and updateControls, which it receives as a
        // callback, use connect, more and lists.
        gate = new MembershipGate(this, this::authorized, () -> AudioPlaybackService.stop(this));
    }

    /**
     * When the account id changes, this drops the token, bumps generation so pending callbacks are
     * ignored, clears busy and empties the list. One account's playlists then never stay on screen
     * for the next.
     */
    private void authorized() {
        MembershipApi.Account account = MembershipApi.get(this).displayAccount();
        if (account == null) return;
        if (!account.id.equals(owner)) {
            owner = account.id; token = ""; generation++; busy = false;
            lists.removeAllViews(); more.setVisibility(View.GONE);
        }
        updateControls();
    }
    /**
     * True only while the activity is alive and a session exists, and id matches both the
     * displayed account and owner. Example: a request starts for owner A and the user switches to
     * B; authorized sets owner to B, so sameAccount(A) now fails.
     */
    private boolean sameAccount(String id) {
        MembershipApi api = MembershipApi.get(this); MembershipApi.Account a = api.displayAccount();
        return alive && !isFinishing() && api.hasSession() && a != null && a.id.equals(id) && id.equals(owner);
    }
    /**
     * Also requires the gate to report authorization.
     */
    private boolean allowed() { return gate != null && gate.isAuthorized() && sameAccount(owner); }
    private void updateControls() { connect.setEnabled(allowed() && !busy); more.setEnabled(allowed() && !busy); }

    /**
     * Captures owner and a fresh generation before the asynchronous call. If the result carries a
     * resolution, the consent screen is launched and the flow resumes in onActivityResult;
     * otherwise the token is already available and goes straight to receive.
     */
    private void authorize() {
        if (!allowed() || busy) return;
        busy = true;
        authOwner = owner;
        String requestOwner = owner; int generation = ++this.generation;
        status.setText("Abriendo Google…"); updateControls();
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope("https://www.googleapis.com/auth/youtube.readonly"))).build();
        Identity.getAuthorizationClient(this).authorize(request)
                .addOnSuccessListener(result -> {
                    if (!sameAccount(requestOwner) || generation != this.generation) return;
                    if (result.hasResolution()) {
                        PendingIntent pending = result.getPendingIntent();
                        try {
                            // A missing intent is routed into the same catch, so the user sees the
                            // same message.
                            if (pending == null) throw new IllegalStateException();
                            startIntentSenderForResult(pending.getIntentSender(), GOOGLE_AUTH, null, 0, 0, 0);
                        } catch (Exception e) { fail("No se pudo abrir Google. Comprueba que Servicios de Google Play esté actualizado."); }
                    } else receive(result);
                })
                .addOnFailureListener(e -> { if (sameAccount(requestOwner) && generation == this.generation) fail(googleError(e)); });
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != GOOGLE_AUTH) return;
        // If the account changed while the consent screen was open, state is reset without taking
        // a token or showing a message.
        if (!sameAccount(authOwner)) { busy = false; token = ""; updateControls(); return; }
        if (result != RESULT_OK || data == null) { fail("Conexión cancelada. Puedes seguir usando DORDEVEX MUSIC."); return; }
        try { receive(Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data)); }
        catch (ApiException e) { fail(googleError(e)); }
    }
    /**
     * Accepts the result only with a non-empty token whose granted scopes include
     * youtube.readonly, since the user can grant less than was requested.
     */
    private void receive(AuthorizationResult result) {
        if (!sameAccount(authOwner)) return;
        String granted = result.getAccessToken();
        if (granted == null || granted.isEmpty() || !result.getGrantedScopes().contains("https://www.googleapis.com/auth/youtube.readonly")) {
            fail("Falta el permiso para consultar YouTube. Conecta de nuevo y acepta ese permiso en Google."); return;
        }
        // busy is cleared before loadPlaylists because that method returns at once while busy is
        // set.
        token = granted; busy = false; status.setText("YouTube conectado. Cargando tus playlists…"); loadPlaylists(true);
    }

    /**
     * first = true clears the list and the cursor; the more button passes false and appends the
     * next page. Owner, token and page are copied into locals so later field changes cannot alter
     * the running request.
     */
    private void loadPlaylists(boolean first) {
        if (!sameAccount(owner) || token.isEmpty() || busy) return;
        if (first) { lists.removeAllViews(); nextPage = ""; }
        busy = true; updateControls(); String requestOwner = owner, accessToken = token, page = nextPage;
        int current = ++generation;
        worker.execute(() -> {
            try {
                YoutubeAccountClient.Page result = YoutubeAccountClient.playlists(accessToken, page);
                runOnUiThread(() -> {
                    if (!sameAccount(requestOwner) || generation != current) return;
                    // The next cursor is stored first, so it controls both the more button's
                    // visibility and the next load.
                    busy = false; nextPage = result.next;
                    for (YoutubeAccountClient.Playlist p : result.playlists) addPlaylist(p);
                    more.setVisibility(nextPage.isEmpty() ? View.GONE : View.VISIBLE);
                    // The message counts the cards from all loaded pages, not only this page's
                    // results.
                    status.setText(lists.getChildCount() == 0 ? "Esta cuenta de YouTube no tiene playlists propias disponibles." : "Elige la playlist que quieras guardar en DORDEVEX MUSIC.");
                    updateControls();
                });
            } catch (Exception e) { runOnUiThread(() -> { if (sameAccount(requestOwner) && generation == current) fail(message(e)); }); }
        });
    }

    /**
     * Each card's button captures its own playlist, so a tap imports that playlist whatever loads
     * afterwards.
     */
    private void addPlaylist(YoutubeAccountClient.Playlist playlist) {
        LinearLayout card = column(); card.setPadding(dp(16), dp(14), dp(16), dp(14)); card.setBackground(shape(surface));
        card.addView(label(playlist.title, 18, foreground, true));
        card.addView(label(playlist.count + " videos", 13, muted, false));
        Button importBtn = button("Importar playlist", false);
        importBtn.setOnClickListener(v -> importPlaylist(playlist));
        card.addView(importBtn, full());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.bottomMargin = dp(12);
        lists.addView(card, params);
    }

    /**
     * Fetches the videos on the worker, then checks the account and generation again before
     * saving. No store write happens if the user switched account or left while the fetch ran.
     */
    private void importPlaylist(YoutubeAccountClient.Playlist source) {
        if (!allowed() || busy || token.isEmpty()) return;
        busy = true; updateControls(); status.setText("Importando «" + source.title + "»…");
        String ownerId = owner, accessToken = token; int current = ++generation;
        worker.execute(() -> {
            try {
                JSONArray videos = YoutubeAccountClient.videos(accessToken, source.id);
                if (!sameAccount(ownerId) || generation != current) return;
                String title = source.title.trim(); if (title.isEmpty()) title = "Playlist de YouTube";
                // Blank titles get a default, and titles are capped at 80 characters: a
                // 95-character title keeps its first 80.
                title = title.substring(0, Math.min(80, title.length()));
                // The returned list may hold several playlists, as the dialog's count shows; Ver
                // playlist opens the first one.
                List<PersonalPlaylistStore.Playlist> created = PersonalPlaylistStore.importVideos(getApplicationContext(), ownerId, title, videos);
                runOnUiThread(() -> {
                    if (!sameAccount(ownerId) || generation != current) return;
                    busy = false; status.setText(videos.length() + " videos guardados en «Mis playlists».");
                    updateControls();
                    new AlertDialog.Builder(this).setTitle("Playlist importada")
                            .setMessage(videos.length() + " videos guardados" + (created.size() > 1 ? " en " + created.size() + " playlists." : "."))
                            .setNegativeButton("Seguir aquí", null)
                            .setPositiveButton("Ver playlist", (dialog, which) -> startActivity(new Intent(this, PlaylistsActivity.class)
                                    .putExtra("personalPlaylistId", created.get(0).id))).show();
                });
            } catch (Exception e) { runOnUiThread(() -> { if (sameAccount(ownerId) && generation == current) fail(message(e)); }); }
        });
    }

    /**
     * Ends any request: it clears busy, shows the text and re-enables the controls.
     */
    private void fail(String text) { busy = false; status.setText(text); updateControls(); }
    /**
     * Messages of IllegalArgumentException and IllegalStateException are shown as they are; every
     * other exception gets the generic connection text.
     */
    private static String message(Exception e) { return e instanceof IllegalArgumentException || e instanceof IllegalStateException ? e.getMessage() : "No se pudo conectar con YouTube. Revisa tu conexión e inténtalo otra vez."; }
    /**
     * Status code 10 gets its own message; every other failure gets the generic one.
     */
    private static String googleError(Exception e) {
        if (e instanceof ApiException && ((ApiException) e).getStatusCode() == 10)
            return "La conexión Google de esta versión aún necesita activarse en Google Cloud. Puedes seguir usando las demás funciones.";
        return "No se pudo conectar con Google. Comprueba tu conexión, el permiso de YouTube y que Servicios de Google Play esté actualizado.";
    }
    /**
     * A failure to start a viewer is reported in the status line instead of propagating.
     */
    private void open(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) { status.setText("No se pudo abrir YouTube. Instala un navegador para continuar."); } }
    @Override protected void onResume() { super.onResume(); if (gate != null) gate.onResume(); }
    @Override protected void onPause() { if (gate != null) gate.onPause(); super.onPause(); }
    /**
     * Clearing alive and bumping generation make every pending callback, and the worker's check
     * before saving, bail out. shutdownNow then interrupts the worker.
     */
    @Override protected void onDestroy() { alive = false; generation++; token = ""; worker.shutdownNow(); super.onDestroy(); }
    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(52) = round(143.0) = 143.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Full-width, 52dp-high button slot with an 8dp gap above it.
     */
    private LinearLayout.LayoutParams full() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)); params.topMargin = dp(8); return params; }
    private TextView label(String text, int sp, int color, boolean bold) { TextView view = new TextView(this); view.setText(text); view.setTextSize(sp); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    private void paragraph(String text) { TextView view = label(text, 14, muted, false); view.setPadding(0, dp(10), 0, dp(14)); content.addView(view); }
    private GradientDrawable shape(int color) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(18)); return shape; }
    /**
     * Primary buttons get black text on the accent colour; the others get foreground text on the
     * surface colour.
     */
    private Button button(String text, boolean primary) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextColor(primary ? 0xFF000000 : foreground); button.setBackgroundTintList(ColorStateList.valueOf(primary ? accent : surface)); return button; }
}
