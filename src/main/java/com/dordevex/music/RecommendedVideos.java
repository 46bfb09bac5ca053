/*
 * Shows videos related to the one currently playing, for the signed-in account. update receives
 * playback snapshots: a new video id or account resets the list, and a playing or paused state
 * schedules one load 900 ms later. load asks AudioCatalog for related items and builds a tappable
 * row per result. A generation counter, the captured video id and an owner check make late replies
 * from older requests, other videos or other accounts do nothing.
 */
package com.dordevex.music;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class RecommendedVideos extends LinearLayout {
    public interface OnSelect { void select(AudioCatalog.Item item); }

    private final Activity activity;
    private final int ink, muted, surface, accent;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OnSelect listener;
    private final TextView status;
    private final LinearLayout rows;
    private final List<ImageView> images = new ArrayList<>();
    /**
     * Pending delayed load; non-null while one is queued and not yet run or cancelled.
     */
    private Runnable scheduled;
    private String currentId = "", currentOwner = "", query = "";
    private boolean loading, loaded, disposed;
    /**
     * Bumped on each reset, load and dispose; a reply is applied only if its captured value still
     * matches.
     */
    private int generation;

    public RecommendedVideos(Activity activity, int ink, int muted, int surface, int accent, OnSelect listener) {
        super(activity);
        this.activity = activity;
        this.ink = ink;
        this.muted = muted;
        this.surface = surface;
        this.accent = accent;
        this.listener = listener;
        setOrientation(VERTICAL);
        setPadding(0, dp(24), 0, 0);
        addView(text("Videos recomendados", 21, ink, true));
        status = text("Las recomendaciones aparecen al reproducir un video.", 14, muted, false);
        status.setPadding(0, dp(12), 0, dp(12));
        addView(status);
        rows = new LinearLayout(activity);
        rows.setOrientation(VERTICAL);
        addView(rows);
    }

    /**
     * Ignores snapshots while hidden or disposed, snapshots that fail to parse or are not a single
     * YouTube video, and those that arrive without a session.
     */
    public void update(AudioPlaybackService.Snapshot snapshot, boolean visible) {
        if (disposed || !visible) return;
        String id;
        try {
            YoutubeLink link = YoutubeLink.parse(snapshot.canonicalYoutubeUrl);
            if (!"video".equals(link.kind)) return;
            id = link.id;
        } catch (Exception e) { return; }
        if (id == null || id.isEmpty()) return;
        MembershipApi api = MembershipApi.get(activity);
        MembershipApi.Account account = api.displayAccount();
        if (!api.hasSession() || account == null) return;
        // A new video or account invalidates in-flight replies and drops the queued load and the
        // old rows.
        if (!id.equals(currentId) || !account.id.equals(currentOwner)) {
            generation++;
            cancelScheduled();
            clearRows();
            currentId = id;
            currentOwner = account.id;
            // When the artist is the literal YouTube, the title is used as the search query
            // instead.
            query = snapshot.artist.equals("YouTube") ? snapshot.title : snapshot.artist;
            loading = false;
            loaded = false;
            status.setText("Buscando videos para seguir escuchando…");
            status.setVisibility(VISIBLE);
        }
        // Once loaded for this video, later snapshots do not reload it; only a retry tap or a new
        // video or account asks again.
        if (!loaded && !loading && scheduled == null
                && (snapshot.state == AudioPlaybackService.State.PLAYING
                || snapshot.state == AudioPlaybackService.State.PAUSED)) {
            scheduled = () -> {
                scheduled = null;
                load();
            };
            // Only one load is queued; snapshots arriving during the 900 ms wait find scheduled
            // set and add nothing.
            main.postDelayed(scheduled, 900);
        }
    }

    /**
     * Also serves as the retry action, and does nothing while a request is already running.
     */
    private void load() {
        if (disposed || loading || currentId.isEmpty() || !sameOwner()) return;
        loading = true;
        status.setText("Buscando videos recomendados…");
        status.setOnClickListener(null);
        // Results from an older request or another video/account are ignored.
        int generation = ++this.generation;
        String currentId = this.currentId;
        AudioCatalog.get(activity).related(currentId, query, (page, error) -> {
            if (disposed || generation != this.generation || !currentId.equals(this.currentId)
                    || !sameOwner()) return;
            loading = false;
            loaded = true;
            clearRows();
            // An error, a missing page and an empty result all show the same tappable retry
            // message.
            if (error != null || page == null || page.items.isEmpty()) {
                status.setText("No hay recomendaciones disponibles ahora. Toca aquí para reintentar.");
                status.setOnClickListener(v -> load());
                return;
            }
            status.setVisibility(GONE);
            for (AudioCatalog.Item item : page.items) {
                // Skips non-video items and the video being played; if every item is skipped, the
                // list stays empty with the status hidden.
                if (!"video".equals(item.kind) || currentId.equals(item.id)) continue;
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(8), dp(10), dp(10), dp(10));
                GradientDrawable background = new GradientDrawable();
                background.setColor(surface);
                background.setCornerRadius(dp(14));
                row.setBackground(background);
                ImageView thumb = new ImageView(activity);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                row.addView(thumb, new LayoutParams(dp(116), dp(66)));
                images.add(thumb);
                // Items without a thumbnail fall back to an i.ytimg.com address built from the
                // video id.
                ThumbnailLoader.get().load(thumb,
                        item.thumbnail.isEmpty() ? "https://i.ytimg.com/vi/" + item.id + "/mqdefault.jpg" : item.thumbnail,
                        dp(116), dp(66));
                LinearLayout body = new LinearLayout(activity);
                body.setOrientation(VERTICAL);
                body.setPadding(dp(12), 0, 0, 0);
                TextView title = text(item.title, 15, ink, true);
                title.setMaxLines(2);
                title.setEllipsize(TextUtils.TruncateAt.END);
                body.addView(title);
                TextView artist = text(item.artist, 13, muted, false);
                artist.setMaxLines(1);
                artist.setEllipsize(TextUtils.TruncateAt.END);
                body.addView(artist);
                row.addView(body, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
                TextView play = text("▶", 16, accent, true);
                play.setPadding(dp(8), 0, 0, 0);
                row.addView(play);
                row.setFocusable(true);
                row.setContentDescription("Reproducir recomendado: " + item.title);
                // The owner is checked again at tap time, since the account may change after the
                // rows were built.
                row.setOnClickListener(v -> {
                    if (!disposed && sameOwner()) listener.select(item);
                });
                LayoutParams row_params = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                row_params.topMargin = dp(12);
                rows.addView(row, row_params);
            }
        });
    }

    /**
     * True only with a session whose displayed account is the one the current list was built for.
     */
    private boolean sameOwner() {
        MembershipApi api = MembershipApi.get(activity);
        MembershipApi.Account account = api.displayAccount();
        return api.hasSession() && account != null && account.id.equals(currentOwner);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 12 dp becomes 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Cancels thumbnail loads for every tracked image, then forgets them and removes the rows.
     */
    private void clearRows() {
        for (ImageView image : images) ThumbnailLoader.get().cancel(image);
        images.clear();
        rows.removeAllViews();
    }

    private void cancelScheduled() {
        if (scheduled != null) main.removeCallbacks(scheduled);
        scheduled = null;
    }

    /**
     * Cancels only the queued load; a request already running still completes and fills the list.
     */
    public void pause() { cancelScheduled(); }

    /**
     * The generation bump makes any in-flight reply do nothing, and disposed blocks later updates,
     * loads and row taps.
     */
    public void dispose() {
        disposed = true;
        generation++;
        cancelScheduled();
        clearRows();
    }
}
