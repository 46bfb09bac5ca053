/*
 * Drives a YouTube discovery screen. Typed text either starts a catalog search or, when it looks
 * like a link, is resolved through YoutubeLink into a video for PlayerActivity or into a playlist
 * or channel whose contents are listed here. Every fetch goes through requestPage, which tags it
 * with a fresh requestSequence and a timeout. receive drops stale or repeated answers, and
 * applyDelivery merges pages into items with kind:url de-duplication. Loading and most actions
 * wait on the MembershipGate: answers that arrive while it denies access are parked in
 * pendingDelivery and applied by resumeAuthorizedContent, and mode, query, kind and collection
 * fields survive recreation through loadInitialContent.
 */
package com.dordevex.music;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Results and discovery screen. Paste a link, search YouTube, choose a type, then save or play.
 */
public class SearchActivity extends Activity {
    /**
     * Upper bound for one page request. When it passes, the posted timeout delivers an error under
     * the request's sequence; whichever of timeout or callback reaches receive first wins, because
     * receive clears busy.
     */
    private static final long REQUEST_TIMEOUT_MS = 45_000L;
    /**
     * Kind values sent to the catalog search. They are index-aligned with FILTER_NAMES and the
     * filters buttons, so all three arrays must keep the same order and length.
     */
    private static final String[] KINDS = {"video", "playlist", "channel"};
    private static final String[] FILTER_NAMES = {"Videos", "Listas", "Canales"};

    /**
     * Main-looper handler, used only to post and remove the request timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Results in display order. itemKeys holds the kind:url key of each entry; both are cleared
     * together when a first-page request starts, so repeats across appended pages are dropped.
     */
    private final ArrayList<AudioCatalog.Item> items = new ArrayList<>();
    private final Set<String> itemKeys = new HashSet<>();
    private final Button[] filters = new Button[KINDS.length];

    private EditText search;
    private TextView heading;
    private TextView status;
    private ListView list;
    private ResultsAdapter adapter;
    private Button next;
    private Button saveCollection;
    private Button playCollection;
    private LinearLayout filterRow;
    private ProgressBar progress;
    private ThumbnailLoader thumbnails;
    private MembershipGate membershipGate;
    private AudioCatalog catalog;

    /**
     * One of "search", "playlist" or "channel"; a video link never becomes the mode because
     * openLink opens the player and returns before assigning it.
     */
    private String mode = "search";
    private String query = "";
    private String kind = "video";
    private String collectionUrl = "";
    private String collectionId = "";
    private String collectionTitle = "";
    /**
     * Token for the next page from the last successful delivery; empty means no more pages, which
     * hides the load-more button and makes append requests return early.
     */
    private String continuation = "";
    /**
     * busy runs from requestPage until receive accepts an answer; failed and retryAppend let the
     * load-more button repeat the same kind of request that failed.
     */
    private boolean busy;
    private boolean failed;
    private boolean retryAppend;
    private boolean destroyed;
    private boolean contentStarted;
    private boolean thumbnailsEnabled;
    /**
     * Raised for every request and by cancelRequests; callbacks carry the value they started with
     * and are ignored once it no longer matches.
     */
    private int requestSequence;
    private Runnable timeout;
    /**
     * An answer accepted while access was denied, applied later by resumeAuthorizedContent only if
     * its sequence is still current.
     */
    private Delivery pendingDelivery;
    /**
     * Saved state from onCreate, held until the first authorization so loadInitialContent can
     * replay it, then released.
     */
    private Bundle initialState;

    private int background;
    private int surface;
    private int foreground;
    private int muted;
    private int accent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Theme is read once at creation: dark defaults to true, and the stored accent has its
        // alpha forced to opaque so a translucent stored value still draws solidly.
        SharedPreferences preferences = getSharedPreferences("dordevex_music_prefs", MODE_PRIVATE);
        boolean dark = preferences.getBoolean("dark", true);
        background = dark ? 0xFF101316 : 0xFFF3F5F7;
        surface = dark ? 0xFF1B2025 : 0xFFFFFFFF;
        foreground = dark ? 0xFFF5F7FA : 0xFF18232C;
        muted = dark ? 0xFFACB6BF : 0xFF52616D;
        accent = preferences.getInt("accent", 0xFF42D7B0) | 0xFF000000;
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);

        LinearLayout screen = column();
        screen.setBackgroundColor(background);
        // Pads the whole screen by the system window insets so content stays clear of the status
        // and navigation bars; requestApplyInsets after setContentView triggers the first pass.
        screen.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout top = row();
        top.setPadding(dp(8), dp(2), dp(12), dp(2));
        Button back = button("‹ Volver", false);
        back.setContentDescription("Volver a la pantalla anterior");
        back.setOnClickListener(view -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(96), dp(48)));
        TextView logo = label("DORDEVEX MUSIC", 16, foreground);
        logo.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        top.addView(logo, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        screen.addView(top);

        LinearLayout controls = row();
        controls.setPadding(dp(14), 0, dp(14), dp(6));
        search = new EditText(this);
        search.setSingleLine(true);
        search.setTextColor(foreground);
        search.setHintTextColor(muted);
        search.setHint("Música, videos o listas…");
        search.setContentDescription("Buscar videos, listas y canales de YouTube");
        search.setTextSize(15);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Caps typed input at 500 characters; the paste dialog allows longer links.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        // Only the IME search action runs a search; returning false for other actions leaves
        // default editor handling in place.
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch();
                return true;
            }
            return false;
        });
        controls.addView(search, new LinearLayout.LayoutParams(0, dp(50), 1));
        Button go = button("Buscar", true);
        go.setOnClickListener(view -> runSearch());
        controls.addView(go, new LinearLayout.LayoutParams(dp(86), dp(48)));
        screen.addView(controls);

        filterRow = row();
        filterRow.setPadding(dp(12), 0, dp(12), dp(6));
        for (int index = 0; index < filters.length; index++) {
            final String itemKind = KINDS[index];
            filters[index] = button(FILTER_NAMES[index], false);
            // A filter tap re-runs the current text under the new kind. Empty text falls back to
            // the last query, or "música" when there is none. Tapping the already selected kind
            // with the same text in search mode does nothing, and link-like text is reopened as a
            // link with the new kind already set.
            filters[index].setOnClickListener(view -> {
                if (!authorized()) return;
                String text = search.getText().toString().trim();
                if (text.isEmpty()) text = query.isEmpty() ? "música" : query;
                if (kind.equals(itemKind) && "search".equals(mode) && query.equals(text)) return;
                kind = itemKind;
                hideKeyboard();
                if (looksLikeLink(text)) {
                    openLink(text, null, false);
                } else {
                    beginSearch(text);
                }
            });
            filterRow.addView(filters[index], new LinearLayout.LayoutParams(0, dp(46), 1));
        }
        screen.addView(filterRow);

        LinearLayout headline = row();
        headline.setPadding(dp(18), dp(7), dp(12), dp(5));
        heading = label("Descubre tu próxima canción", 20, foreground);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        headline.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        saveCollection = button("♡ Guardar", false);
        saveCollection.setVisibility(View.GONE);
        saveCollection.setOnClickListener(view -> chooseSave(collectionUrl, collectionTitle));
        headline.addView(saveCollection, new LinearLayout.LayoutParams(dp(110), dp(48)));
        screen.addView(headline);

        status = label("Busca contenido de YouTube con conexión a internet.", 13, muted);
        status.setPadding(dp(18), 0, dp(18), dp(10));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        screen.addView(status);

        playCollection = button("▶ Reproducir esta lista", true);
        playCollection.setVisibility(View.GONE);
        // Playback of the open playlist goes through verifyThen, so the player starts only through
        // the gate, using the collectionId set by openLink.
        playCollection.setOnClickListener(view -> {
            if (membershipGate == null) return;
            membershipGate.verifyThen(() -> startActivity(new Intent(this, PlayerActivity.class)
                    .putExtra("playlistId", collectionId)
                    .putExtra("title", collectionTitle)));
        });
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        playParams.setMargins(dp(14), 0, dp(14), dp(8));
        screen.addView(playCollection, playParams);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(accent));
        progress.setVisibility(View.GONE);
        screen.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

        list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(dp(9));
        list.setPadding(dp(14), dp(8), dp(14), dp(8));
        list.setClipToPadding(false);
        list.setCacheColorHint(Color.TRANSPARENT);
        thumbnails = ThumbnailLoader.get();
        adapter = new ResultsAdapter();
        list.setAdapter(adapter);
        // Cancels the thumbnail request of a row whose view is being recycled for another
        // position.
        list.setRecyclerListener(view -> {
            Object row = view.getTag();
            if (row instanceof ResultRow) thumbnails.cancel(((ResultRow) row).image);
        });
        screen.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        next = button("Cargar más", true);
        next.setVisibility(View.GONE);
        // After a success this appends the next page. After a failure it repeats the failed
        // request as it was: a failed first page is reloaded from scratch, a failed append retries
        // the same continuation.
        next.setOnClickListener(view -> requestPage(!failed || retryAppend));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        nextParams.setMargins(dp(14), dp(2), dp(14), dp(2));
        screen.addView(next, nextParams);

        Button paste = button("Pegar enlace de YouTube", false);
        paste.setOnClickListener(view -> showPasteDialog());
        LinearLayout.LayoutParams pasteParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        pasteParams.setMargins(dp(14), dp(2), dp(14), dp(7));
        screen.addView(paste, pasteParams);

        setContentView(screen);
        screen.requestApplyInsets();
        // Saved state is not applied here; it waits in initialState until resumeAuthorizedContent
        // first runs.
        initialState = savedInstanceState;
        // The gate receives two callbacks: resumeAuthorizedContent, and one that abandons
        // in-flight requests and stops the playback service.
        membershipGate = new MembershipGate(
                this,
                this::resumeAuthorizedContent,
                () -> {
                    cancelRequests();
                    AudioPlaybackService.stop(this);
                });
        updateFilters();
    }

    /**
     * Runs once access is granted: re-enables thumbnails and redraws existing rows so they load,
     * creates the catalog on first use, then either loads the initial content exactly once or
     * applies an answer parked while access was denied.
     */
    private void resumeAuthorizedContent() {
        if (destroyed || isFinishing()) return;
        thumbnailsEnabled = true;
        if (adapter != null && !items.isEmpty()) {
            adapter.notifyDataSetChanged();
        }
        if (catalog == null) catalog = AudioCatalog.get(this);
        if (!contentStarted) {
            contentStarted = true;
            loadInitialContent(initialState);
            initialState = null;
        } else if (pendingDelivery != null) {
            Delivery delivery = pendingDelivery;
            pendingDelivery = null;
            // A parked answer from a superseded request is discarded. Example: delivery 4 was
            // parked, then a new request raised requestSequence to 5, so delivery 4 is dropped.
            if (delivery.sequence == requestSequence) applyDelivery(delivery);
        }
    }

    /**
     * Rebuilds the screen from saved state first, then from intent extras, and otherwise searches
     * for "música".
     */
    private void loadInitialContent(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("catalog_mode")) {
            mode = savedInstanceState.getString("catalog_mode", "search");
            query = savedInstanceState.getString("catalog_query", "música");
            kind = savedInstanceState.getString("catalog_kind", "video");
            // An unknown saved kind is coerced to "video" so the filter row always has one
            // selected button.
            if (!"playlist".equals(kind) && !"channel".equals(kind)) kind = "video";
            collectionUrl = savedInstanceState.getString("catalog_url", "");
            collectionTitle = savedInstanceState.getString("catalog_title", "");
            // collectionId is not saved; reopening collectionUrl recomputes it through
            // YoutubeLink.
            if (!"search".equals(mode)) openLink(collectionUrl, collectionTitle, true);
            else beginSearch(query);
            // The typed text is restored last because beginSearch and openLink both overwrite the
            // search field.
            search.setText(savedInstanceState.getString("search_input", query));
            return;
        }

        String sharedQuery = getIntent().getStringExtra("query");
        String sharedUrl = getIntent().getStringExtra("initialUrl");
        // initialUrl wins over url; a query is used only when neither link extra is present.
        if (empty(sharedUrl)) sharedUrl = getIntent().getStringExtra("url");
        if (!empty(sharedUrl)) {
            // finishOnUnsupported is true on launch, so a video link closes this screen after
            // handing off to the player.
            openLink(sharedUrl, getIntent().getStringExtra("title"), true);
        } else if (!empty(sharedQuery)) {
            search.setText(sharedQuery);
            if (looksLikeLink(sharedQuery)) openLink(sharedQuery, null, true);
            else beginSearch(sharedQuery);
        } else {
            beginSearch("música");
        }
    }

    /**
     * Every load and user action checks this; it is false before the gate exists, while the gate
     * denies access, and after onDestroy.
     */
    private boolean authorized() {
        return membershipGate != null && membershipGate.isAuthorized() && !destroyed;
    }

    /**
     * Empty input shows an inline error before the authorization check, so the hint appears even
     * while access is denied.
     */
    private void runSearch() {
        String input = search.getText().toString().trim();
        if (input.isEmpty()) {
            search.setError("Escribe qué quieres buscar");
            return;
        }
        if (!authorized()) return;
        hideKeyboard();
        if (looksLikeLink(input)) openLink(input, null, false);
        else beginSearch(input);
    }

    /**
     * Resets to a fresh search: blank text becomes "música", collection fields are cleared, and
     * the field shows the normalized query before the first page is requested.
     */
    private void beginSearch(String text) {
        if (!authorized()) return;
        mode = "search";
        query = text.trim();
        if (query.isEmpty()) query = "música";
        collectionUrl = "";
        collectionId = "";
        collectionTitle = "";
        search.setText(query);
        updateFilters();
        requestPage(false);
    }

    /**
     * Resolves text in stages: YouTube home and results URLs become searches, then YoutubeLink
     * decides between video and collection. finishOnUnsupported marks launches from an intent or
     * restored state.
     */
    private void openLink(String text, String titleHint, boolean finishOnUnsupported) {
        if (!authorized()) return;
        try {
            Uri uri = Uri.parse(text.trim());
            String host = uri.getHost();
            // The shortcut applies only to https on the four listed hosts with no user info and
            // the default port; anything else falls through to YoutubeLink. A /results path with a
            // non-blank search_query parameter searches for that value.
            if (host != null && ("youtube.com".equalsIgnoreCase(host)
                    || "www.youtube.com".equalsIgnoreCase(host)
                    || "m.youtube.com".equalsIgnoreCase(host)
                    || "music.youtube.com".equalsIgnoreCase(host))
                    && "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)) {
                String path = uri.getPath();
                if (empty(path) || "/".equals(path)) {
                    beginSearch("música");
                    return;
                }
                if ("/results".equals(path) && !empty(uri.getQueryParameter("search_query"))) {
                    beginSearch(uri.getQueryParameter("search_query"));
                    return;
                }
            }
            YoutubeLink link;
            // parsePlaylist is tried first, so a link it accepts opens as a collection; plain
            // parse decides the kind only when parsePlaylist rejects the text.
            try {
                link = YoutubeLink.parsePlaylist(text);
            } catch (IllegalArgumentException ignored) {
                link = YoutubeLink.parse(text);
            }
            // A video goes straight to the player; when this screen was launched for that link it
            // finishes instead of staying empty.
            if ("video".equals(link.kind)) {
                openPlayer(link, empty(titleHint) ? "Video de YouTube" : titleHint, "");
                if (finishOnUnsupported) finish();
                return;
            }
            mode = link.kind;
            collectionUrl = link.url;
            collectionId = link.id;
            // A missing title hint gets a generic name; applyDelivery replaces it when the catalog
            // page supplies a title.
            collectionTitle = empty(titleHint)
                    ? ("playlist".equals(mode) ? "Lista de YouTube" : "Canal de YouTube")
                    : titleHint;
            search.setText("");
            updateFilters();
            requestPage(false);
        } catch (IllegalArgumentException error) {
            if (finishOnUnsupported) status.setText("No se pudo abrir este enlace. Busca un título o pega un enlace válido de YouTube.");
            else toast(error.getMessage());
        }
    }

    /**
     * Starts a first-page request, which clears results, or fetches the next page from
     * continuation. Appends return early while busy or with no continuation; a first-page request
     * may start while another runs and supersedes it through the new sequence.
     */
    private void requestPage(final boolean append) {
        if (!authorized() || catalog == null || append && (busy || continuation.isEmpty())) return;
        cancelTimeout();
        // Captured by both the timeout and the callback so either can be recognized as stale
        // later.
        final int sequence = ++requestSequence;
        pendingDelivery = null;
        busy = true;
        failed = false;
        retryAppend = append;
        if (!append) {
            continuation = "";
            items.clear();
            itemKeys.clear();
            adapter.notifyDataSetChanged();
            list.setSelection(0);
        }
        heading.setText("search".equals(mode) ? "Resultados para «" + query + "»" : collectionTitle);
        status.setText(append ? "Cargando más resultados…" : "Buscando contenido en YouTube…");
        progress.setVisibility(View.VISIBLE);
        next.setVisibility(View.GONE);
        timeout = () -> receive(sequence, append, null,
                "La búsqueda tardó demasiado. Revisa tu conexión e inténtalo otra vez.");
        handler.postDelayed(timeout, REQUEST_TIMEOUT_MS);
        AudioCatalog.Callback<AudioCatalog.Page> callback =
                (page, error) -> receive(sequence, append, page, error);
        // The catalog call is chosen by append first, then by mode. A runtime error while starting
        // is reported through receive under the same sequence with busy still set, so it shows as
        // an ordinary failure.
        try {
            if (append) catalog.more(continuation, callback);
            else if ("playlist".equals(mode)) catalog.playlist(collectionId, callback);
            else if ("channel".equals(mode)) catalog.channel(collectionUrl, callback);
            else catalog.search(query, kind, callback);
        } catch (RuntimeException error) {
            receive(sequence, append, null,
                    "No se pudo iniciar la búsqueda. Vuelve a intentarlo.");
        }
    }

    /**
     * Single entry for answers from the catalog, the timeout and start errors. It ignores answers
     * after destruction, from superseded sequences, or once another answer for the same sequence
     * has cleared busy; the first accepted answer cancels the timeout.
     */
    private void receive(final int sequence, final boolean append, final AudioCatalog.Page page,
                         final String error) {
        if (destroyed || isFinishing() || sequence != requestSequence || !busy) return;
        cancelTimeout();
        busy = false;
        Delivery delivery = new Delivery(sequence, append, page, error);
        // Without access the answer is parked rather than shown; a later one replaces it.
        if (authorized()) {
            applyDelivery(delivery);
        } else {
            pendingDelivery = delivery;
        }
    }

    /**
     * On success merges the page into items and updates continuation, heading, status and the
     * load-more button; an error, or a page with null items, marks failure and turns the button
     * into a retry.
     */
    private void applyDelivery(Delivery delivery) {
        progress.setVisibility(View.GONE);
        if (empty(delivery.error) && delivery.page != null && delivery.page.items != null) {
            failed = false;
            AudioCatalog.Page page = delivery.page;
            for (AudioCatalog.Item item : page.items) {
                if (item == null) continue;
                try {
                    YoutubeLink link = itemLink(item);
                    // Items that cannot be resolved to a link are skipped. Example: a page of 20
                    // items where 3 repeat earlier keys adds 17.
                    if (itemKeys.add(link.kind + ':' + link.url)) items.add(item);
                } catch (IllegalArgumentException ignored) {
                    // Skip malformed entries instead of allowing one result to break the page.
                }
            }
            // A null or blank continuation both become "" to end paging.
            continuation = empty(page.continuation) ? "" : page.continuation;
            if (!"search".equals(mode) && !empty(page.title)) {
                collectionTitle = page.title;
                heading.setText(collectionTitle);
            }
            adapter.notifyDataSetChanged();
            // An empty list with a continuation still offers load-more, since later pages may hold
            // results.
            if (items.isEmpty()) {
                status.setText(continuation.isEmpty()
                        ? "No hay resultados disponibles. Prueba otro nombre o cambia el filtro."
                        : "No hay contenido disponible en esta página. Puedes cargar más resultados.");
            } else {
                // Example: one item reads "1 resultado", seventeen read "17 resultados".
                status.setText(items.size() + (items.size() == 1 ? " resultado" : " resultados") + " · YouTube");
            }
            next.setText("Cargar más");
            next.setVisibility(continuation.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            failed = true;
            retryAppend = delivery.append;
            String message = empty(delivery.error)
                    ? "No se pudieron cargar los resultados. Vuelve a intentarlo."
                    : delivery.error.trim();
            // Long messages are cut to 300 characters plus an ellipsis to keep the status line
            // bounded.
            status.setText(message.length() > 300 ? message.substring(0, 300) + '…' : message);
            next.setText("Volver a intentar");
            next.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the controls to mode and kind: filters only in search mode, save only for a
     * collection, play only for a playlist. The selected filter takes the accent with readable
     * text, and its accessibility label says it is selected.
     */
    private void updateFilters() {
        filterRow.setVisibility("search".equals(mode) ? View.VISIBLE : View.GONE);
        saveCollection.setVisibility("search".equals(mode) ? View.GONE : View.VISIBLE);
        playCollection.setVisibility("playlist".equals(mode) ? View.VISIBLE : View.GONE);
        for (int index = 0; index < filters.length; index++) {
            boolean selected = KINDS[index].equals(kind);
            filters[index].setSelected(selected);
            filters[index].setTextColor(selected ? readableOn(accent) : foreground);
            filters[index].setBackgroundTintList(ColorStateList.valueOf(selected ? accent : surface));
            filters[index].setContentDescription(FILTER_NAMES[index] + (selected ? ", seleccionado" : ""));
        }
    }

    /**
     * Uses the item's url when it parses to the kind the item claims; otherwise a canonical URL is
     * rebuilt from the id. Channel ids starting with "@" become a handle path, others go under
     * channel/. Other kinds throw, which applyDelivery and the row actions catch.
     */
    private YoutubeLink itemLink(AudioCatalog.Item item) {
        if (!empty(item.url)) {
            try {
                YoutubeLink link = "playlist".equals(item.kind)
                        ? YoutubeLink.parsePlaylist(item.url)
                        : YoutubeLink.parse(item.url);
                if (link.kind.equals(item.kind)) return link;
            } catch (IllegalArgumentException ignored) {
                // Rebuild from the ID below.
            }
        }
        String id = empty(item.id) ? "" : item.id;
        if ("video".equals(item.kind)) return YoutubeLink.parse("https://www.youtube.com/watch?v=" + id);
        if ("playlist".equals(item.kind)) return YoutubeLink.parse("https://www.youtube.com/playlist?list=" + id);
        if ("channel".equals(item.kind)) return YoutubeLink.parse("https://www.youtube.com/" + (id.startsWith("@") ? id : "channel/" + id));
        throw new IllegalArgumentException("Este resultado no contiene un enlace válido.");
    }

    /**
     * Videos open the player; playlists and channels open a new instance of this screen through
     * initialUrl, so back returns to the current results.
     */
    private void openItem(AudioCatalog.Item item) {
        if (!authorized()) return;
        try {
            YoutubeLink link = itemLink(item);
            String title = itemTitle(item);
            if ("video".equals(link.kind)) openPlayer(link, title, item.artist);
            else startActivity(new Intent(this, SearchActivity.class)
                    .putExtra("initialUrl", link.url)
                    .putExtra("title", title));
        } catch (IllegalArgumentException error) {
            toast(error.getMessage());
        }
    }

    /**
     * A null or blank artist is sent as "" so the extra is never null.
     */
    private void openPlayer(YoutubeLink link, String title, String artist) {
        if (!authorized()) return;
        hideKeyboard();
        startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("videoId", link.id)
                .putExtra("title", title)
                .putExtra("artist", empty(artist) ? "" : artist)
                .putExtra("url", link.url));
    }

    /**
     * A video URL that also parses as a playlist asks which one to save; choosing the playlist
     * uses a generic title instead of the video's.
     */
    private void chooseSave(String url, String title) {
        if (!authorized()) return;
        try {
            YoutubeLink parsed = YoutubeLink.parse(url);
            YoutubeLink private_playlist = null;
            if ("video".equals(parsed.kind)) {
                try {
                    private_playlist = YoutubeLink.parsePlaylist(url);
                } catch (IllegalArgumentException ignored) {
                    // A regular video has no separate playlist action.
                }
            }
            if (private_playlist == null) {
                showTitleDialog(parsed, title);
            } else {
                YoutubeLink playlist = private_playlist;
                new AlertDialog.Builder(this)
                        .setTitle("¿Qué quieres guardar?")
                        .setItems(new String[]{"Este video", "La lista de reproducción"}, (dialog, which) ->
                                showTitleDialog(which == 0 ? parsed : playlist,
                                        which == 0 ? title : "Lista de YouTube"))
                        .setNegativeButton("Cancelar", null)
                        .show();
            }
        } catch (IllegalArgumentException error) {
            toast(error.getMessage());
        }
    }

    /**
     * The buttons get null listeners when built and real ones once shown, so an invalid link keeps
     * the dialog open with an inline error instead of dismissing it. Both actions validate with
     * YoutubeLink.parse before dismissing.
     */
    private void showPasteDialog() {
        final EditText input = dialogInput("https://www.youtube.com/…", 4096);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Pegar enlace de YouTube")
                .setMessage("Abre un video, una lista o un canal, o guárdalo en favoritos.")
                .setView(wrapInput(input))
                .setNegativeButton("Cancelar", null)
                .setNeutralButton("Guardar", null)
                .setPositiveButton("Abrir", null)
                .create();
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (!authorized()) return;
                String value = input.getText().toString().trim();
                try {
                    YoutubeLink.parse(value);
                    dialog.dismiss();
                    openLink(value, null, false);
                } catch (IllegalArgumentException error) {
                    input.setError(error.getMessage());
                }
            });
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                if (!authorized()) return;
                String value = input.getText().toString().trim();
                try {
                    YoutubeLink.parse(value);
                    dialog.dismiss();
                    chooseSave(value, null);
                } catch (IllegalArgumentException error) {
                    input.setError(error.getMessage());
                }
            });
        });
        dialog.show();
    }

    /**
     * Asks for a name, defaulting by link kind and preselected for quick replacement.
     * SavedContentStore.add failures arrive as IllegalArgumentException, shown on the field, or
     * IllegalStateException, shown as a toast; success sets RESULT_OK for the calling screen.
     */
    private void showTitleDialog(final YoutubeLink link, String initialTitle) {
        final EditText input = dialogInput("Nombre para guardar", 200);
        if (empty(initialTitle)) {
            initialTitle = "video".equals(link.kind) ? "Video de YouTube"
                    : "playlist".equals(link.kind) ? "Lista de YouTube" : "Canal de YouTube";
        }
        input.setText(initialTitle);
        input.selectAll();
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Guardar en favoritos")
                .setView(wrapInput(input))
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Guardar", null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!authorized()) return;
            try {
                SavedContentStore.add(this, link, input.getText().toString());
                setResult(RESULT_OK);
                dialog.dismiss();
                toast("Guardado en tus favoritos.");
            } catch (IllegalArgumentException error) {
                input.setError(error.getMessage());
            } catch (IllegalStateException error) {
                toast(error.getMessage());
            }
        }));
        dialog.show();
    }

    /**
     * These keys must match the ones read in loadInitialContent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("catalog_mode", mode);
        outState.putString("catalog_query", query);
        outState.putString("catalog_kind", kind);
        outState.putString("catalog_url", collectionUrl);
        outState.putString("catalog_title", collectionTitle);
        outState.putString("search_input", search.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (membershipGate != null) membershipGate.onResume();
    }

    /**
     * Thumbnail loading stops whenever the screen pauses; only resumeAuthorizedContent turns it
     * back on.
     */
    @Override
    protected void onPause() {
        cancelThumbnails();
        if (membershipGate != null) membershipGate.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first so any callback arriving afterwards is ignored by receive and authorized.
        destroyed = true;
        cancelThumbnails();
        cancelRequests();
        super.onDestroy();
    }

    /**
     * Abandons in-flight work without waiting: raising the sequence makes every outstanding
     * callback stale, and clearing busy lets the next request start cleanly.
     */
    private void cancelRequests() {
        requestSequence++;
        busy = false;
        pendingDelivery = null;
        cancelTimeout();
    }

    /**
     * Disables thumbnails and cancels loads for rows currently attached; rows recycled later go
     * through the list's recycler listener.
     */
    private void cancelThumbnails() {
        thumbnailsEnabled = false;
        if (list == null || thumbnails == null) return;
        for (int index = 0; index < list.getChildCount(); index++) {
            Object row = list.getChildAt(index).getTag();
            if (row instanceof ResultRow) thumbnails.cancel(((ResultRow) row).image);
        }
    }

    private void cancelTimeout() {
        if (timeout != null) handler.removeCallbacks(timeout);
        timeout = null;
    }

    private void hideKeyboard() {
        search.clearFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * A prefix check that only routes input; openLink does the real validation. Lowercasing with
     * Locale.ROOT keeps the comparison independent of the device language.
     */
    private static boolean looksLikeLink(String input) {
        String value = input.trim().toLowerCase(Locale.ROOT);
        return value.startsWith("https://") || value.startsWith("http://") || value.startsWith("//")
                || value.startsWith("youtube.com/") || value.startsWith("www.youtube.com/")
                || value.startsWith("m.youtube.com/") || value.startsWith("music.youtube.com/")
                || value.startsWith("youtu.be/");
    }

    private static String itemTitle(AudioCatalog.Item item) {
        return empty(item.title) ? ("playlist".equals(item.kind) ? "Lista de YouTube"
                : "channel".equals(item.kind) ? "Canal de YouTube" : "Video de YouTube") : item.title;
    }

    /**
     * Whitespace-only text counts as empty.
     */
    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Example: at density 2.75, dp(48) is round(132.0), 132 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Binds items to rows, reusing the ResultRow stored in a recycled view's tag so its child
     * views are built once.
     */
    private final class ResultsAdapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public AudioCatalog.Item getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ResultRow row;
            View view;
            if (convertView == null) {
                row = new ResultRow();
                view = row.root;
                view.setTag(row);
            } else {
                view = convertView;
                row = (ResultRow) view.getTag();
            }
            final AudioCatalog.Item item = getItem(position);
            final String title = itemTitle(item);
            row.title.setText(title);
            String kindName = "playlist".equals(item.kind) ? "Lista de reproducción"
                    : "channel".equals(item.kind) ? "Canal" : "Video";
            row.detail.setText(kindName + (empty(item.artist) ? "" : " · " + item.artist));
            row.symbol.setText("playlist".equals(item.kind) ? "≡" : "channel".equals(item.kind) ? "◉" : "▶");
            boolean channel = "channel".equals(item.kind);
            int widthDp = getResources().getConfiguration().screenWidthDp;
            // Channels get a 64 dp square; other kinds scale with screen width: below 350 dp wide
            // 96 dp, below 400 dp 112 dp, otherwise 128 dp, at 16:9. Example: at 360 dp and
            // density 1, 112 wide gives 112 × 9 / 16 = 63 high.
            int thumbnailWidth = dp(channel ? 64 : widthDp < 350 ? 96 : widthDp < 400 ? 112 : 128);
            int thumbnailHeight = channel ? thumbnailWidth
                    : Math.round(thumbnailWidth * 9f / 16f);
            row.art.setLayoutParams(new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight));
            // Half the width as radius makes a channel thumbnail a circle.
            row.artBackground.setCornerRadius(channel ? thumbnailWidth / 2f : dp(10));
            // The outline must be recomputed after the radius changes so clipping follows the new
            // shape.
            row.art.invalidateOutline();
            // Thumbnails load only while enabled; otherwise the loader is told to cancel for this
            // reused image view.
            if (thumbnailsEnabled) {
                thumbnails.load(row.image, item.thumbnail, thumbnailWidth, thumbnailHeight);
            } else {
                thumbnails.cancel(row.image);
            }
            row.content.setContentDescription((("video".equals(item.kind) ? "Reproducir " : "Abrir ") + title));
            row.content.setOnClickListener(ignored -> openItem(item));
            row.save.setText("video".equals(item.kind) ? "+" : "♡");
            row.save.setContentDescription(("video".equals(item.kind)
                    ? "Guardar o agregar a playlist: " : "Guardar en favoritos: ") + title);
            // A video offers favorites or a user playlist; a collection goes straight to saving.
            row.save.setOnClickListener(ignored -> {
                try {
                    YoutubeLink link = itemLink(item);
                    if ("video".equals(link.kind)) {
                        new AlertDialog.Builder(SearchActivity.this)
                                .setTitle("Guardar canción o video")
                                .setItems(new String[]{"Guardar en favoritos", "Agregar a playlist"}, (dialog, choice) -> {
                                    if (choice == 0) chooseSave(link.url, title);
                                    else PlaylistPicker.show(SearchActivity.this, link, title, item.artist);
                                })
                                .setNegativeButton("Cancelar", null)
                                .show();
                    } else {
                        chooseSave(link.url, title);
                    }
                } catch (IllegalArgumentException error) {
                    toast(error.getMessage());
                }
            });
            return view;
        }
    }

    /**
     * Immutable snapshot of one accepted answer, kept so it can be applied later when access
     * returns.
     */
    private static final class Delivery {
        final int sequence;
        final boolean append;
        final AudioCatalog.Page page;
        final String error;

        Delivery(int sequence, boolean append, AudioCatalog.Page page, String error) {
            this.sequence = sequence;
            this.append = append;
            this.page = page;
            this.error = error;
        }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private EditText dialogInput(String hint, int maxLength) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return input;
    }

    private View wrapInput(EditText input) {
        LinearLayout wrapper = column();
        wrapper.setPadding(dp(20), dp(4), dp(20), dp(8));
        wrapper.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return wrapper;
    }

    private TextView label(String value, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    private Button button(String value, boolean filled) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(filled ? readableOn(accent) : foreground);
        button.setBackgroundTintList(ColorStateList.valueOf(filled ? accent : surface));
        return button;
    }

    /**
     * Picks black or white text for a background from its sRGB relative luminance and the contrast
     * ratios against white (luminance 1) and black (0), preferring black on a tie. Example: white
     * gives contrast 1 with white and 21 with black, so black; black gives 21 against white, so
     * white.
     */
    private static int readableOn(int color) {
        double red = linear(Color.red(color) / 255.0);
        double green = linear(Color.green(color) / 255.0);
        double blue = linear(Color.blue(color) / 255.0);
        double luminance = 0.2126 * red + 0.7152 * green + 0.0722 * blue;
        double contrastWithWhite = 1.05 / (luminance + 0.05);
        double contrastWithBlack = (luminance + 0.05) / 0.05;
        return contrastWithBlack >= contrastWithWhite ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * sRGB transfer curve: small channel values are linear, larger ones use the 2.4 power curve.
     */
    private static double linear(double value) {
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    /**
     * View holder for one result: a tappable content area, with art and text, sits beside a
     * separate save button in root.
     */
    private final class ResultRow {
        final LinearLayout root = row();
        final LinearLayout content = row();
        final FrameLayout art = new FrameLayout(SearchActivity.this);
        final ImageView image = new ImageView(SearchActivity.this);
        final GradientDrawable artBackground = new GradientDrawable();
        final TextView symbol = label("▶", 25, readableOn(accent));
        final TextView title = label("", 15, foreground);
        final TextView detail = label("", 12, muted);
        final Button save = button("♡", false);

        ResultRow() {
            root.setPadding(dp(10), dp(12), dp(4), dp(12));
            GradientDrawable rowBackground = new GradientDrawable();
            rowBackground.setColor(surface);
            rowBackground.setCornerRadius(dp(18));
            root.setBackground(rowBackground);
            content.setMinimumHeight(dp(70));
            content.setFocusable(true);

            symbol.setGravity(Gravity.CENTER);
            artBackground.setColor(accent);
            artBackground.setCornerRadius(dp(10));
            art.setBackground(artBackground);
            // Clipping to the rounded background also rounds the thumbnail image.
            art.setClipToOutline(true);
            art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // The symbol is added beneath the image, so it stays visible until a thumbnail draws
            // over it.
            art.addView(symbol, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // This starting size is replaced in getView for each item's kind and the screen width.
            content.addView(art, new LinearLayout.LayoutParams(dp(112), dp(63)));

            LinearLayout textColumn = column();
            textColumn.setPadding(dp(11), 0, dp(4), 0);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setMaxLines(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
            detail.setPadding(0, dp(6), 0, 0);
            detail.setMaxLines(2);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(title); textColumn.addView(detail);
            content.addView(textColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            root.addView(content, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

            save.setTextSize(25);
            root.addView(save, new LinearLayout.LayoutParams(dp(48), dp(54)));
        }
    }
}
