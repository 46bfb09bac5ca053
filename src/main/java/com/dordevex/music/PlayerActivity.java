/*
 * Runs the playback screen for a single video, a remote playlist or a personal playlist taken from
 * the launching intent, builds its whole view tree in code, and leaves the actual playback to
 * AudioPlaybackService, which returns a queue token for each queue started. A MembershipGate
 * callback decides, once access is confirmed, whether to adopt the service's current queue, start
 * a pending playlist index, or begin the intent's request. Service snapshots reach paint() from a
 * registered listener and from a one-second ticker while the activity is resumed, and paint()
 * keeps the local entries list in step with the service queue that matches queueToken.
 * Continuation tokens let further playlist pages be appended, up to 500 entries, and the
 * TextureView surface is handed to the service from onResume and withdrawn in onPause.
 */
package com.dordevex.music;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PlayerActivity extends Activity {
    /**
     * Main-thread handler used for the ticker; onDestroy clears every callback and message posted
     * to it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Local mirror of the queue shown as rows, capped at 500 by addEntries and loadMore; paint()
     * replaces it from the service's queueView whenever the size or the continuous flag differs.
     */
    private final List<AudioPlaybackService.Entry> entries = new ArrayList<>();
    private MembershipGate gate;
    private AudioCatalog catalog;
    /**
     * Request ids come from intent extras and are empty when absent; continuation is the next-page
     * token for loadMore, and an empty value means no further pages can be loaded.
     */
    private String videoId = "", playlistId = "", personalPlaylistId = "", requestedTitle = "", requestedArtist = "", continuation = "";
    /**
     * loadingInitial blocks toggle() and re-entry into begin() while the first page loads, started
     * stops the gate callback from calling begin() twice, and alive is cleared in onDestroy so
     * late catalog callbacks return early.
     */
    private boolean dragging, loadingInitial, loadingMore, continuousQueue, started, restoreViewPending, alive = true;
    /**
     * Zero means this activity owns no queue; otherwise it is compared with snapshot.queueToken to
     * tell whether the service is still playing the queue started here.
     */
    private long queueToken;
    /**
     * Minus one means nothing waits to start; a loaded playlist sets it to 0 and it is consumed
     * only once the gate reports authorization.
     */
    private int pendingStartIndex = -1;
    /**
     * Computed in onCreate before buildUi, because every view builder reads these colors.
     */
    private int accent, background, surface, ink, muted;
    private ScrollView scroll;
    /**
     * Scroll offset, child index and a copy of the video box's layout params, saved on entering
     * full screen and used to put the box back on leaving it.
     */
    private int normalScroll;
    private LinearLayout.LayoutParams normalVideoSize;
    private int normalVideoIndex, priorOrientation;
    private LinearLayout root, body, top, queueRows;
    private FrameLayout screen, videoBox, fullScreenHost;
    private TextureView videoView;
    private Surface videoSurface;
    /**
     * A new identity object is created for each available surface, and that same object is passed
     * to every attach and detach call for it.
     */
    private Object surfaceOwner;
    private boolean fullScreen;
    private ImageView preview;
    private TextView videoMessage, videoPlayButton, expandButton;
    private String displayedVideo = "";
    private TextView titleView, artistView, statusView, timeView, playButton, nextButton, previousButton, moreButton;
    private SeekBar seek;
    private RecommendedVideos recommendations;
    private String localError = "";
    /**
     * Values read from the saved-instance bundle; restorePlaybackView uses them once to decide
     * whether the continuation may be kept, then resets them.
     */
    private long savedQueueToken;
    private int savedQueueSize;
    private String savedContinuation = "";
    /**
     * True between onResume and onPause; it gates surface attachment, keep-screen-on and whether
     * recommendations are active.
     */
    private boolean resumed;
    /**
     * Registered in onResume and removed in both onPause and onDestroy, so service updates repaint
     * only while the activity is in the foreground.
     */
    private final AudioPlaybackService.Listener listener = this::paint;
    /**
     * Repaints every second so the elapsed time and seek bar advance between service callbacks;
     * posted in onResume and removed in onPause.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { paint(AudioPlaybackService.snapshot()); ui.postDelayed(this, 1000L); }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        videoId = extra("videoId");
        playlistId = extra("playlistId");
        personalPlaylistId = extra("personalPlaylistId");
        requestedTitle = extra("title");
        requestedArtist = extra("artist");
        // Since && binds tighter than ||, each id is checked only when non-empty: a video id must
        // be exactly 11 characters from letters, digits, underscore and hyphen, and a playlist id
        // 10 to 100 of them. For example videoId "abc" fails, shows the toast and closes the
        // activity before any service call.
        if (!videoId.isEmpty() && !videoId.matches("[A-Za-z0-9_-]{11}")
                || !playlistId.isEmpty() && !playlistId.matches("[A-Za-z0-9_-]{10,100}")) {
            Toast.makeText(this, "Enlace de YouTube no válido", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Dark mode defaults to on, and the accent color falls back to the built-in value when
        // unset.
        SharedPreferences preferences = getSharedPreferences("dordevex_music_prefs", MODE_PRIVATE);
        boolean dark = preferences.getBoolean("dark", true);
        accent = preferences.getInt("accent", 0xFF42D7B0);
        background = dark ? 0xFF0A1115 : 0xFFF4F7F8;
        surface = dark ? 0xFF141F27 : 0xFFFFFFFF;
        ink = dark ? 0xFFF5F7FA : 0xFF14212B;
        muted = dark ? 0xFFA6B6C6 : 0xFF536777;
        // The playback resolver is installed before any queue is started; startQueue and
        // startContinuous install it again before each start.
        catalog = AudioCatalog.get(this);
        catalog.installPlaybackResolver();
        buildUi();
        boolean serviceView = getIntent().getBooleanExtra("audio_service_view", false);
        if (saved != null) {
            savedQueueToken = saved.getLong("own_queue", 0L);
            savedQueueSize = saved.getInt("own_queue_size", 0);
            savedContinuation = saved.getString("own_queue_continuation", "");
        }
        // Opening from the notification, or recreation with a saved queue token, means adopting
        // the service's existing queue rather than starting the intent's request again.
        restoreViewPending = serviceView || savedQueueToken > 0L;
        // The first callback picks one path: restore the service's queue view, start the pending
        // playlist index, or run begin() once; the second callback stops playback in the service.
        gate = new MembershipGate(this, () -> {
            if (restoreViewPending) {
                restoreViewPending = false;
                started = true;
                restorePlaybackView();
            } else if (pendingStartIndex >= 0) consumePendingStart();
            else if (!started) { started = true; begin(); }
        }, () -> AudioPlaybackService.stop(this));
        // Painting immediately shows any playback already running in the service before the gate
        // has answered.
        paint(AudioPlaybackService.snapshot());
    }

    /**
     * Replaces the local queue with the one the service currently plays, or with nothing when the
     * service has no usable queue view.
     */
    private void restorePlaybackView() {
        AudioPlaybackService.Snapshot snapshot = AudioPlaybackService.snapshot();
        AudioPlaybackService.QueueView view = AudioPlaybackService.queueView(this, snapshot.queueToken);
        entries.clear();
        continuation = "";
        queueToken = 0L;
        if (view != null && !view.entries.isEmpty()) {
            entries.addAll(view.entries);
            queueToken = view.queueToken;
            continuousQueue = view.continuous;
            // The saved continuation is reused only when both token and size match, so a page
            // token is never applied to a different or grown queue. Example: saved token 42 with
            // 100 entries, service token 42 with 120 entries, so the continuation stays empty and
            // the load-more button is hidden.
            if (savedQueueToken == queueToken && savedQueueSize == entries.size()) continuation = savedContinuation;
            localError = "";
        } else if (snapshot.queueToken > 0L) {
            localError = "La cola anterior ya no está disponible para esta cuenta. Abre de nuevo tu playlist.";
        }
        // Cleared so that a later restore from the notification cannot reuse values saved for an
        // earlier queue.
        savedQueueToken = 0L;
        savedQueueSize = 0;
        savedContinuation = "";
        renderQueue();
        paint(snapshot);
    }

    /**
     * Only the notification's view intent replaces the current request. Ids are cleared so paint()
     * treats this as a service-driven view, and a playlist still loading or waiting to start is
     * dropped. If not yet authorized, the gate callback performs the restore later.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!intent.getBooleanExtra("audio_service_view", false)) return;
        videoId = "";
        playlistId = "";
        personalPlaylistId = "";
        loadingInitial = false;
        pendingStartIndex = -1;
        restoreViewPending = true;
        // gate stays null when onCreate rejected the ids and finished before creating it.
        if (gate != null && gate.isAuthorized()) {
            restoreViewPending = false;
            started = true;
            restorePlaybackView();
        }
    }

    /**
     * Missing extras become empty strings so callers can test with isEmpty() instead of null
     * checks.
     */
    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    /**
     * Converts density-independent pixels to pixels with rounding; for example 52 at density 2.75
     * gives 143.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Primary buttons get the accent background with a contrasting text color, others the surface
     * background with the ink color; the click view is ignored and only the action runs.
     */
    private TextView button(String value, boolean primary, Runnable action) {
        TextView view = text(value, 15, primary ? contrast(accent) : ink, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(52));
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        view.setBackground(shape(primary ? accent : surface, 22));
        view.setOnClickListener(ignored -> action.run());
        view.setFocusable(true);
        return view;
    }
    /**
     * Weighs the channels 299/587/114, the common perceived-brightness formula scaled by 1000, and
     * picks dark text above 150000. White gives 255000, so dark text; pure blue gives 29070, so
     * white text.
     */
    private int contrast(int color) {
        int tone = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114;
        return tone > 150000 ? 0xFF081615 : 0xFFFFFFFF;
    }

    /**
     * The root frame stacks the normal layout and a hidden full-screen host; padding it with the
     * system window insets keeps both children clear of the system bars.
     */
    private void buildUi() {
        screen = new FrameLayout(this);
        screen.setBackgroundColor(0xFF000000);
        screen.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(background);
        top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(4), dp(16), dp(4));
        TextView back = button("‹ Volver", false, this::finish);
        top.addView(back, new LinearLayout.LayoutParams(dp(100), dp(48)));
        TextView brand = text("DORDEVEX MUSIC", 15, ink, true);
        brand.setPadding(dp(14), 0, 0, 0);
        top.addView(brand);
        root.addView(top);

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(20), dp(24), dp(30));
        TextView section = text("TU MÚSICA, CONTIGO", 11, accent, true);
        section.setLetterSpacing(0.14f);
        section.setGravity(Gravity.CENTER);
        body.addView(section);
        // Must run after body exists, because addVideo inserts the video box into body directly
        // beneath the section label.
        addVideo();
        titleView = text(requestedTitle.isEmpty() ? "Tu reproductor" : requestedTitle, 25, ink, true);
        titleView.setMaxLines(4);
        body.addView(titleView);
        artistView = text(requestedArtist, 15, muted, false);
        artistView.setPadding(0, dp(7), 0, dp(10));
        body.addView(artistView);
        statusView = text("Preparando la reproducción…", 13, muted, false);
        statusView.setMinHeight(dp(40));
        body.addView(statusView);
        seek = new SeekBar(this);
        seek.setMax(1000);
        seek.setProgressTintList(ColorStateList.valueOf(accent));
        seek.setThumbTintList(ColorStateList.valueOf(accent));
        seek.setContentDescription("Posición de la reproducción");
        // While the thumb is held, dragging keeps paint() from moving it; on release the per-mille
        // position becomes a time, for example progress 250 of a 200000 ms track seeks to 50000
        // ms, and only when the service reports the track as seekable.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                AudioPlaybackService.Snapshot snapshot = AudioPlaybackService.snapshot();
                if (snapshot.canSeek)
                    AudioPlaybackService.seekTo(PlayerActivity.this, snapshot.durationMs * seekBar.getProgress() / 1000L);
            }
        });
        body.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
        timeView = text("0:00  /  0:00", 12, muted, false);
        timeView.setGravity(Gravity.RIGHT);
        body.addView(timeView);

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(0, dp(20), 0, dp(18));
        // Previous and next go straight to the service without passing through the gate, unlike
        // starting a queue.
        previousButton = button("❮❮", false, () -> AudioPlaybackService.previous(this));
        previousButton.setContentDescription("Pista anterior");
        playButton = button("▶", true, this::toggle);
        playButton.setTextSize(26);
        nextButton = button("❯❯", false, () -> AudioPlaybackService.next(this));
        nextButton.setContentDescription("Pista siguiente");
        controls.addView(previousButton, new LinearLayout.LayoutParams(dp(60), dp(60)));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(dp(88), dp(72));
        playParams.setMargins(dp(18), 0, dp(18), 0);
        controls.addView(playButton, playParams);
        controls.addView(nextButton, new LinearLayout.LayoutParams(dp(60), dp(60)));
        body.addView(controls);

        TextView save = button("♡  Guardar en favoritos", false, this::saveCurrent);
        body.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        TextView add = button("+  Agregar a playlist", false, this::addCurrentToPlaylist);
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        addParams.topMargin = dp(8);
        body.addView(add, addParams);
        TextView note = text("Puedes cambiar de aplicación o bloquear la pantalla. Controla la música desde la notificación.", 12, muted, false);
        note.setPadding(0, dp(16), 0, dp(16));
        note.setLineSpacing(dp(3), 1);
        body.addView(note);
        body.addView(button("Detener reproducción", false,
                () -> AudioPlaybackService.stop(this)), new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        TextView info = button("Informaci\u00f3n de reproducci\u00f3n", false, this::showPlaybackInformation);
        info.setTextSize(13);
        info.setTextColor(muted);
        info.setTypeface(Typeface.DEFAULT);
        info.setBackgroundColor(0);
        body.addView(info, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

        // Emptied and rebuilt on every renderQueue call, so it never holds rows from an earlier
        // queue.
        queueRows = new LinearLayout(this);
        queueRows.setOrientation(LinearLayout.VERTICAL);
        queueRows.setPadding(0, dp(24), 0, 0);
        body.addView(queueRows);
        // Hidden at first; renderQueue shows it only when a continuation exists and the queue is
        // below 500 entries.
        moreButton = button("Cargar más de esta lista", false, this::loadMore);
        moreButton.setVisibility(View.GONE);
        body.addView(moreButton);
        // Picking a recommendation calls playRecommended, which replaces the current request with
        // a continuous queue seeded by that item.
        recommendations = new RecommendedVideos(this,
                ink, muted, surface, accent, this::playRecommended);
        body.addView(recommendations);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        screen.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Starts hidden; toggleFullScreen moves the video box into this host and hides the normal
        // layout behind it.
        fullScreenHost = new FrameLayout(this);
        fullScreenHost.setBackgroundColor(0xFF000000);
        fullScreenHost.setVisibility(View.GONE);
        screen.addView(fullScreenHost, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(screen);
        screen.requestApplyInsets();
    }

    /**
     * The video frame stacks the texture, a thumbnail preview over it, a status strip, and overlay
     * buttons; paintVideo hides the preview and strip only once a frame is confirmed on a valid
     * surface.
     */
    private void addVideo() {
        videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(0xFF000000);
        videoView = new TextureView(this);
        videoView.setOpaque(true);
        videoView.setContentDescription("Video de la canción");
        videoBox.addView(videoView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackgroundColor(0xFF000000);
        preview.setContentDescription("Miniatura de la canción");
        videoBox.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        videoMessage = text("Preparando video…", 13, 0xFFFFFFFF, false);
        videoMessage.setGravity(Gravity.CENTER);
        videoMessage.setBackgroundColor(0x55000000);
        videoBox.addView(videoMessage, new FrameLayout.LayoutParams(MATCH_PARENT, dp(40), Gravity.CENTER));
        TextView cast = button("TV", false, () -> TvCast.show(this));
        cast.setTextColor(0xFFFFFFFF);
        cast.setBackground(shape(0x99000000, 12));
        cast.setContentDescription("Duplicar pantalla en TV");
        FrameLayout.LayoutParams castParams = new FrameLayout.LayoutParams(dp(52), dp(48),
                Gravity.TOP | Gravity.RIGHT);
        castParams.setMargins(0, dp(8), dp(8), 0);
        videoBox.addView(cast, castParams);
        expandButton = button("⛶", false, this::toggleFullScreen);
        expandButton.setTextColor(0xFFFFFFFF);
        expandButton.setTextSize(26);
        expandButton.setBackground(shape(0x99000000, 12));
        expandButton.setContentDescription("Ver video a pantalla completa");
        FrameLayout.LayoutParams expandParams = new FrameLayout.LayoutParams(dp(52), dp(48),
                Gravity.BOTTOM | Gravity.RIGHT);
        expandParams.setMargins(0, 0, dp(8), dp(8));
        videoBox.addView(expandButton, expandParams);
        videoPlayButton = button("Ⅱ", false, this::toggle);
        videoPlayButton.setTextColor(0xFFFFFFFF);
        videoPlayButton.setBackground(shape(0x99000000, 12));
        videoPlayButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams videoPlayParams = new FrameLayout.LayoutParams(dp(52), dp(48),
                Gravity.BOTTOM | Gravity.LEFT);
        videoPlayParams.setMargins(dp(8), 0, 0, dp(8));
        videoBox.addView(videoPlayButton, videoPlayParams);
        // 190dp is only the initial height; once the box has a width, resizeVideoBox switches to
        // 16:9, and the margins set here must equal the ones it checks.
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(190));
        boxParams.topMargin = dp(16);
        boxParams.bottomMargin = dp(22);
        body.addView(videoBox, boxParams);
        // Any layout change of the box or root re-derives the 16:9 height and refits the video
        // transform to the new view size.
        videoBox.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            resizeVideoBox();
            fitVideo(AudioPlaybackService.snapshot());
        });
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> resizeVideoBox());
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                preview.setVisibility(View.VISIBLE);
                // A fresh owner object for each surface lets the service's attach and detach calls
                // refer to this surface instance.
                Object owner = new Object();
                surfaceOwner = owner;
                videoSurface = new Surface(surface);
                // Attaching happens here only while resumed; otherwise onResume performs the
                // attach with the stored owner and surface.
                if (resumed) AudioPlaybackService.attachVideoSurface(owner, videoSurface);
                fitVideo(AudioPlaybackService.snapshot());
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                fitVideo(AudioPlaybackService.snapshot());
            }
            // Fields are cleared first so paintVideo and onResume stop using this surface; both
            // the Surface and the SurfaceTexture are released inside the callback passed to
            // detachVideoSurface, and returning false tells TextureView that it must not release
            // the texture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                preview.setVisibility(View.VISIBLE);
                Object owner = surfaceOwner;
                Surface old = videoSurface;
                surfaceOwner = null;
                videoSurface = null;
                AudioPlaybackService.detachVideoSurface(owner, () -> {
                    if (old != null) old.release();
                    surface.release();
                });
                return false;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
        });
    }

    /**
     * Applies a 16:9 height only while the box sits in body and has been laid out; width 1080
     * gives 607.5, rounded to 608. Params are set only on a change, because setLayoutParams
     * triggers another layout and the listener would otherwise call this again without end.
     */
    private void resizeVideoBox() {
        if (fullScreen || videoBox == null || videoBox.getParent() != body
                || videoBox.getWidth() == 0) return;
        int compactHeight = Math.round(videoBox.getWidth() * 9f / 16f);
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) videoBox.getLayoutParams();
        int topMargin = dp(16);
        int bottomMargin = dp(22);
        if (params.height != compactHeight || params.topMargin != topMargin
                || params.bottomMargin != bottomMargin) {
            params.height = compactHeight;
            params.topMargin = topMargin;
            params.bottomMargin = bottomMargin;
            videoBox.setLayoutParams(params);
        }
    }

    /**
     * TextureView stretches the frame to fill the view, so the matrix scales it back around the
     * centre. Example: a 640x480 video in a 1080x608 view gives fit = min(1.6875, 1.2667) =
     * 1.2667, so x scales to 0.75 and y stays at 1.0, leaving side bars.
     */
    private void fitVideo(AudioPlaybackService.Snapshot snapshot) {
        if (videoView == null || snapshot.videoWidth <= 0 || snapshot.videoHeight <= 0
                || videoView.getWidth() == 0 || videoView.getHeight() == 0) return;
        float viewWidth = videoView.getWidth();
        float viewHeight = videoView.getHeight();
        // Letterbox the video inside the view while keeping its aspect ratio.
        float fit = Math.min(viewWidth / snapshot.videoWidth, viewHeight / snapshot.videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(snapshot.videoWidth * fit / viewWidth,
                snapshot.videoHeight * fit / viewHeight, viewWidth / 2f, viewHeight / 2f);
        videoView.setTransform(matrix);
    }

    /**
     * The thumbnail reloads only when the playing URL changes; if the id cannot be parsed, any
     * pending load for the preview is cancelled instead.
     */
    private void paintVideo(AudioPlaybackService.Snapshot snapshot) {
        if (videoBox == null) return;
        if (!snapshot.canonicalYoutubeUrl.equals(displayedVideo)) {
            displayedVideo = snapshot.canonicalYoutubeUrl;
            preview.setVisibility(View.VISIBLE);
            try {
                String id = YoutubeLink.parse(displayedVideo).id;
                ThumbnailLoader.get().load(preview,
                        "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg", 512, 288);
            } catch (Exception ignored) {
                ThumbnailLoader.get().cancel(preview);
            }
        }
        // Without video the message prefers the service's video error, otherwise says audio only
        // once playing or paused, and otherwise says video is being prepared.
        if (!snapshot.videoAvailable) {
            preview.setVisibility(View.VISIBLE);
            videoMessage.setVisibility(View.VISIBLE);
            videoMessage.setText(!snapshot.videoError.isEmpty() ? snapshot.videoError
                    : snapshot.state == AudioPlaybackService.State.PLAYING
                    || snapshot.state == AudioPlaybackService.State.PAUSED
                    ? "Este contenido está disponible solo en audio" : "Preparando video…");
        } else if (!snapshot.videoFrameReady || videoSurface == null || !videoSurface.isValid()) {
            preview.setVisibility(View.VISIBLE);
            videoMessage.setVisibility(View.VISIBLE);
            videoMessage.setText("Cargando video…");
        } else {
            preview.setVisibility(View.GONE);
            videoMessage.setVisibility(View.GONE);
        }
        videoPlayButton.setText(snapshot.isPlaying() ? "Ⅱ" : "▶");
        videoPlayButton.setContentDescription(snapshot.isPlaying()
                ? "Pausar video" : "Reproducir video");
        fitVideo(snapshot);
        // The screen stays on only while resumed and playing a video, and is released in every
        // other case.
        if (resumed && snapshot.videoAvailable && snapshot.isPlaying())
            videoBox.setKeepScreenOn(true);
        else videoBox.setKeepScreenOn(false);
    }

    /**
     * Entering saves the scroll offset, orientation, child index and a copy of the layout params
     * before moving the box; leaving puts the box back with those params.
     */
    private void toggleFullScreen() {
        if (!fullScreen) {
            normalScroll = scroll.getScrollY();
            priorOrientation = getRequestedOrientation();
            normalVideoIndex = body.indexOfChild(videoBox);
            normalVideoSize = new LinearLayout.LayoutParams(
                    (LinearLayout.LayoutParams) videoBox.getLayoutParams());
            fullScreen = true;
            body.removeView(videoBox);
            fullScreenHost.addView(videoBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            root.setVisibility(View.GONE);
            fullScreenHost.setVisibility(View.VISIBLE);
            videoPlayButton.setVisibility(View.VISIBLE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            expandButton.setText("↙");
            expandButton.setContentDescription("Salir de pantalla completa");
        } else {
            fullScreen = false;
            fullScreenHost.removeView(videoBox);
            // The stored index is clamped to the current child count so re-adding cannot throw if
            // body has fewer children than before.
            body.addView(videoBox, Math.max(0,
                    Math.min(normalVideoIndex, body.getChildCount())), normalVideoSize);
            fullScreenHost.setVisibility(View.GONE);
            root.setVisibility(View.VISIBLE);
            videoPlayButton.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            setRequestedOrientation(priorOrientation);
            expandButton.setText("⛶");
            expandButton.setContentDescription("Ver video a pantalla completa");
            // Posted so the scroll runs after the restored box has been laid out; scrolling at
            // once would be clamped to the old content height.
            scroll.post(() -> scroll.scrollTo(0, normalScroll));
        }
        screen.requestApplyInsets();
        screen.requestLayout();
        // resizeVideoBox returns early while in full screen, so after leaving it this posted call
        // restores the 16:9 height once the new layout exists.
        screen.post(() -> {
            resizeVideoBox();
            fitVideo(AudioPlaybackService.snapshot());
        });
    }

    /**
     * When configuration changes arrive here instead of recreating the activity, insets are
     * reapplied and the box is resized after the next layout pass.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screen.requestApplyInsets();
        screen.post(() -> {
            resizeVideoBox();
            fitVideo(AudioPlaybackService.snapshot());
        });
    }

    /**
     * Back first leaves full screen and only leaves the screen when not in full screen.
     */
    @Override public void onBackPressed() {
        if (fullScreen) toggleFullScreen();
        else super.onBackPressed();
    }

    /**
     * Request sources are tried in a fixed order: personal playlist, then single video, then
     * remote playlist; with none of them, an error invites a search.
     */
    private void begin() {
        if (loadingInitial) return;
        localError = "";
        entries.clear();
        continuousQueue = false;
        // Failures are thrown as IllegalStateException so their message reaches showError;
        // resetting started afterwards lets a later gate callback or retry run begin() again.
        if (!personalPlaylistId.isEmpty()) {
            try {
                MembershipApi.Account account = MembershipApi.get(this).displayAccount();
                if (account == null) throw new IllegalStateException("Inicia sesión para abrir tus playlists.");
                PersonalPlaylistStore.Playlist playlist = PersonalPlaylistStore.get(this,
                        account.id, personalPlaylistId);
                if (playlist == null) throw new IllegalStateException("Esta playlist ya no está disponible.");
                for (PersonalPlaylistStore.Video video : playlist.videos)
                    entries.add(new AudioPlaybackService.Entry(video.videoId, video.title, video.artist));
                if (entries.isEmpty()) throw new IllegalStateException("Agrega canciones a esta playlist para reproducirla.");
                renderQueue();
                // The requested index is clamped into the list: 7 with 3 entries starts at 2, and
                // a negative value starts at 0.
                startQueue(Math.max(0, Math.min(entries.size() - 1,
                        getIntent().getIntExtra("personalPlaylistIndex", 0))));
            } catch (IllegalStateException | IllegalArgumentException exc) {
                showError(exc.getMessage()); started = false;
            }
        } else if (!videoId.isEmpty()) {
            startContinuous(new AudioPlaybackService.Entry(videoId, requestedTitle, requestedArtist));
        } else if (!playlistId.isEmpty()) {
            loadingInitial = true;
            statusView.setText("Cargando las canciones de la lista…");
            catalog.playlist(playlistId, (page, error) -> {
                // Callbacks that arrive after onDestroy, or after the notification's view intent
                // cleared the request, are dropped.
                if (!alive || playlistId.isEmpty()) return;
                loadingInitial = false;
                if (error != null) { showError(error); started = false; return; }
                addEntries(page);
                continuation = page.continuation;
                renderQueue();
                if (entries.isEmpty()) { showError("Esta lista no contiene audio disponible."); return; }
                // Setting the index before consuming it means that, if the gate is not yet
                // authorized, the gate callback starts the queue later instead.
                pendingStartIndex = 0;
                consumePendingStart();
            });
        } else {
            showError("Busca una canción para comenzar a escuchar.");
        }
    }

    /**
     * Only items of kind "video" are kept, and adding stops as soon as the queue reaches 500
     * entries.
     */
    private void addEntries(AudioCatalog.Page page) {
        for (AudioCatalog.Item item : page.items) {
            if (entries.size() == 500) break;
            if ("video".equals(item.kind))
                entries.add(new AudioPlaybackService.Entry(item.id, item.title, item.artist));
        }
    }

    /**
     * A zero token means the service did not start the queue, which is shown as an error asking
     * the user to retry from the app.
     */
    private void startQueue(int index) {
        catalog.installPlaybackResolver();
        localError = "";
        queueToken = AudioPlaybackService.playQueueWithToken(this, entries, index, continuousQueue);
        if (queueToken == 0L) showError("Abre la aplicación y vuelve a pulsar Reproducir.");
    }

    private void startContinuous(AudioPlaybackService.Entry seed) {
        catalog.installPlaybackResolver();
        localError = "";
        continuousQueue = true;
        queueToken = AudioPlaybackService.playContinuousWithToken(this, seed);
        if (queueToken == 0L) showError("Abre la aplicación y vuelve a pulsar Reproducir.");
    }

    /**
     * Does nothing until the gate is authorized, and clears the index before starting so a repeat
     * call cannot start the same queue twice.
     */
    private void consumePendingStart() {
        if (pendingStartIndex < 0 || gate == null || !gate.isAuthorized()) return;
        int index = pendingStartIndex;
        pendingStartIndex = -1;
        startQueue(index);
    }

    /**
     * A single-entry queue shows no heading or rows; the load-more button follows the continuation
     * and the 500-entry cap.
     */
    private void renderQueue() {
        queueRows.removeAllViews();
        if (entries.size() > 1) {
            TextView heading = text((continuousQueue ? "Tu cola · " : "En esta lista · ")
                    + entries.size(), 18, ink, true);
            queueRows.addView(heading);
        }
        for (int i = 0; i < entries.size() && entries.size() > 1; i++) {
            final int index = i;
            AudioPlaybackService.Entry entry = entries.get(i);
            // Each row verifies access first, then jumps within the current service queue; when no
            // token is held or playAt refuses it, a new queue is started at that index.
            TextView row = button((i + 1) + ".  " + entry.title, false,
                    () -> gate.verifyThen(() -> {
                        if (queueToken == 0L
                                || !AudioPlaybackService.playAt(PlayerActivity.this, index, queueToken))
                            startQueue(index);
                    }));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(14);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.topMargin = dp(8);
            queueRows.addView(row, params);
        }
        boolean more = !continuation.isEmpty() && entries.size() < 500;
        moreButton.setVisibility(more ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads more only when idle, a continuation exists and the service still plays this activity's
     * queue; the token is captured so the reply can detect a queue change during the request.
     */
    private void loadMore() {
        if (loadingMore || continuation.isEmpty() || queueToken == 0L
                || AudioPlaybackService.snapshot().queueToken != queueToken) return;
        loadingMore = true;
        moreButton.setText("Cargando…"); moreButton.setEnabled(false);
        long token = queueToken;
        catalog.more(continuation, (page, error) -> {
            if (!alive) return;
            loadingMore = false; moreButton.setEnabled(true); moreButton.setText("Cargar más de esta lista");
            if (error != null) { Toast.makeText(this, error, Toast.LENGTH_LONG).show(); return; }
            List<AudioPlaybackService.Entry> additions = new ArrayList<>();
            for (AudioCatalog.Item item : page.items) {
                if (!"video".equals(item.kind)) continue;
                // Stops once the local entries plus the new additions reach 500.
                if (entries.size() + additions.size() >= 500) break;
                additions.add(new AudioPlaybackService.Entry(item.id, item.title, item.artist));
            }
            // When the service queue changed or refused the append, the continuation is dropped so
            // the button disappears instead of loading pages for a queue that is no longer
            // playing.
            if (AudioPlaybackService.snapshot().queueToken != token
                    || !additions.isEmpty() && !AudioPlaybackService.appendQueue(this, additions, token)) {
                continuation = "";
                renderQueue();
                Toast.makeText(this, "La reproducción cambió. Abre de nuevo la lista para cargar más.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The local list grows only after the service accepted the same entries, which keeps
            // row indexes aligned with service indexes.
            entries.addAll(additions);
            continuation = page.continuation;
            renderQueue();
        });
    }

    /**
     * Ignored while loading or waiting to start; a local error retries begin(), active playback
     * pauses, and resumable playback resumes after the access check.
     */
    private void toggle() {
        if (loadingInitial || pendingStartIndex >= 0) return;
        if (!localError.isEmpty()) { gate.verifyThen(this::begin); return; }
        AudioPlaybackService.Snapshot snapshot = AudioPlaybackService.snapshot();
        boolean active = snapshot.isPlaying()
                || snapshot.state == AudioPlaybackService.State.BUFFERING
                || snapshot.state == AudioPlaybackService.State.CHECKING;
        if (active) AudioPlaybackService.pause(this);
        else if (snapshot.canResume) gate.verifyThen(() -> {
            // After an error or the end of the queue, resuming restarts the local queue at the
            // service's index, clamped, for example index 3 of 10 restarts at 3.
            if (!entries.isEmpty() && (snapshot.state == AudioPlaybackService.State.ERROR
                    || snapshot.state == AudioPlaybackService.State.ENDED))
                startQueue(Math.max(0, Math.min(entries.size() - 1, snapshot.queueIndex)));
            else AudioPlaybackService.resume(this);
        });
        else if (!entries.isEmpty()) gate.verifyThen(() -> startQueue(0));
        else { started = true; gate.verifyThen(this::begin); }
    }

    /**
     * Any failure, including a URL that cannot be parsed when nothing has played, is reported as
     * having no song chosen.
     */
    private void saveCurrent() {
        AudioPlaybackService.Snapshot snapshot = AudioPlaybackService.snapshot();
        try {
            SavedContentStore.add(this, YoutubeLink.parse(snapshot.canonicalYoutubeUrl), snapshot.title);
            Toast.makeText(this, "Guardado en Favoritos", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            Toast.makeText(this, "Primero elige una canción.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only IllegalArgumentException is caught here, unlike saveCurrent, which catches every
     * exception.
     */
    private void addCurrentToPlaylist() {
        AudioPlaybackService.Snapshot snapshot = AudioPlaybackService.snapshot();
        try {
            PlaylistPicker.show(this, YoutubeLink.parse(snapshot.canonicalYoutubeUrl),
                    snapshot.title, snapshot.artist);
        } catch (IllegalArgumentException ignored) {
            Toast.makeText(this, "Primero elige una canción.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After access is verified, the request is reset to a single video with no playlist or
     * continuation, and a continuous queue is seeded from the chosen item.
     */
    private void playRecommended(AudioCatalog.Item item) {
        gate.verifyThen(() -> {
            videoId = item.id;
            playlistId = "";
            personalPlaylistId = "";
            continuation = "";
            requestedTitle = item.title;
            requestedArtist = item.artist;
            localError = "";
            entries.clear();
            renderQueue();
            startContinuous(new AudioPlaybackService.Entry(item.id, item.title, item.artist));
            scroll.smoothScrollTo(0, 0);
        });
    }

    /**
     * A non-empty localError also puts paint() into its error branch, which keeps the play button
     * as a retry control.
     */
    private void showError(String message) {
        localError = message; statusView.setText(message); playButton.setText("↻");
        playButton.setContentDescription("Reintentar");
    }

    private void showPlaybackInformation() {
        AudioPlaybackService.Snapshot snapshot = AudioPlaybackService.snapshot();
        // The engine error code is shown as is only when it is 1 to 80 characters from letters,
        // digits, underscore, dot and hyphen; any other non-empty code is replaced by a generic
        // label.
        String errorCode = snapshot.engineErrorCode == null || snapshot.engineErrorCode.isEmpty()
                ? "Ninguno"
                : (snapshot.engineErrorCode.matches("[A-Za-z0-9_.-]{1,80}")
                ? snapshot.engineErrorCode : "Sin código disponible");
        String text = "DORDEVEX MUSIC 0.8.0\n"
                + "Estado: " + informationState(snapshot.state) + "\n"
                + "Imagen del video confirmada: "
                + (snapshot.videoFrameReady ? "Sí" : "No") + "\n\n"
                + "Listo para reproducir: "
                + durationInformation(snapshot.startupMs) + "\n"
                + "Verificación de acceso: "
                + durationInformation(snapshot.authorizationMs) + "\n"
                + "Obtención del contenido: "
                + durationInformation(snapshot.sourceMs) + "\n"
                + "Primera imagen: "
                + durationInformation(snapshot.firstFrameMs) + "\n\n"
                + "Código del reproductor: " + errorCode;
        // The same text that the dialog shows is what the neutral button copies to the clipboard.
        new AlertDialog.Builder(this)
                .setTitle("Información de reproducción")
                .setMessage(text)
                .setPositiveButton("Cerrar", null)
                .setNeutralButton("Copiar diagnóstico", (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                "Diagnóstico de reproducción", text));
                        Toast.makeText(this, "Diagnóstico copiado",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Negative durations mean the step has not happened yet; the Spanish locale uses a decimal
     * comma, so 1234 ms becomes "1,234 s".
     */
    private static String durationInformation(long milliseconds) {
        if (milliseconds < 0) return "Pendiente";
        return String.format(Locale.forLanguageTag("es"),
                "%.3f s", milliseconds / 1000.0);
    }

    private static String informationState(AudioPlaybackService.State state) {
        switch (state) {
            case CHECKING: return "Preparando reproducción";
            case BUFFERING: return "Cargando reproducción";
            case PLAYING: return "Reproduciendo";
            case PAUSED: return "En pausa";
            case ENDED: return "Reproducción terminada";
            case STOPPED: return "Reproducción detenida";
            case ERROR: return "Error de reproducción";
            case IDLE:
            default: return "En espera";
        }
    }

    /**
     * Negative times clamp to zero and minutes are not wrapped into hours, for example 125000 ms
     * gives "2:05" and 3725000 ms gives "62:05".
     */
    private static String clock(long milliseconds) {
        long seconds = Math.max(0L, milliseconds / 1000L);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Returns until buildUi has created the views; otherwise it resyncs the local queue, updates
     * the video area, then either the loading or error state or the normal controls.
     */
    private void paint(AudioPlaybackService.Snapshot snapshot) {
        if (titleView == null) return;
        // Only the queue this activity started is mirrored, and it is re-rendered only when the
        // size or continuous flag differs from the service's view.
        if (queueToken > 0L && snapshot.queueToken == queueToken) {
            AudioPlaybackService.QueueView view = AudioPlaybackService.queueView(this, queueToken);
            if (view != null
                    && (entries.size() != view.entries.size()
                    || continuousQueue != view.continuous)) {
                entries.clear();
                entries.addAll(view.entries);
                continuousQueue = view.continuous;
                renderQueue();
            }
        }
        paintVideo(snapshot);
        // While loading, waiting to start or in error, the requested title is kept and every
        // control except the retry button is disabled.
        if (loadingInitial || pendingStartIndex >= 0 || !localError.isEmpty()) {
            titleView.setText(requestedTitle.isEmpty() ? "Tu reproductor" : requestedTitle);
            artistView.setText(requestedArtist);
            statusView.setText(localError.isEmpty() ? "Cargando las canciones de la lista…" : localError);
            playButton.setText(localError.isEmpty() ? "…" : "↻");
            playButton.setContentDescription(localError.isEmpty() ? "Cargando" : "Reintentar");
            playButton.setEnabled(!localError.isEmpty());
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            seek.setEnabled(false);
            return;
        }
        playButton.setEnabled(true);
        moreButton.setEnabled(!loadingMore && queueToken != 0L && snapshot.queueToken == queueToken);
        if (!snapshot.title.isEmpty()) titleView.setText(snapshot.title);
        if (!snapshot.artist.isEmpty()) artistView.setText(snapshot.artist);
        String status = switch (snapshot.state) {
            case CHECKING -> "Preparando la reproducción…";
            case BUFFERING -> "Cargando reproducción…";
            case PLAYING -> "Reproduciendo";
            case PAUSED -> "En pausa";
            case ENDED -> "Terminó la reproducción";
            case STOPPED -> "Reproducción detenida";
            case ERROR -> snapshot.error;
            default -> "Elige una canción para escuchar";
        };
        if (snapshot.queueSize > 1 && snapshot.state != AudioPlaybackService.State.ERROR)
            status += " · " + (snapshot.queueIndex + 1) + " de " + snapshot.queueSize;
        // While the service is idle but a request id is present, the earlier preparing text is
        // left in place rather than replaced by the idle prompt.
        if (snapshot.state != AudioPlaybackService.State.IDLE
                || videoId.isEmpty() && playlistId.isEmpty())
            statusView.setText(status);
        boolean playing = snapshot.isPlaying()
                || snapshot.state == AudioPlaybackService.State.BUFFERING
                || snapshot.state == AudioPlaybackService.State.CHECKING;
        playButton.setText(playing ? "Ⅱ" : "▶");
        playButton.setContentDescription(playing ? "Pausar" : "Reproducir");
        previousButton.setEnabled(snapshot.hasPrevious);
        previousButton.setAlpha(snapshot.hasPrevious ? 1f : 0.35f);
        previousButton.setContentDescription(snapshot.queueIndex > 0
                ? "Pista anterior" : "Volver al inicio de la canción");
        nextButton.setEnabled(snapshot.hasNext && !snapshot.loadingNext);
        nextButton.setAlpha(snapshot.hasNext ? 1f : 0.35f);
        nextButton.setText(snapshot.loadingNext ? "…" : "❯❯");
        nextButton.setContentDescription(snapshot.loadingNext
                ? "Buscando la siguiente canción" : "Pista siguiente");
        if (snapshot.loadingNext) statusView.setText("Buscando la siguiente canción…");
        // Position is extrapolated from the snapshot time while playing and capped at the
        // duration: 30000 ms captured 1500 ms ago gives 31500 ms.
        long position = snapshot.positionMs + (snapshot.isPlaying()
                ? Math.max(0L, SystemClock.elapsedRealtime() - snapshot.capturedElapsedMs) : 0L);
        position = Math.min(position, snapshot.durationMs);
        timeView.setText(clock(position) + "  /  " + clock(snapshot.durationMs));
        seek.setEnabled(snapshot.canSeek);
        // Progress is per mille of duration, and is left alone while the user drags so the thumb
        // does not jump back.
        if (!dragging)
            seek.setProgress(snapshot.durationMs > 0L ? (int) (position * 1000L / snapshot.durationMs) : 0);
        // Recommendations are active only when the screen is resumed and access is authorized.
        if (recommendations != null)
            recommendations.update(snapshot, resumed && gate != null && gate.isAuthorized());
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Reattaches the surface kept since onPause, because onSurfaceTextureAvailable attaches
        // only while resumed.
        if (videoSurface != null && surfaceOwner != null)
            AudioPlaybackService.attachVideoSurface(surfaceOwner, videoSurface);
        if (gate != null) gate.onResume();
        AudioPlaybackService.addListener(listener);
        ui.post(ticker);
    }

    @Override protected void onPause() {
        // resumed is cleared first so that callbacks arriving during pause no longer attach the
        // surface or keep the screen on.
        resumed = false;
        if (recommendations != null) recommendations.pause();
        if (videoBox != null) videoBox.setKeepScreenOn(false);
        if (surfaceOwner != null) AudioPlaybackService.detachVideoSurface(surfaceOwner);
        if (gate != null) gate.onPause();
        AudioPlaybackService.removeListener(listener);
        ui.removeCallbacks(ticker);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Clearing alive makes pending catalog callbacks return early, since they capture this
        // activity.
        alive = false;
        if (recommendations != null) recommendations.dispose();
        AudioPlaybackService.removeListener(listener);
        ui.removeCallbacksAndMessages(null);
        if (preview != null) ThumbnailLoader.get().cancel(preview);
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Only the token, entry count and continuation are saved; restorePlaybackView fetches the
        // entries themselves again from the service.
        outState.putLong("own_queue", queueToken);
        outState.putInt("own_queue_size", entries.size());
        // Continuations longer than 65536 characters are not saved, so restore reads the empty
        // default and hides the load-more button.
        if (continuation != null && continuation.length() <= 65_536)
            outState.putString("own_queue_continuation", continuation);
        super.onSaveInstanceState(outState);
    }
}
