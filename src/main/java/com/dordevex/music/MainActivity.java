/*
 * Builds the app's main screen entirely in code: a header with logo and account avatar, one of
 * four tabs (home, favorites, history, settings) and a bottom navigation bar. renderScreen
 * rebuilds all of it from scratch whenever the tab, theme or accent changes. The library is the
 * bundled catalog.json plus entries from SavedContentStore, merged by id in readCatalog.
 * Favorites, history, theme and accent live in SharedPreferences and are reloaded on every resume
 * after the first. Fields such as cards, chipStrip and listScroll point into the current view
 * tree, so the render helpers must run in the order renderScreen calls them. Opening content or a
 * YouTube search hands the launch to membershipGate.verifyThen as a callback.
 */
package com.dordevex.music;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * SharedPreferences file holding the accent, dark, favorites and history keys, which are read
     * back in onCreate and onResume.
     */
    private static final String PREFS = "dordevex_music_prefs";
    /**
     * Packed ARGB int used when no accent has been stored; it is also PALETTE's first entry, so
     * the first swatch starts checked.
     */
    private static final int DEFAULT_ACCENT = -12396624;
    /**
     * Swatches for the settings grid; addSettings reads indices 0 to 7 as two rows of four, so
     * this array and PALETTE_NAMES must keep at least eight matching entries.
     */
    private static final int[] PALETTE = {-12396624, -11159297, -6649089, -1211968, -32646, -18592, -9371, -7088790};
    /**
     * Display names for PALETTE, matched by index.
     */
    private static final String[] PALETTE_NAMES = {"Menta", "Azul", "Violeta", "Rosa", "Coral", "Naranja", "Amarillo", "Lima"};

    /**
     * One library entry parsed by appendEntries; id is the key for favorites, history, dedup and
     * cover choice, and kind is compared against "playlist", "video" and "channel" to pick the
     * target screen and badge.
     */
    private static final class Playlist {
        int id;
        String title;
        String channel;
        String category;
        /**
         * Sent as the playlistId extra when kind is neither channel nor video; it may be empty.
         */
        String playlistId;
        /**
         * Sent as the videoId extra only when kind is "video".
         */
        String videoId;
        /**
         * Never empty after appendEntries: an absent or empty value becomes "playlist".
         */
        String kind;
        /**
         * Required: an entry without url throws in appendEntries and is dropped.
         */
        String url;
    }

    private SharedPreferences preferences;
    private LinearLayout root;
    /**
     * Container the card renderers fill; it is reassigned on every rebuild, and renderCards
     * returns early while it is still null.
     */
    private LinearLayout cards;
    /**
     * Chip row rebuilt by renderChips; it belongs to whichever tab was built last.
     */
    private LinearLayout chipStrip;
    /**
     * Scroll view of the current tab, settings included, used to save and restore the vertical
     * offset.
     */
    private ScrollView listScroll;
    private FrameLayout accountAvatarButton;
    private ImageView accountAvatarPhoto;
    private TextView accountAvatar;
    /**
     * False until the first onResume, which only follows onCreate's own render and so skips the
     * reload.
     */
    private boolean resumedOnce;
    /**
     * Created after the first render in onCreate, so handlers that can fire early test it for
     * null.
     */
    private MembershipGate membershipGate;
    private final List<Playlist> playlists = new ArrayList<>();
    /**
     * Insertion-ordered, so the persisted JSON array keeps the order in which favorites were
     * added.
     */
    private final Set<Integer> favoriteIds = new LinkedHashSet<>();
    /**
     * Most recent first and without duplicates: openVerifiedPlaylist moves an id to index 0 and
     * restoreCollections drops repeats.
     */
    private final List<Integer> historyIds = new ArrayList<>();
    /**
     * Heart buttons of every home carousel, tagged with their entry id, so one toggle can refresh
     * every copy of the same entry.
     */
    private final List<TextView> homeFavoriteButtons = new ArrayList<>();

    /**
     * Any of these bitmaps is null when its asset fails to load; addHeader and artworkFrame check
     * for that.
     */
    private Bitmap logo;
    private Bitmap heroArtwork;
    private Bitmap neonArtwork;
    private Bitmap relaxArtwork;

    private int screen = 0; // 0 Inicio, 1 Favoritos, 2 Historial, 3 Ajustes
    private int accent = DEFAULT_ACCENT;
    private boolean dark = true;
    /**
     * Text of the library filter on Favorites and History, matched against title, channel and
     * category.
     */
    private String query = "";
    /**
     * Text of the home search box, sent to SearchActivity; it survives rebuilds and instance
     * saves.
     */
    private String globalQuery = "";
    private String selectedCategory = "Todo";
    /**
     * Empty unless the bundled catalog failed to load; a non-empty value takes over the
     * empty-state text.
     */
    private String catalogError = "";

    /**
     * Theme colors set by resolveColors at the start of every render from the dark flag.
     */
    private int backgroundColor;
    private int surfaceColor;
    private int borderColor;
    private int textColor;
    private int mutedColor;

    /**
     * Loads stored settings and collections, decodes the artwork, restores navigation state and
     * draws the first screen; the restore must come before renderScreen so the right tab and
     * filters are built.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which renderScreen calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);

        // Writes the default once so the key exists from the first launch.
        if (!preferences.contains("accent")) {
            preferences.edit().putInt("accent", DEFAULT_ACCENT).apply();
        }

        accent = preferences.getInt("accent", DEFAULT_ACCENT);
        dark = preferences.getBoolean("dark", true);

        // Collections first, then the catalog; the first render needs both.
        restoreCollections();
        readCatalog();

        // A missing or unreadable logo leaves logo null, and addHeader then omits the image.
        try (InputStream inputStream = getAssets().open("logo.jpeg")) {
            logo = BitmapFactory.decodeStream(inputStream);
        } catch (Exception ignored) {
            logo = null;
        }

        // Larger bound for the hero banner, smaller ones for card covers; readArtwork downsamples
        // to fit.
        heroArtwork = readArtwork("music-hero.png", 1024);
        neonArtwork = readArtwork("cover-neon.png", 512);
        relaxArtwork = readArtwork("cover-relax.png", 512);

        if (savedInstanceState != null) {
            // Restaura la pantalla, búsquedas y filtros guardados.
            screen = savedInstanceState.getInt("screen", 0);
            query = savedInstanceState.getString("query", "");
            globalQuery = savedInstanceState.getString("globalQuery", "");
            selectedCategory = savedInstanceState.getString("category", "Todo");
        }

        // The first render happens before membershipGate exists; nothing in it calls the gate
        // until a tap.
        renderScreen();
        // The first callback refreshes the avatar and warms the audio catalog, the second stops
        // playback; when each one runs is decided inside MembershipGate.
        membershipGate = new MembershipGate(
            this,
            () -> {
                refreshAccountHeader();
                AudioCatalog.get(this).warmUp();
            },
            () -> {
                AudioPlaybackService.stop(this);
            }
        );

        // The saved offset is applied in a posted task after the new content has been laid out;
        // settings offsets are never saved, so that tab is skipped.
        if (savedInstanceState != null && screen != 3 && listScroll != null) {
            int restoredScroll = savedInstanceState.getInt("scroll", 0);
            listScroll.post(() -> listScroll.scrollTo(0, restoredScroll));
        }
    }

    /**
     * Forwards to the gate, then on every resume after the first reloads catalog, collections,
     * accent and theme and rebuilds the screen without losing the scroll offset.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (membershipGate != null) membershipGate.onResume();
        if (!resumedOnce) {
            resumedOnce = true;
            return;
        }
        // Al volver a la pantalla se recargan el catálogo, las colecciones y los colores.
        if (preferences != null && root != null) {
            // Conserva el desplazamiento actual.
            int savedScroll = listScroll == null ? 0 : listScroll.getScrollY();
            // Both lists are cleared and rebuilt, so entries saved and preferences changed in
            // other activities show up here.
            readCatalog();
            restoreCollections();
            accent = preferences.getInt("accent", DEFAULT_ACCENT);
            dark = preferences.getBoolean("dark", true);
            renderScreen();
            // Posted because the new scroll view has not been measured yet; ScrollView clamps an
            // offset that is past the end of the new content.
            if (listScroll != null) listScroll.post(() -> listScroll.scrollTo(0, savedScroll));
        }
    }

    @Override
    protected void onPause() {
        // The gate is told about the pause before the superclass call.
        if (membershipGate != null) membershipGate.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Guarda la navegación y el desplazamiento.
        outState.putInt("screen", screen);
        outState.putString("query", query);
        outState.putString("globalQuery", globalQuery);
        outState.putString("category", selectedCategory);
        // The settings offset is not saved, which matches onCreate skipping its restore.
        if (screen != 3 && listScroll != null) outState.putInt("scroll", listScroll.getScrollY());
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds playlists from scratch: bundled entries first, then saved ones, so on an id clash
     * the bundled entry wins.
     */
    private void readCatalog() {
        playlists.clear();
        catalogError = "";
        try (InputStream inputStream = getAssets().open("catalog.json")) {
            // Reads the whole asset into memory, 8 KiB at a time, before parsing.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) output.write(buffer, 0, read);
            // The whole buffer is decoded as UTF-8 at once; a missing "entries" array counts as a
            // failed catalog.
            JSONObject catalog = new JSONObject(output.toString("UTF-8"));
            appendEntries(catalog.getJSONArray("entries"));
        } catch (Exception exception) {
            catalogError = "No se pudo abrir el catálogo incluido en la aplicación.";
        }
        // Las entradas guardadas se añaden después del catálogo inicial.
        try {
            // A failure here only shows a toast, and whatever came from the catalog stays.
            appendEntries(SavedContentStore.load(this));
        } catch (Exception exception) {
            Toast.makeText(this, "No se pudo leer el contenido guardado.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends each object whose id is not already in playlists, filling defaults for missing text
     * fields; an entry without id or url throws and only that entry is skipped.
     */
    private void appendEntries(JSONArray catalogEntries) {
        for (int index = 0; index < catalogEntries.length(); index++) {
            try {
                JSONObject item = catalogEntries.getJSONObject(index);
                Playlist entry = new Playlist();
                entry.id = item.getInt("id");
                boolean duplicate = false;
                // Linear scan for every entry, so the first entry seen with a given id is the one
                // kept.
                for (Playlist existing : playlists) {
                    if (existing.id == entry.id) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) continue;
                // Example: an item with only id and url becomes a "playlist" titled "Contenido de
                // YouTube" by "YouTube" in category "Guardado".
                entry.title = item.optString("title", "Contenido de YouTube");
                entry.channel = item.optString("channel", "YouTube");
                entry.category = item.optString("category", "Guardado");
                entry.playlistId = item.optString("playlistId", "");
                entry.videoId = item.optString("videoId", "");
                entry.kind = item.optString("kind", "playlist");
                // optString covers a missing key, but an explicit empty string also has to fall
                // back to "playlist".
                if (entry.kind.isEmpty()) entry.kind = "playlist";
                entry.url = item.getString("url");
                playlists.add(entry);
            } catch (Exception ignored) {
                // Omite una entrada incompleta y conserva el resto del catálogo.
            }
        }
    }

    /**
     * Parses the two stored JSON arrays; a bad element stops that array's loop, keeping only the
     * ids read before it.
     */
    private void restoreCollections() {
        favoriteIds.clear();
        historyIds.clear();
        try {
            JSONArray favorites = new JSONArray(preferences.getString("favorites", "[]"));
            for (int index = 0; index < favorites.length(); index++) favoriteIds.add(favorites.getInt(index));
        } catch (Exception ignored) {}
        try {
            JSONArray history = new JSONArray(preferences.getString("history", "[]"));
            for (int index = 0; index < history.length(); index++) {
                int value = history.getInt(index);
                // Drops repeats, keeping the first and therefore most recent position.
                if (!historyIds.contains(value)) historyIds.add(value);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes both collections together after any change to either; apply() saves asynchronously.
     */
    private void persistCollections() {
        preferences.edit()
            .putString("favorites", new JSONArray(favoriteIds).toString())
            .putString("history", new JSONArray(historyIds).toString())
            .apply();
    }

    /**
     * Fixed ARGB values for the dark and light themes; each render calls this first so every view
     * built afterwards uses the current theme.
     */
    private void resolveColors() {
        backgroundColor = dark ? -16249584 : -789001;
        surfaceColor = dark ? -15590880 : -1;
        borderColor = dark ? -14076865 : -2235159;
        textColor = dark ? -525829 : -15195348;
        mutedColor = dark ? -4997431 : -11378323;
    }

    /**
     * Rebuilds the whole view tree for the current tab, theme and accent, replacing root and every
     * view field; the old tree is discarded.
     */
    private void renderScreen() {
        // The previous heart buttons belong to the discarded tree.
        homeFavoriteButtons.clear();
        resolveColors();
        getWindow().setStatusBarColor(backgroundColor);
        getWindow().setNavigationBarColor(surfaceColor);
        // Dark status bar icons in the light theme, plus dark navigation bar icons where the flag
        // exists.
        int visibilityFlags = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (!dark && Build.VERSION.SDK_INT >= 26) visibilityFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(backgroundColor);
        root.setFocusableInTouchMode(true);
        // From API 30 the window draws behind the system bars, so root is padded by the bars and
        // cutout, and at the bottom by the taller of bars or keyboard: bars of 48 px and a
        // keyboard of 800 px give 800 px.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
        } else {
            root.setFitsSystemWindows(true);
        }
        setContentView(root);
        // Asks for insets to be dispatched to the new root so the padding is set without waiting
        // for another change.
        root.requestApplyInsets();
        addHeader();
        // Either branch adds the weighted middle area between the header and the navigation bar.
        if (screen == 3) addSettings(); else addLibrary();
        // El acceso a la reproducción reciente solo aparece en Inicio.
        if (screen == 0) addContinuation();
        // Added last so it sits below the weighted content area.
        addNavigation();
    }

    /**
     * Builds the top row: an optional logo, a title block taking the remaining width, and a round
     * avatar button.
     */
    private void addHeader() {
        LinearLayout header = horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(12), dp(18), dp(14));

        if (logo != null) {
            ImageView logoView = new ImageView(this);
            logoView.setImageBitmap(logo);
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoView.setContentDescription("Logo de DORDEVEX MUSIC");
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(42), dp(42));
            logoParams.setMargins(0, 0, dp(10), 0);
            header.addView(logoView, logoParams);
        }

        LinearLayout titleBlock = vertical();
        TextView title = label("DORDEVEX MUSIC", 16, textColor, true);
        title.setLetterSpacing(0.04f);
        title.setMaxLines(1);
        titleBlock.addView(title);
        TextView subtitle = label("MÚSICA QUE TE ACOMPAÑA", 8.5f, mutedColor, false);
        subtitle.setLetterSpacing(0.13f);
        subtitle.setMaxLines(1);
        subtitle.setPadding(0, dp(5), 0, 0);
        titleBlock.addView(subtitle);
        header.addView(titleBlock, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The letter or dot sits under the photo in the same frame and shows through whenever the
        // photo has no image.
        accountAvatar = label("·", 19, contrastInk(accent), true);
        accountAvatar.setGravity(Gravity.CENTER);
        accountAvatar.setBackground(touchBackground(accent, 24));
        accountAvatarButton = new FrameLayout(this);
        accountAvatarButton.setBackground(shape(accent, 24, accent));
        // Clips the photo to the round background.
        accountAvatarButton.setClipToOutline(true);
        accountAvatarButton.setFocusable(true);
        // The profile opens directly, without the membership gate.
        accountAvatarButton.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        accountAvatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        accountAvatarButton.addView(accountAvatar, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        accountAvatarPhoto = new ImageView(this);
        accountAvatarPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        accountAvatarPhoto.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        accountAvatarButton.addView(accountAvatarPhoto, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        header.addView(accountAvatarButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
        refreshAccountHeader();

        root.addView(header);
    }

    /**
     * Shows the uppercase first letter of the account email, or a dot when there is no account or
     * email, then sets the stored avatar and swaps in the async result when it still applies.
     */
    private void refreshAccountHeader() {
        if (accountAvatar == null) return;
        MembershipApi.Account account = MembershipApi.get(this).displayAccount();
        // Locale.ROOT keeps uppercasing independent of the device language.
        String initial = account == null || account.email.isEmpty()
            ? "·"
            : account.email.substring(0, 1).toUpperCase(Locale.ROOT);
        accountAvatar.setText(initial);
        accountAvatarButton.setContentDescription("Abrir mi perfil");
        // Cleared first so a previous account's photo never lingers.
        accountAvatarPhoto.setImageDrawable(null);
        if (account == null) return;

        // Primero aparece la foto guardada; después se sustituye por la cargada en segundo plano.
        ImageView photo = accountAvatarPhoto;
        String accountId = account.id;
        photo.setImageBitmap(ProfileStore.loadAvatar(this, accountId));
        // The result is ignored when the activity is ending, when renderScreen has replaced the
        // photo view, or when the displayed account changed since the request.
        ProfileStore.loadAvatarAsync(this, accountId, (bitmap, error) -> {
            MembershipApi.Account current = MembershipApi.get(this).displayAccount();
            if (isFinishing() || isDestroyed() || photo != accountAvatarPhoto || current == null
                || !accountId.equals(current.id)) return;
            photo.setImageBitmap(bitmap);
        });
    }

    /**
     * Builds the home tab: YouTube search bar, shortcut to PlaylistsActivity, category chips, hero
     * banner and carousel sections, all inside one vertical scroll view.
     */
    private void addHome() {
        LinearLayout homeContent = vertical();
        homeContent.setPadding(dp(18), 0, dp(18), dp(18));

        LinearLayout searchBar = horizontal();
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(dp(14), dp(5), dp(5), dp(5));
        searchBar.setBackground(shape(surfaceColor, 28, borderColor));
        searchBar.addView(new LineIcon(4, mutedColor), new LinearLayout.LayoutParams(dp(21), dp(21)));
        EditText homeSearch = new EditText(this);
        homeSearch.setSingleLine(true);
        homeSearch.setTextSize(14);
        homeSearch.setTextColor(textColor);
        homeSearch.setHintTextColor(mutedColor);
        homeSearch.setHint("Música, videos o listas…");
        homeSearch.setContentDescription("Buscar música, videos, canales y listas en todo YouTube");
        homeSearch.setPadding(dp(10), 0, dp(6), 0);
        homeSearch.setBackgroundColor(Color.TRANSPARENT);
        homeSearch.setInputType(InputType.TYPE_CLASS_TEXT);
        homeSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Restores the text kept in globalQuery across rebuilds.
        homeSearch.setText(globalQuery);
        // Caps the query at 500 characters.
        homeSearch.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
        searchBar.addView(homeSearch, new LinearLayout.LayoutParams(0, dp(44), 1));
        TextView searchButton = action("Buscar", true);
        searchButton.setTextSize(12);
        searchButton.setBackground(touchBackground(accent, 23));
        // Sends the box's current text; openYouTubeSearch trims it and rejects blanks.
        searchButton.setOnClickListener(v -> openYouTubeSearch(homeSearch.getText().toString()));
        searchBar.addView(searchButton, new LinearLayout.LayoutParams(dp(68), dp(44)));
        homeContent.addView(searchBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));

        // Abre Mis playlists sin pasar por la comprobación de membresía.
        TextView playlistsShortcut = action("♫  Mis playlists", false);
        playlistsShortcut.setOnClickListener(v -> startActivity(new Intent(this, PlaylistsActivity.class)));
        LinearLayout.LayoutParams playlistsParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44));
        playlistsParams.topMargin = dp(10);
        homeContent.addView(playlistsShortcut, playlistsParams);

        // The keyboard's search key does what the Buscar button does; other actions go to the
        // default handling.
        homeSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                openYouTubeSearch(homeSearch.getText().toString());
                return true;
            }
            return false;
        });
        homeSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Only remembers the text; home does not filter cards while typing.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { globalQuery = s.toString(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        HorizontalScrollView chipsScroll = new HorizontalScrollView(this);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chipStrip = horizontal();
        chipStrip.setPadding(0, dp(14), 0, dp(14));
        chipsScroll.addView(chipStrip);
        homeContent.addView(chipsScroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        addMusicHero(homeContent);
        cards = vertical();
        homeContent.addView(cards, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        listScroll = new ScrollView(this);
        listScroll.setVerticalScrollBarEnabled(false);
        listScroll.setClipToPadding(false);
        listScroll.addView(homeContent, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll view take the space between header and
        // navigation.
        root.addView(listScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // chipStrip and cards are attached by now; these calls fill them.
        renderChips();
        renderCards(false);
    }

    /**
     * Adds a banner made of the hero image, a left-to-right shade, text and a button that searches
     * YouTube for "música".
     */
    private void addMusicHero(LinearLayout opening) {
        FrameLayout hero = artworkFrame(heroArtwork, 24, 0);
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {-234219751, -1559620584, 604376083}));
        hero.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout content = vertical();
        content.setPadding(dp(21), dp(23), dp(20), dp(21));
        TextView small = label("ENCUENTRA TU RITMO", 10, -2035216, true);
        small.setLetterSpacing(0.19f);
        content.addView(small);
        TextView heading = label("Dale play\na tu día", 33, 0xFFFFFFFF, true);
        heading.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        heading.setLineSpacing(-dp(2), 1);
        heading.setPadding(0, dp(9), 0, dp(7));
        content.addView(heading);
        TextView detail = label("Descubre música y listas\npara cada momento.", 14, -920072, false);
        detail.setLineSpacing(dp(2), 1);
        content.addView(detail);
        TextView heroButton = action("▶  Explorar música", true);
        heroButton.setBackground(touchBackground(accent, 24));
        heroButton.setOnClickListener(v -> openYouTubeSearch("música"));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(178), dp(48));
        buttonParams.topMargin = dp(17);
        content.addView(heroButton, buttonParams);
        hero.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // Con texto ampliado, la imagen gana altura hasta 1,6 veces la base.
        float fontScale = Math.max(1f, Math.min(1.6f, getResources().getConfiguration().fontScale));
        opening.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, dp(265 * fontScale)));
    }

    /**
     * Fills cards on home with up to three carousels built from the filtered list (recent history,
     * music categories, all visible entries), or with an empty state when nothing matches.
     */
    private void renderHomeSections() {
        List<Playlist> source = visiblePlaylists();
        List<Playlist> recent = new ArrayList<>();
        // Walks history from most recent, keeps entries still visible under the current chip, and
        // stops at eight.
        for (Integer id : historyIds) {
            for (Playlist playlist : source) {
                if (playlist.id == id) {
                    recent.add(playlist);
                    break;
                }
            }
            if (recent.size() == 8) break;
        }
        if (!recent.isEmpty()) addCarousel("Escuchado recientemente", recent, "Ver todo", () -> navigate(2));

        // Hasta ocho entradas cuya categoría empieza por "música".
        List<Playlist> curated = new ArrayList<>();
        for (Playlist playlist : source) {
            // normalize strips accents and case, so a category "Música · Pop" becomes "musica ·
            // pop" and matches.
            if (normalize(playlist.category).startsWith("musica")) curated.add(playlist);
            if (curated.size() == 8) break;
        }
        // The action searches YouTube for a fixed music query.
        if (!curated.isEmpty()) addCarousel("Para descubrir", curated, "Buscar más", () ->
            openYouTubeSearch("música listas de reproducción"));

        if (!source.isEmpty()) {
            addCarousel(
                "Todo".equals(selectedCategory) ? "Explora tus listas" : selectedCategory,
                source,
                "YouTube",
                () -> openYouTubeSearch("Todo".equals(selectedCategory) ? "listas de reproducción" : selectedCategory)
            );
        } else {
            TextView empty = label("Tu colección", 21, textColor, true);
            empty.setPadding(0, dp(26), 0, dp(14));
            cards.addView(empty);
            addEmptyState();
        }

        TextView finalHint = label("Guarda lo que descubras en YouTube y tenlo a mano en Favoritos.", 12, mutedColor, false);
        finalHint.setPadding(0, dp(22), 0, dp(4));
        finalHint.setLineSpacing(dp(3), 1);
        cards.addView(finalHint);
    }

    /**
     * Adds a section header with a tappable action link, then a horizontal row of cover cards;
     * each card opens its entry and carries a type badge, a heart toggle and a play mark.
     */
    private void addCarousel(String heading, List<Playlist> items, String action, Runnable openAction) {
        LinearLayout sectionHeader = horizontal();
        sectionHeader.setGravity(Gravity.CENTER_VERTICAL);
        sectionHeader.setPadding(0, dp(23), 0, dp(13));
        TextView label = label(heading, 20, textColor, true);
        label.setMaxLines(2);
        sectionHeader.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView actionButton = label(action + "  ›", 12, mutedColor, false);
        actionButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionButton.setPadding(dp(10), dp(8), 0, dp(8));
        actionButton.setOnClickListener(v -> openAction.run());
        actionButton.setContentDescription(action + ": " + heading);
        sectionHeader.addView(actionButton, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));
        cards.addView(sectionHeader);

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout carousel = horizontal();
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int dpWidth = Math.round((float) displayWidth / getResources().getDisplayMetrics().density);
        // Card width in dp aims at about 2.1 cards across the screen minus 48 dp of margins,
        // clamped to 140 to 180: a 411 dp screen gives round(363 / 2.1) = 173 dp.
        int cardWidth = Math.min(180, Math.max(140, Math.round((dpWidth - 48) / 2.1f)));
        for (int index = 0; index < items.size(); index++) {
            Playlist item = items.get(index);
            LinearLayout card = vertical();
            // The entry id picks both the cover bitmap and the fallback gradient by parity.
            FrameLayout cover = artworkFrame(coverFor(item), 13, item.id);
            TextView badge = label(contentType(item).toUpperCase(Locale.ROOT), 8, 0xFFFFFFFF, true);
            badge.setLetterSpacing(0.06f);
            badge.setPadding(dp(7), dp(4), dp(7), dp(4));
            badge.setBackground(shape(-1072621795, 6, Color.TRANSPARENT));
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            badgeParams.setMargins(dp(8), dp(8), dp(8), 0);
            cover.addView(badge, badgeParams);

            TextView favorite = label(favoriteIds.contains(item.id) ? "\u2665" : "\u2661", 22, 0xFFFFFFFF, false);
            favorite.setGravity(Gravity.CENTER);
            // The boxed id tag lets the click handler find every heart for the same entry.
            favorite.setTag(item.id);
            homeFavoriteButtons.add(favorite);
            favorite.setBackground(touchBackground(-904849376, 22));
            favorite.setContentDescription((favoriteIds.contains(item.id) ? "Quitar de favoritos: " : "Añadir a favoritos: ") + item.title);
            favorite.setOnClickListener(v -> {
                // Set.remove takes an Object, so the int id is boxed and removed by value.
                if (favoriteIds.contains(item.id)) favoriteIds.remove(item.id); else favoriteIds.add(item.id);
                persistCollections();
                // The same entry can appear in several carousels, so every heart with the same tag
                // is updated without rebuilding the screen.
                for (TextView button : homeFavoriteButtons) {
                    if (Integer.valueOf(item.id).equals(button.getTag())) {
                        button.setText(favoriteIds.contains(item.id) ? "\u2665" : "\u2661");
                        button.setContentDescription((favoriteIds.contains(item.id) ? "Quitar de favoritos: " : "Añadir a favoritos: ") + item.title);
                    }
                }
            });
            FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.RIGHT);
            favoriteParams.setMargins(0, dp(4), dp(4), 0);
            cover.addView(favorite, favoriteParams);
            FrameLayout smallPlay = playMark(-720234724, 0xFFFFFFFF, 34);
            FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.BOTTOM | Gravity.RIGHT);
            playParams.setMargins(0, 0, dp(8), dp(8));
            cover.addView(smallPlay, playParams);
            // The cover is 8 dp shorter than the card is wide.
            card.addView(cover, new LinearLayout.LayoutParams(MATCH_PARENT, dp(cardWidth - 8)));
            TextView playlistTitle = label(item.title, 14, textColor, true);
            playlistTitle.setPadding(dp(1), dp(9), dp(1), dp(3));
            playlistTitle.setMaxLines(2);
            // Two fixed lines keep the cards of a carousel aligned whatever the title length.
            playlistTitle.setMinLines(2);
            playlistTitle.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(playlistTitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            TextView channel = label(item.channel, 12, mutedColor, false);
            channel.setSingleLine(true);
            channel.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(channel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            card.setOnClickListener(v -> openPlaylist(item));
            card.setContentDescription("Abrir " + contentType(item).toLowerCase(Locale.ROOT) + ": " + item.title + ", " + item.channel);
            card.setFocusable(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(cardWidth), WRAP_CONTENT);
            // No trailing margin after the last card.
            if (index < items.size() - 1) params.rightMargin = dp(12);
            carousel.addView(card, params);
        }
        scroll.addView(carousel);
        cards.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Adds a strip above the navigation: the live player when the playback snapshot has a URL and
     * is not stopped, otherwise the most recent history entry that is not a channel, and nothing
     * when neither exists.
     */
    private void addContinuation() {
        AudioPlaybackService.Snapshot current = AudioPlaybackService.snapshot();
        // Both conditions are needed: a URL alone does not show the player while playback is
        // stopped.
        if (!current.canonicalYoutubeUrl.isEmpty() && current.state != AudioPlaybackService.State.STOPPED) {
            LinearLayout playerStrip = horizontal();
            playerStrip.setGravity(Gravity.CENTER_VERTICAL);
            playerStrip.setPadding(dp(12), dp(8), dp(12), dp(8));
            playerStrip.setBackground(shape(surfaceColor, 16, borderColor));
            playerStrip.addView(
                artworkFrame(neonArtwork, 8, 0),
                new LinearLayout.LayoutParams(dp(44), dp(44))
            );
            LinearLayout details = vertical();
            details.setPadding(dp(12), 0, dp(9), 0);
            details.addView(label(current.isPlaying() ? "Reproduciendo ahora" : "Tu reproductor", 10, mutedColor, false));
            TextView title = label(current.title, 13, textColor, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(title);
            playerStrip.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            playerStrip.addView(playMark(accent, contrastInk(accent), 38), new LinearLayout.LayoutParams(dp(38), dp(38)));
            // Reopening the player goes through the membership gate like any other playback.
            playerStrip.setOnClickListener(v -> membershipGate.verifyThen(() ->
                startActivity(new Intent(this, PlayerActivity.class).putExtra("audio_service_view", true))));
            playerStrip.setContentDescription("Abrir reproductor: " + current.title);
            LinearLayout.LayoutParams audioParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            audioParams.setMargins(dp(12), dp(2), dp(12), dp(4));
            root.addView(playerStrip, audioParams);
            return;
        }

        Playlist history = null;
        // Searches all playlists rather than the filtered view, so chips never hide this row;
        // channels are skipped because they open in search.
        for (Integer id : historyIds) {
            for (Playlist item : playlists) {
                if (item.id == id && !"channel".equals(item.kind)) {
                    history = item;
                    break;
                }
            }
            if (history != null) break;
        }
        if (history == null) return;

        LinearLayout row = horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setBackground(shape(surfaceColor, 16, borderColor));
        row.addView(artworkFrame(coverFor(history), 8, history.id), new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout text = vertical();
        text.setPadding(dp(12), 0, dp(9), 0);
        text.addView(label("Continuar escuchando", 10, mutedColor, false));
        TextView title = label(history.title, 13, textColor, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(playMark(accent, contrastInk(accent), 38), new LinearLayout.LayoutParams(dp(38), dp(38)));
        // Effectively final copy for the lambda.
        Playlist selected = history;
        row.setOnClickListener(v -> openPlaylist(selected));
        row.setContentDescription("Volver a abrir en el reproductor: " + selected.title);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(dp(12), dp(2), dp(12), dp(4));
        root.addView(row, params);
    }

    /**
     * Builds the Favorites and History tabs, handing home to addHome: a title, a library search
     * box, chips and a card list in one scroll view.
     */
    private void addLibrary() {
        if (screen == 0) {
            addHome();
            return;
        }
        LinearLayout content = vertical();
        content.setPadding(dp(20), dp(8), dp(20), 0);
        content.addView(label(screen == 1 ? "Tus favoritos" : screen == 2 ? "Vuelve a disfrutar" : "Busca en todo YouTube", 25, textColor, true));
        TextView subtitle = label(
            screen == 1 ? "Videos, canales y listas que quieres tener a mano." :
                screen == 2 ? "Lo que has abierto, empezando por lo más reciente." :
                "Descubre música, videos, canales y listas. Necesitas conexión.",
            13,
            mutedColor,
            false
        );
        subtitle.setPadding(0, dp(7), 0, dp(17));
        content.addView(subtitle);

        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTextColor(textColor);
        search.setHintTextColor(mutedColor);
        search.setHint(screen == 0 ? "Videos, canciones, canales y listas" : "Buscar en tu biblioteca");
        search.setContentDescription(screen == 0
            ? "Buscar videos, canciones, canales y listas en todo YouTube"
            : "Buscar en tu biblioteca por título, creador o categoría");
        search.setPadding(dp(16), 0, dp(16), 0);
        search.setBackground(shape(surfaceColor, 16, borderColor));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        // Each tab keeps its own text: globalQuery for home, query for the library.
        search.setText(screen == 0 ? globalQuery : query);
        content.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (screen == 0) {
                    openYouTubeSearch(search.getText().toString());
                    return true;
                }
                // Library tabs already filter while typing, so the search key only closes the
                // keyboard.
                hideKeyboard();
                search.clearFocus();
                return true;
            }
            return false;
        });
        if (screen == 0) {
            TextView searchAction = action("Buscar en YouTube  →", true);
            searchAction.setOnClickListener(v -> openYouTubeSearch(search.getText().toString()));
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
            searchParams.topMargin = dp(10);
            content.addView(searchAction, searchParams);
            TextView explore = action("Explorar YouTube", false);
            explore.setOnClickListener(v -> openYouTubePage("https://m.youtube.com/"));
            LinearLayout.LayoutParams exploreParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
            exploreParams.topMargin = dp(9);
            content.addView(explore, exploreParams);
            TextView libraryTitle = label("Tu biblioteca", 21, textColor, true);
            libraryTitle.setPadding(0, dp(25), 0, dp(5));
            content.addView(libraryTitle);
            TextView libraryHint = label("Listas para empezar y contenido que guardes de YouTube.", 13, mutedColor, false);
            libraryHint.setPadding(0, 0, 0, dp(2));
            content.addView(libraryHint);
        }

        HorizontalScrollView chipsScroll = new HorizontalScrollView(this);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chipsScroll.setClipToPadding(false);
        chipStrip = horizontal();
        chipStrip.setPadding(0, dp(12), 0, dp(12));
        chipsScroll.addView(chipStrip);
        content.addView(chipsScroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        cards = vertical();
        cards.setPadding(0, dp(1), 0, dp(16));
        content.addView(cards, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // fillViewport stretches short content to the visible height.
        listScroll = new ScrollView(this);
        listScroll.setFillViewport(true);
        listScroll.setClipToPadding(false);
        listScroll.setVerticalScrollBarEnabled(false);
        listScroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(listScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        renderChips();
        renderCards(false);

        // Attached after setText above, so the restored text triggers no render of its own.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (screen == 0) {
                    globalQuery = s.toString();
                } else {
                    // Every keystroke rebuilds the card list from visiblePlaylists and scrolls
                    // back to the top.
                    query = s.toString();
                    renderCards(false);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void renderChips() {
        chipStrip.removeAllViews();
        // LinkedHashSet drops repeated groups and keeps first-seen order.
        Set<String> groups = new LinkedHashSet<>();
        groups.add("Todo");
        // Chips come from the whole catalog, not the current tab, so on Favorites a chip may match
        // no entry.
        for (Playlist playlist : playlists) groups.add(categoryGroup(playlist.category));
        for (String group : groups) {
            boolean selected = selectedCategory.equals(group);
            TextView chip = label(group, 13, selected ? contrastInk(accent) : textColor, selected);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(15), 0, dp(15), 0);
            chip.setBackground(touchBackground(selected ? accent : surfaceColor, 22));
            chip.setContentDescription("Filtrar por " + group + (selected ? ", seleccionado" : ""));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
            params.setMargins(0, 0, dp(8), 0);
            chipStrip.addView(chip, params);
            chip.setOnClickListener(v -> {
                selectedCategory = group;
                hideKeyboard();
                renderChips();
                renderCards(true);
            });
        }
    }

    /**
     * Returns the text before the first '·', trimmed, or the whole category trimmed: "Música ·
     * Pop" gives "Música" and "Podcast" gives "Podcast".
     */
    private String categoryGroup(String category) {
        int separator = category.indexOf('·');
        return (separator >= 0 ? category.substring(0, separator) : category).trim();
    }

    /**
     * Returns the entries for the current tab, filtered by chip and, on library tabs, by text;
     * History keeps history order and the other tabs keep catalog order.
     */
    private List<Playlist> visiblePlaylists() {
        List<Playlist> collection = new ArrayList<>();
        if (screen == 2) {
            // History ids with no matching entry are skipped.
            for (Integer id : historyIds) {
                for (Playlist item : playlists) {
                    if (item.id == id) {
                        collection.add(item);
                        break;
                    }
                }
            }
        } else {
            for (Playlist item : playlists) {
                if (screen == 1 && !favoriteIds.contains(item.id)) continue;
                collection.add(item);
            }
        }

        // Home never applies the text filter, and an empty clean string matches everything.
        String clean = screen == 0 ? "" : normalize(query.trim());
        List<Playlist> filtered = new ArrayList<>();
        for (Playlist item : collection) {
            if (!selectedCategory.equals("Todo") && !categoryGroup(item.category).equals(selectedCategory)) continue;
            // Both sides are normalized, so the query "cafe" matches a title "Café".
            String haystack = normalize(item.title + " " + item.channel + " " + item.category);
            if (!clean.isEmpty() && !haystack.contains(clean)) continue;
            filtered.add(item);
        }
        return filtered;
    }

    /**
     * Clears and refills cards for the current tab, then restores the scroll offset in a posted
     * task, or goes to the top when preserveScroll is false.
     */
    private void renderCards(boolean preserveScroll) {
        // Before any home or library tab has been built there is nothing to fill.
        if (cards == null) return;
        int previousScroll = preserveScroll ? listScroll.getScrollY() : 0;
        cards.removeAllViews();
        if (screen == 0) {
            // The home carousels add their hearts again, so the old list is emptied first.
            homeFavoriteButtons.clear();
            renderHomeSections();
            listScroll.post(() -> listScroll.scrollTo(0, previousScroll));
            return;
        }
        List<Playlist> filtered = visiblePlaylists();
        // The count says LISTA or LISTAS only when every entry is a playlist; an empty list also
        // passes, giving "0 LISTAS".
        boolean list = true;
        for (Playlist item : filtered) {
            if (!"playlist".equals(item.kind)) {
                list = false;
                break;
            }
        }
        String suffix = list
            ? (filtered.size() == 1 ? " LISTA" : " LISTAS")
            : (filtered.size() == 1 ? " ELEMENTO" : " ELEMENTOS");
        TextView count = label(filtered.size() + suffix, 11, mutedColor, true);
        count.setLetterSpacing(0.10f);
        count.setPadding(0, 0, 0, dp(12));
        cards.addView(count);
        if (filtered.isEmpty()) {
            addEmptyState();
        } else {
            for (Playlist item : filtered) addPlaylistCard(item);
        }
        listScroll.post(() -> listScroll.scrollTo(0, previousScroll));
    }

    /**
     * Adds a centered card explaining the empty list, where a catalog error wins over active
     * filters and filters win over the tab; a button clears filters or goes home.
     */
    private void addEmptyState() {
        LinearLayout empty = vertical();
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(25), dp(35), dp(25), dp(35));
        empty.setBackground(shape(surfaceColor, 22, borderColor));
        // && binds tighter than ||, so a selected chip counts as a filter on every tab, while the
        // text query counts only away from home.
        boolean filtered = screen != 0 && !query.trim().isEmpty() || !selectedCategory.equals("Todo");
        String title;
        String detail;
        if (!catalogError.isEmpty()) {
            title = "Catálogo no disponible";
            detail = catalogError;
        } else if (filtered) {
            title = "Sin coincidencias en tu biblioteca";
            detail = "Prueba otro título, creador o categoría. Desde Inicio puedes buscar en todo YouTube.";
        } else if (screen == 1) {
            title = "Aquí van tus favoritos";
            detail = "Toca un corazón o guarda contenido mientras exploras YouTube.";
        } else if (screen == 2) {
            title = "Tu historia empieza aquí";
            detail = "Cuando abras contenido de tu biblioteca, lo encontrarás aquí para volver a él.";
        } else {
            title = "Tu biblioteca está vacía";
            detail = "Explora YouTube y guarda los videos, canales o listas que te gusten.";
        }
        TextView icon = label(screen == 1 ? "♡" : screen == 2 ? "↺" : "≡", 42, mutedColor, false);
        icon.setGravity(Gravity.CENTER);
        empty.addView(icon);
        TextView heading = label(title, 20, textColor, true);
        heading.setGravity(Gravity.CENTER);
        heading.setPadding(0, dp(12), 0, dp(10));
        empty.addView(heading);
        TextView body = label(detail, 14, mutedColor, false);
        body.setGravity(Gravity.CENTER);
        body.setLineSpacing(dp(3), 1);
        empty.addView(body);
        // On home without filters there is nothing to clear or leave, so no button is shown.
        if (filtered || screen != 0) {
            TextView button = action(filtered ? "Quitar filtros" : "Ir a Inicio", true);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
            buttonParams.topMargin = dp(24);
            empty.addView(button, buttonParams);
            // Clearing filters keeps the tab, while "Ir a Inicio" also switches to home; a full
            // render resets the search box text as well.
            button.setOnClickListener(v -> {
                query = "";
                selectedCategory = "Todo";
                if (!filtered) screen = 0;
                hideKeyboard();
                renderScreen();
            });
        }
        cards.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Adds a full-width row card: cover with play mark, title, channel, a type and category line,
     * and a heart toggle.
     */
    private void addPlaylistCard(Playlist item) {
        LinearLayout card = horizontal();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(10), dp(12), dp(8), dp(12));
        card.setBackground(shape(surfaceColor, 16, borderColor));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardParams.bottomMargin = dp(12);
        cards.addView(card, cardParams);

        FrameLayout art = artworkFrame(coverFor(item), 10, item.id);
        FrameLayout smallPlay = playMark(-720234724, 0xFFFFFFFF, 30);
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.BOTTOM | Gravity.RIGHT);
        playParams.setMargins(0, 0, dp(6), dp(6));
        art.addView(smallPlay, playParams);
        art.setOnClickListener(v -> openPlaylist(item));
        art.setContentDescription("Abrir " + item.title);
        card.addView(art, new LinearLayout.LayoutParams(dp(84), dp(84)));

        LinearLayout details = vertical();
        details.setPadding(dp(12), 0, dp(5), 0);
        TextView title = label(item.title, 15, textColor, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(title);
        TextView channel = label(item.channel, 12, mutedColor, false);
        channel.setSingleLine(true);
        channel.setEllipsize(TextUtils.TruncateAt.END);
        channel.setPadding(0, dp(5), 0, dp(5));
        details.addView(channel);
        // accentInk uses the accent only when it contrasts enough with the card surface.
        TextView category = label(contentType(item) + " · " + categoryGroup(item.category) + "  ›", 10, accentInk(surfaceColor), true);
        category.setMaxLines(2);
        details.addView(category);
        details.setOnClickListener(v -> openPlaylist(item));
        card.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        boolean favorite = favoriteIds.contains(item.id);
        TextView favoriteButton = label(favorite ? "\u2665" : "\u2661", 26, textColor, false);
        favoriteButton.setGravity(Gravity.CENTER);
        // A favorite gets an accent-filled heart in contrasting ink.
        favoriteButton.setBackground(touchBackground(favorite ? accent : surfaceColor, 24));
        if (favorite) favoriteButton.setTextColor(contrastInk(accent));
        favoriteButton.setContentDescription((favorite ? "Quitar de favoritos: " : "Añadir a favoritos: ") + item.title);
        favoriteButton.setOnClickListener(v -> {
            if (favoriteIds.contains(item.id)) favoriteIds.remove(item.id); else favoriteIds.add(item.id);
            persistCollections();
            // Rebuilds the list keeping the scroll offset; on Favorites an unliked entry
            // disappears.
            renderCards(true);
        });
        card.addView(favoriteButton, new LinearLayout.LayoutParams(dp(44), dp(48)));
    }

    /**
     * Hands the open to membershipGate.verifyThen; before the gate exists the tap does nothing.
     */
    private void openPlaylist(Playlist item) {
        if (membershipGate == null) return;
        membershipGate.verifyThen(() -> openVerifiedPlaylist(item));
    }

    /**
     * Builds the intent by kind: channels go to SearchActivity with their URL, videos to
     * PlayerActivity with videoId, anything else to PlayerActivity with playlistId; title and url
     * are always added.
     */
    private void openVerifiedPlaylist(Playlist item) {
        hideKeyboard();
        // Los canales se abren en la búsqueda con su URL; videos y listas, en el reproductor.
        Intent intent = new Intent(this, "channel".equals(item.kind) ? SearchActivity.class : PlayerActivity.class);
        if ("channel".equals(item.kind)) {
            intent.putExtra("initialUrl", item.url);
        } else if ("video".equals(item.kind)) {
            intent.putExtra("videoId", item.videoId);
        } else {
            intent.putExtra("playlistId", item.playlistId);
        }
        intent.putExtra("title", item.title);
        intent.putExtra("url", item.url);
        try {
            // History changes only after startActivity returns without throwing.
            startActivity(intent);
            // Boxed so List.remove removes the value rather than the element at that index; the id
            // then moves to the front.
            historyIds.remove(Integer.valueOf(item.id));
            historyIds.add(0, item.id);
            persistCollections();
            // On History the new order shows at once.
            if (screen == 2) renderCards(true);
        } catch (Exception exception) {
            Toast.makeText(this, "No se pudo abrir este contenido.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Trims the query, stores it in globalQuery and launches SearchActivity with it; a blank query
     * only shows a toast.
     */
    private void openYouTubeSearch(String rawQuery) {
        globalQuery = rawQuery.trim();
        if (globalQuery.isEmpty()) {
            Toast.makeText(this, "Escribe qué quieres buscar o toca Explorar YouTube.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        intent.putExtra("query", globalQuery);
        launchSearch(intent);
    }

    /**
     * Opens SearchActivity on a given page instead of a query; launchSearch applies the membership
     * check.
     */
    private void openYouTubePage(String url) {
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        intent.putExtra("initialUrl", url);
        launchSearch(intent);
    }

    /**
     * Like openPlaylist, leaves the launch to the gate and does nothing before the gate exists.
     */
    private void launchSearch(Intent intent) {
        if (membershipGate == null) return;
        membershipGate.verifyThen(() -> launchVerifiedSearch(intent));
    }

    private void launchVerifiedSearch(Intent intent) {
        hideKeyboard();
        try {
            startActivity(intent);
        } catch (Exception exception) {
            Toast.makeText(this, "No se pudo abrir YouTube dentro de la app.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the settings tab: account card, dark mode switch, accent palette with a custom color,
     * history clearing, about text and licenses.
     */
    private void addSettings() {
        ScrollView settingsScroll = new ScrollView(this);
        // Registered as listScroll so onResume keeps the offset; instance saves skip this tab.
        listScroll = settingsScroll;
        settingsScroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = vertical();
        content.setPadding(dp(20), dp(8), dp(20), dp(24));
        content.addView(label("Hazla tuya", 27, textColor, true));
        TextView subtitle = label("Elige cómo se ve DORDEVEX MUSIC en este dispositivo.", 14, mutedColor, false);
        subtitle.setPadding(0, dp(8), 0, dp(24));
        content.addView(subtitle);

        LinearLayout accountCard = settingsCard();
        accountCard.addView(label("Mi cuenta", 19, textColor, true));
        MembershipApi.Account profileAccount = MembershipApi.get(this).displayAccount();
        // Shows the email and membership label when an account is displayed, otherwise a prompt.
        TextView accountDetail = label(
            profileAccount == null
                ? "Consulta tu membresía y activa una clave."
                : profileAccount.email + "\n" + profileAccount.membership.label(),
            14, mutedColor, false);
        accountDetail.setPadding(0, dp(8), 0, dp(14));
        accountCard.addView(accountDetail);
        TextView accountButton = action("Ver cuenta y membresía", true);
        // Account and profile screens open directly, without the membership gate.
        accountButton.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        accountCard.addView(accountButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        TextView ownProfileButton = action("Mi perfil y foto", false);
        ownProfileButton.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        LinearLayout.LayoutParams profileParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
        profileParams.topMargin = dp(10);
        accountCard.addView(ownProfileButton, profileParams);
        addSettingsCard(content, accountCard);

        LinearLayout themeCard = settingsCard();
        LinearLayout themeRow = horizontal();
        themeRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout themeLabels = vertical();
        themeLabels.addView(label("Modo oscuro", 17, textColor, true));
        TextView themeStatus = label(dark ? "Activado" : "Desactivado · modo claro", 13, mutedColor, false);
        themeStatus.setPadding(0, dp(5), 0, 0);
        themeLabels.addView(themeStatus);
        themeRow.addView(themeLabels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Switch modeSwitch = new Switch(this);
        modeSwitch.setChecked(dark);
        modeSwitch.setContentDescription("Modo oscuro");
        modeSwitch.setMinimumHeight(dp(48));
        modeSwitch.setThumbTintList(ColorStateList.valueOf(dark ? accent : mutedColor));
        // Saves the flag and rebuilds the whole screen so every view takes the new theme.
        modeSwitch.setOnCheckedChangeListener((button, enabled) -> {
            dark = enabled;
            preferences.edit().putBoolean("dark", dark).apply();
            renderScreen();
        });
        themeRow.addView(modeSwitch);
        themeCard.addView(themeRow);
        addSettingsCard(content, themeCard);

        LinearLayout colorCard = settingsCard();
        colorCard.addView(label("Tu color", 19, textColor, true));
        TextView colorHint = label("Para botones, favoritos y opciones seleccionadas.", 13, mutedColor, false);
        colorHint.setPadding(0, dp(7), 0, dp(15));
        colorCard.addView(colorHint);

        // Two rows of four swatches cover PALETTE indices 0 to 7: row 1, column 2 is index 6.
        for (int rowIndex = 0; rowIndex < 2; rowIndex++) {
            LinearLayout paletteRow = horizontal();
            for (int column = 0; column < 4; column++) {
                int paletteIndex = rowIndex * 4 + column;
                LinearLayout swatchBox = vertical();
                swatchBox.setGravity(Gravity.CENTER);
                swatchBox.setPadding(0, dp(5), 0, dp(10));
                // The check mark appears only when the accent equals a palette entry exactly, so a
                // custom color checks none.
                TextView swatch = label(accent == PALETTE[paletteIndex] ? "✓" : "", 23, contrastInk(PALETTE[paletteIndex]), true);
                swatch.setGravity(Gravity.CENTER);
                swatch.setBackground(touchBackground(PALETTE[paletteIndex], 24));
                swatch.setContentDescription("Color " + PALETTE_NAMES[paletteIndex] + (accent == PALETTE[paletteIndex] ? ", seleccionado" : ""));
                swatchBox.addView(swatch, new LinearLayout.LayoutParams(dp(48), dp(48)));
                TextView swatchLabel = label(PALETTE_NAMES[paletteIndex], 11, mutedColor, false);
                swatchLabel.setPadding(0, dp(6), 0, 0);
                swatchBox.addView(swatchLabel);
                // The swatch and its box share the listener so the whole cell is tappable.
                View.OnClickListener selectColor = v -> saveAccent(PALETTE[paletteIndex]);
                swatch.setOnClickListener(selectColor);
                swatchBox.setOnClickListener(selectColor);
                paletteRow.addView(swatchBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            colorCard.addView(paletteRow);
        }

        // Shows the current accent as #RRGGBB.
        TextView customColor = action("Crear mi color  ·  " + hex(accent), false);
        customColor.setOnClickListener(v -> showColorDialog());
        colorCard.addView(customColor, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));

        TextView preview = action("Así se verá tu selección  ✓", true);
        // A sample of the primary button style, not a control.
        preview.setClickable(false);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
        previewParams.topMargin = dp(12);
        colorCard.addView(preview, previewParams);
        addSettingsCard(content, colorCard);

        LinearLayout libraryCard = settingsCard();
        libraryCard.addView(label("Tu biblioteca", 19, textColor, true));
        TextView libraryHint = label("Tus favoritos, historial y colores se guardan en este dispositivo.", 14, mutedColor, false);
        libraryHint.setPadding(0, dp(8), 0, dp(14));
        libraryCard.addView(libraryHint);
        TextView clearHistory = action("Borrar historial", false);
        clearHistory.setOnClickListener(v -> confirmClearHistory());
        libraryCard.addView(clearHistory, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        addSettingsCard(content, libraryCard);

        TextView aboutText = label(
            "DORDEVEX MUSIC · Versión 0.8.0\n" +
                "Busca y explora YouTube con conexión a internet. Tu biblioteca reúne las listas iniciales y el contenido que guardas. Video de la canción, pantalla completa y controles en segundo plano.",
            12, mutedColor, false);
        aboutText.setLineSpacing(dp(5), 1);
        aboutText.setPadding(dp(3), dp(10), dp(3), 0);
        content.addView(aboutText);
        TextView licensesButton = action("Licencias de componentes", false);
        licensesButton.setOnClickListener(v -> showAudioLicenses());
        LinearLayout.LayoutParams licensesParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
        licensesParams.topMargin = dp(16);
        content.addView(licensesButton, licensesParams);
        settingsScroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(settingsScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * Forces full opacity before storing, then rebuilds so every view takes the color.
     */
    private void saveAccent(int selectedColor) {
        accent = selectedColor | 0xFF000000;
        preferences.edit().putInt("accent", accent).apply();
        renderScreen();
    }

    /**
     * Reads both license assets into one buffer, with two newlines after each, and shows the text
     * in a scrolling, selectable dialog; if either asset fails, only a toast appears.
     */
    private void showAudioLicenses() {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (String assetName : new String[]{"THIRD_PARTY_LICENSES.txt", "ANDROID_THIRD_PARTY_LICENSES.txt"}) {
                try (InputStream input = getAssets().open(assetName)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    output.write('\n');
                    output.write('\n');
                }
            }

            // Decoded once at the end, so multi-byte characters split across reads come out whole.
            TextView content = label(new String(output.toByteArray(), StandardCharsets.UTF_8), 12, textColor, false);
            content.setPadding(dp(20), dp(16), dp(20), dp(16));
            content.setTextIsSelectable(true);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(content);
            new AlertDialog.Builder(this)
                .setTitle("Licencias")
                .setView(scroll)
                .setPositiveButton("Cerrar", null)
                .show();
        } catch (Exception exception) {
            Toast.makeText(this, "No se pudieron abrir las licencias.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a dialog with three 0 to 255 sliders seeded from the accent; the shared rgb array
     * feeds both the live preview and the color saved by "Usar color", and Cancel discards it.
     */
    @SuppressWarnings("deprecation")
    private void showColorDialog() {
        // The dialog theme follows the app's dark flag.
        ContextThemeWrapper dialogContext = new ContextThemeWrapper(
            this,
            dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert
        );
        LinearLayout dialogLayout = new LinearLayout(dialogContext);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(dp(22), dp(12), dp(22), dp(8));

        // Changed by the sliders and read only when the preview refreshes or the positive button
        // is pressed.
        int[] rgb = new int[]{Color.red(accent), Color.green(accent), Color.blue(accent)};
        TextView preview = new TextView(dialogContext);
        preview.setGravity(Gravity.CENTER);
        preview.setTextSize(16);
        preview.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        dialogLayout.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));

        Runnable refreshPreview = () -> {
            int previewColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
            preview.setBackground(shape(previewColor, 16, borderColor));
            preview.setTextColor(contrastInk(previewColor));
            preview.setText("Tu color  " + hex(previewColor));
        };

        String[] channelNames = new String[]{"Rojo", "Verde", "Azul"};
        for (int channel = 0; channel < 3; channel++) {
            TextView channelLabel = new TextView(dialogContext);
            channelLabel.setTextColor(textColor);
            channelLabel.setTextSize(14);
            channelLabel.setPadding(0, dp(20), 0, dp(4));
            channelLabel.setText(channelNames[channel] + ": " + rgb[channel]);
            dialogLayout.addView(channelLabel);

            SeekBar seek = new SeekBar(dialogContext);
            seek.setMax(255);
            // Set before the listener is attached, so seeding triggers no refresh; refreshPreview
            // runs once after the loop.
            seek.setProgress(rgb[channel]);
            seek.setContentDescription(channelNames[channel]);
            seek.setProgressTintList(ColorStateList.valueOf(accent));
            seek.setThumbTintList(ColorStateList.valueOf(accent));
            // Effectively final copy of the loop index for the listener.
            int current = channel;
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar value, int progress, boolean fromUser) {
                    rgb[current] = progress;
                    channelLabel.setText(channelNames[current] + ": " + progress);
                    refreshPreview.run();
                }
                @Override public void onStartTrackingTouch(SeekBar value) {}
                @Override public void onStopTrackingTouch(SeekBar value) {}
            });
            dialogLayout.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        }

        refreshPreview.run();
        ScrollView dialogScroll = new ScrollView(dialogContext);
        dialogScroll.addView(dialogLayout);
        new AlertDialog.Builder(dialogContext)
            .setTitle("Crea tu color")
            .setView(dialogScroll)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Usar color", (dialog, which) -> saveAccent(Color.rgb(rgb[0], rgb[1], rgb[2])))
            .show();
    }

    /**
     * Asks for confirmation before clearing history; with nothing to clear it only shows a toast.
     */
    @SuppressWarnings("deprecation")
    private void confirmClearHistory() {
        if (historyIds.isEmpty()) {
            Toast.makeText(this, "Tu historial ya está vacío.", Toast.LENGTH_SHORT).show();
            return;
        }
        ContextThemeWrapper dialogContext = new ContextThemeWrapper(
            this,
            dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert
        );
        new AlertDialog.Builder(dialogContext)
            .setTitle("¿Borrar el historial?")
            .setMessage("Se quitarán los elementos recientes de este dispositivo. Tus favoritos se conservarán.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Borrar", (dialog, which) -> {
                // Favorites are left as they are, and both collections are persisted together.
                historyIds.clear();
                persistCollections();
                Toast.makeText(this, "Historial borrado.", Toast.LENGTH_SHORT).show();
            })
            .show();
    }

    /**
     * Builds four equal tabs whose index equals the screen number and the LineIcon kind; the
     * selected tab gets the surface background and accent or text ink.
     */
    private void addNavigation() {
        LinearLayout nav = horizontal();
        nav.setBackgroundColor(backgroundColor);
        nav.setPadding(dp(8), dp(5), dp(8), dp(5));
        String[] labels = {"Inicio", "Favoritos", "Historial", "Ajustes"};
        for (int index = 0; index < labels.length; index++) {
            boolean selected = screen == index;
            LinearLayout tab = vertical();
            tab.setGravity(Gravity.CENTER);
            tab.setBackground(touchBackground(selected ? surfaceColor : backgroundColor, 17));
            tab.setContentDescription(labels[index] + (selected ? ", seleccionado" : ""));
            // The tab carries the description, and its icon and label are hidden from
            // accessibility so they are not read twice.
            tab.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            int ink = selected ? accentInk(surfaceColor) : mutedColor;
            LineIcon tabIcon = new LineIcon(index, ink);
            tabIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tab.addView(tabIcon, new LinearLayout.LayoutParams(dp(26), dp(26)));
            TextView tabLabel = label(labels[index], 11, ink, selected);
            tabLabel.setGravity(Gravity.CENTER);
            tabLabel.setPadding(0, dp(4), 0, 0);
            tabLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tab.addView(tabLabel);
            int selectedIndex = index;
            tab.setOnClickListener(v -> navigate(selectedIndex));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(60), 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            nav.addView(tab, params);
        }
        root.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Decodes the bounds first, then doubles the sample size until both sides fit maximumSide:
     * 3000×2000 with 1024 tries 2 (1500×1000, still too wide) and settles on 4 (750×500); any
     * failure returns null.
     */
    private Bitmap readArtwork(String fileName, int maximumSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream stream = getAssets().open(fileName)) {
                // inJustDecodeBounds reads only the size, so the stream is opened again for the
                // real decode.
                BitmapFactory.decodeStream(stream, null, bounds);
            }
            int sample = 1;
            while (bounds.outWidth / sample > maximumSide || bounds.outHeight / sample > maximumSide) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream stream = getAssets().open(fileName)) {
                return BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Even ids get relaxArtwork and odd ids neonArtwork; a negative odd id leaves remainder -1 and
     * also gets the neon cover.
     */
    private Bitmap coverFor(Playlist item) { return item.id % 2 == 0 ? relaxArtwork : neonArtwork; }

    /**
     * Any kind other than channel or video is labelled as a list.
     */
    private String contentType(Playlist item) {
        return "channel".equals(item.kind) ? "Canal" : "video".equals(item.kind) ? "Video" : "Lista";
    }

    /**
     * A frame with a rounded diagonal gradient chosen by seed parity, with the artwork cropped on
     * top when present; clipping keeps the image inside the rounded corners.
     */
    private FrameLayout artworkFrame(Bitmap artwork, int radius, int seed) {
        FrameLayout frame = new FrameLayout(this);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            seed % 2 == 0 ? new int[] {-15250872, -14273437, -11981983} : new int[] {-10672037, -14213030, -15718606});
        gradient.setCornerRadius(dp(radius));
        frame.setBackground(gradient);
        frame.setClipToOutline(true);
        if (artwork != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(artwork);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        return frame;
    }

    /**
     * A round mark with a filled play glyph: the corner radius equals the full size, and the glyph
     * takes 44% of it, so 34 dp gives a 15 dp icon.
     */
    private FrameLayout playMark(int background, int glyphColor, int size) {
        FrameLayout mark = new FrameLayout(this);
        mark.setBackground(shape(background, size, 1627389951));
        LineIcon play = new LineIcon(5, glyphColor);
        int iconSize = Math.round(size * 0.44f);
        mark.addView(play, new FrameLayout.LayoutParams(dp(iconSize), dp(iconSize), Gravity.CENTER));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return mark;
    }

    /**
     * Returns the accent when its contrast ratio with background is at least 4.5, otherwise the
     * text color; luminance weights the linearized sRGB channels.
     */
    private int accentInk(int background) {
        double accentLuminance = 0.2126 * linear(Color.red(accent) / 255.0)
            + 0.7152 * linear(Color.green(accent) / 255.0)
            + 0.0722 * linear(Color.blue(accent) / 255.0);
        double backgroundLuminance = 0.2126 * linear(Color.red(background) / 255.0)
            + 0.7152 * linear(Color.green(background) / 255.0)
            + 0.0722 * linear(Color.blue(background) / 255.0);
        // Lighter luminance plus 0.05 over darker plus 0.05: 0.4 and 0.02 give 0.45 / 0.07 ≈ 6.4,
        // so the accent is used.
        double ratio = (Math.max(accentLuminance, backgroundLuminance) + 0.05)
            / (Math.min(accentLuminance, backgroundLuminance) + 0.05);
        return ratio >= 4.5 ? accent : textColor;
    }

    /**
     * Switching tabs resets the chip and library text but keeps globalQuery; tapping the current
     * tab does nothing.
     */
    private void navigate(int destination) {
        if (screen == destination) return;
        hideKeyboard();
        screen = destination;
        selectedCategory = "Todo";
        query = "";
        renderScreen();
    }

    /**
     * Back leaves any tab other than home first, then clears home filters, and only then lets the
     * system handle it.
     */
    @Override
    public void onBackPressed() {
        if (screen != 0) {
            navigate(0);
        } else if (!query.isEmpty() || !selectedCategory.equals("Todo")) {
            query = "";
            selectedCategory = "Todo";
            renderScreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hides the soft keyboard for the focused view and clears focus; with nothing focused it does
     * nothing.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
    }

    /**
     * Rounded, bordered container for each settings section.
     */
    private LinearLayout settingsCard() {
        LinearLayout card = vertical();
        card.setPadding(dp(18), dp(19), dp(18), dp(19));
        card.setBackground(shape(surfaceColor, 22, borderColor));
        return card;
    }

    private void addSettingsCard(LinearLayout content, LinearLayout card) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(16);
        content.addView(card, params);
    }

    /**
     * Primary buttons are accent-filled with contrasting ink; secondary ones use the surface with
     * a border and a ripple tinted for the theme.
     */
    private TextView action(String text, boolean primary) {
        TextView button = label(text, 14, primary ? contrastInk(accent) : textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setBackground(primary ? touchBackground(accent, 14) : new RippleDrawable(ColorStateList.valueOf(dark ? 0x22FFFFFF : 0x16000000), shape(surfaceColor, 14, borderColor), null));
        button.setFocusable(true);
        return button;
    }

    /**
     * Every text view on this screen comes from here; bold means the medium sans-serif face rather
     * than a synthesized bold.
     */
    private TextView label(String text, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        else view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * The radius is in dp, and a transparent stroke color means no border.
     */
    private GradientDrawable shape(int fill, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (strokeColor != Color.TRANSPARENT) drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * The ripple is dark over fills that take black ink and light over the rest.
     */
    private RippleDrawable touchBackground(int fill, int radius) {
        return new RippleDrawable(
            ColorStateList.valueOf(contrastInk(fill) == Color.BLACK ? 0x20000000 : 855638015),
            shape(fill, radius, Color.TRANSPARENT),
            null
        );
    }

    /**
     * Picks black or white by comparing the fill's contrast with black, (L + 0.05) / 0.05, against
     * its contrast with white, 1.05 / (L + 0.05): L = 0.2 gives 5.0 against 4.2, so black.
     */
    private int contrastInk(int fill) {
        double luminance =
            0.2126 * linear(Color.red(fill) / 255.0) +
                0.7152 * linear(Color.green(fill) / 255.0) +
                0.0722 * linear(Color.blue(fill) / 255.0);
        return (luminance + 0.05) / 0.05 >= 1.05 / (luminance + 0.05) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Converts an sRGB channel in 0 to 1 to linear light, with a straight line near black and a
     * power curve above 0.04045.
     */
    private double linear(double channel) {
        return channel <= 0.04045 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    /**
     * NFD splits accented letters into a base letter plus marks, the marks are removed, and the
     * result is lowercased: "Música" becomes "musica".
     */
    private String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Drops the alpha byte and prints six uppercase hex digits: 0xFF12AB34 gives "#12AB34".
     */
    private String hex(int value) { return String.format(Locale.ROOT, "#%06X", value & 0xFFFFFF); }

    /**
     * Converts dp to pixels with rounding: at density 2.625, 18 becomes 47.25 and rounds to 47.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a small line icon on a 24×24 grid scaled to the view size; kinds 0 to 3 match the
     * navigation tabs, 4 is the search glyph, and any other value is a filled play triangle.
     */
    private final class LineIcon extends View {
        private final int kind;
        private final int color;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LineIcon(int kind, int color) { super(MainActivity.this); this.kind = kind; this.color = color; }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Width and height scale separately, so a view that is not square stretches the icon.
            float scale = getWidth() / 24f;
            canvas.scale(scale, getHeight() / 24f);
            paint.setColor(color);
            // The stroke width is in grid units and scales with the icon.
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            if (kind == 0) {
                path.moveTo(2, 11); path.lineTo(12, 3); path.lineTo(22, 11);
                path.moveTo(5, 9); path.lineTo(5, 21); path.lineTo(10, 21);
                path.lineTo(10, 15); path.lineTo(14, 15); path.lineTo(14, 21); path.lineTo(19, 21); path.lineTo(19, 9);
            } else if (kind == 1) {
                path.moveTo(12, 21); path.cubicTo(8, 17, 2, 12, 2, 7);
                path.cubicTo(2, 1, 9, 1, 12, 6); path.cubicTo(15, 1, 22, 1, 22, 7);
                path.cubicTo(22, 12, 16, 17, 12, 21);
            } else if (kind == 2) {
                // The open circle is drawn directly, while the corner stroke and the two hands go
                // into the path drawn at the end.
                canvas.drawArc(3, 3, 21, 21, 210, 320, false, paint);
                path.moveTo(3, 3); path.lineTo(3, 8); path.lineTo(8, 8);
                path.moveTo(12, 7); path.lineTo(12, 12); path.lineTo(16, 14);
            } else if (kind == 3) {
                // 32 points around the center at radius 10 when the index mod 4 is 1 or 2 and
                // radius 8 otherwise, giving eight raised teeth; the small center circle is drawn
                // separately.
                for (int index = 0; index < 32; index++) {
                    double angle = Math.PI * index / 16.0;
                    float radius = index % 4 == 1 || index % 4 == 2 ? 10 : 8;
                    float pointX = 12 + (float) Math.cos(angle) * radius;
                    float pointY = 12 + (float) Math.sin(angle) * radius;
                    if (index == 0) path.moveTo(pointX, pointY); else path.lineTo(pointX, pointY);
                }
                path.close();
                canvas.drawCircle(12, 12, 3.4f, paint);
            } else if (kind == 4) {
                canvas.drawCircle(10, 10, 7, paint);
                path.moveTo(15, 15); path.lineTo(22, 22);
            } else {
                // This kind fills the shape instead of stroking it.
                paint.setStyle(Paint.Style.FILL);
                path.moveTo(7, 3); path.lineTo(21, 12); path.lineTo(7, 21); path.close();
            }
            canvas.drawPath(path, paint);
            // Restores the unscaled canvas for whatever draws next.
            canvas.restore();
        }
    }
}
