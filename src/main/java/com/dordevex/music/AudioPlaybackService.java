/*
 * Runs a foreground service that plays either one stream or a queue of video-id entries through
 * ExoPlayer, while handling audio focus, a wake lock, a media session and a notification. Static
 * entry points either start the service with an intent or post work to the running instance's
 * command handler, so player, queue, focus and membership state change only on that handler's
 * thread. Every state change goes through publish, which builds an immutable Snapshot, stores it
 * in the static latest field and hands it to listeners on the main thread. Each start waits for a
 * membership check whose lease bounds how long playback may continue. Queues are bound to a token
 * and an account id, so callers holding an old token or a different account cannot change them.
 * Continuous queues fetch related rows as the end approaches.
 */
package com.dordevex.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

/** Owns Media3 playback, audio focus, and media notification commands. */
public final class AudioPlaybackService extends Service {
    /**
     * Notification channel id, created on API 26+ in onCreate and passed to the notification
     * builder.
     */
    private static final String CHANNEL = "dordevex_audio";
    /**
     * One fixed id, so each notify() replaces the same foreground notification; it is also the
     * request code of the content intent.
     */
    private static final int NOTIFICATION_ID = 402;
    /**
     * Intent actions handled by onStartCommand. PLAY and PLAY_QUEUE carry extras; the others go to
     * handleAction, including those sent from the notification buttons.
     */
    private static final String PLAY = "com.dordevex.music.audio.PLAY";
    private static final String PLAY_QUEUE = "com.dordevex.music.audio.PLAY_QUEUE";
    private static final String PAUSE = "com.dordevex.music.audio.PAUSE";
    private static final String RESUME = "com.dordevex.music.audio.RESUME";
    private static final String STOP = "com.dordevex.music.audio.STOP";
    private static final String BACK = "com.dordevex.music.audio.BACK";
    private static final String FORWARD = "com.dordevex.music.audio.FORWARD";
    private static final String NEXT = "com.dordevex.music.audio.NEXT";
    private static final String PREVIOUS = "com.dordevex.music.audio.PREVIOUS";
    /**
     * Boolean extra put on the activity intent that the notification opens.
     */
    public static final String EXTRA_AUDIO_SERVICE_VIEW = "audio_service_view";
    /**
     * Counter that issues queue tokens in increasing order. onStartCommand raises it to any token
     * it receives, so tokens issued later in this process stay larger.
     */
    private static final AtomicLong QUEUE_IDS = new AtomicLong();
    /**
     * Main-thread handler used for listener delivery, toasts, notification updates and every
     * access to VIDEO_SERVICES and requestedSurface.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write set, so announce can iterate on the main thread while listeners are added or
     * removed from any thread.
     */
    private static final CopyOnWriteArraySet<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Weak reference to the live instance. onCreate sets it; onDestroy clears it only if it still
     * points to that instance, so a newer service is not unregistered.
     */
    private static volatile WeakReference<AudioPlaybackService> running = new WeakReference<>(null);
    /**
     * Installed from outside. While it is null, queue rows fail with resolver_unavailable and
     * snapshots report canResume false after an error.
     */
    private static volatile AudioSourceResolver resolver;
    /**
     * Entries that resume() replays after ERROR or ENDED. The list is always replaced, never
     * changed in place, so readers on other threads see a whole list.
     */
    private static volatile List<Entry> retryQueue = new ArrayList<>();
    /**
     * Row of retryQueue to restart at; resume clamps it to the list's bounds before use.
     */
    private static volatile int retryIndex;
    /**
     * Last published snapshot, readable from any thread. It starts as IDLE with empty labels and
     * no queue.
     */
    private static volatile Snapshot latest = new Snapshot(
            State.IDLE, "", "", "", 0L, 0L, 0, false, "", "");
    /**
     * Services that may hold a video surface. The list is read and changed only on the main
     * thread: onCreate adds, and onDestroy removes through MAIN.
     */
    private static final ArrayList<AudioPlaybackService> VIDEO_SERVICES = new ArrayList<>();
    /**
     * Surface most recently asked for. A service created later applies it in onCreate; a detach by
     * the same owner clears it.
     */
    private static VideoAttachment requestedSurface;

    /** Queue row validated by its YouTube video id. */
    public static final class Entry implements PlaybackQueue.Item {
        public final String videoId;
        public final String title;
        public final String artist;

        @Override
        public String queueId() {
            return videoId;
        }

        public Entry(String videoId, String title, String artist) {
            // The id must be exactly 11 letters, digits, underscores or hyphens. Null or anything
            // else throws IllegalArgumentException, which the related-fetch and intent-parsing
            // paths catch in order to skip or reject rows.
            if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) {
                throw new IllegalArgumentException("Video de la cola no válido.");
            }
            this.videoId = videoId;
            // Both labels go through cleanLabel, so blank or control-only input becomes the fixed
            // fallback text and long input is cut to 200 characters.
            this.title = cleanLabel(title, "Video de YouTube");
            this.artist = cleanLabel(artist, "YouTube");
        }
    }

    /** Callback is delivered on the main thread. */
    public interface Listener {
        /**
         * Runs on the main thread, through announce or addListener.
         */
        void onPlaybackChanged(@NonNull Snapshot snapshot);
    }

    /**
     * Audio-only form that passes no video URL.
     */
    public static boolean play(@NonNull Context context, @Nullable String audioUrl,
                               @NonNull String title, @NonNull String artist, @NonNull String youtubeUrl) {
        return play(context, audioUrl, title, artist, youtubeUrl, null);
    }

    public static boolean play(@NonNull Context context, @Nullable String audioUrl,
                               @NonNull String title, @NonNull String artist, @NonNull String youtubeUrl,
                               @Nullable String videoUrl) {
        // AudioStreamSource.create runs before the try, so whatever it throws reaches the caller
        // instead of being turned into an ERROR snapshot.
        AudioStreamSource source = AudioStreamSource.create(
                audioUrl, title, artist, youtubeUrl, null, videoUrl);
        // Only the normalized fields travel as extras; onStartCommand rebuilds the source from
        // them in the service process.
        Intent intent = new Intent(context, AudioPlaybackService.class).setAction(PLAY)
                .putExtra("stream", source.streamUrl)
                .putExtra("title", source.title)
                .putExtra("artist", source.artist)
                .putExtra("canonical", source.canonicalYoutubeUrl)
                .putExtra("agent", source.userAgent)
                .putExtra("video", source.videoUrl);
        try {
            // On API 26+ a start from the background must use startForegroundService, and the
            // service then has to call startForeground; onStartCommand does that before reading
            // the action.
            if (Build.VERSION.SDK_INT >= 26) {
                context.getApplicationContext().startForegroundService(intent);
            } else {
                context.getApplicationContext().startService(intent);
            }
            return true;
        } catch (IllegalStateException | SecurityException e) {
            announce(new Snapshot(State.ERROR, source.title, source.artist, source.canonicalYoutubeUrl,
                    0L, 0L, 0, false, "service_start",
                    "Abre DORDEVEX MUSIC e inicia la reproducción desde la aplicación."));
            return false;
        }
    }

    /**
     * Does nothing when no live service exists, because command drops the action.
     */
    public static void pause(@NonNull Context context) { command(PAUSE); }

    public static void resume(@NonNull Context context) {
        Snapshot value = latest;
        // After ERROR or ENDED the player has been released and the source cleared, so RESUME
        // would only stop the service; the queue is started again instead, but only when a
        // resolver exists to turn ids into streams.
        if ((value.state == State.ERROR || value.state == State.ENDED) && resolver != null && !retryQueue.isEmpty()) {
            // A queue-mode snapshot restarts only through the account-checked view. If that view
            // no longer validates, nothing happens and there is no fallback to retryQueue.
            if (value.queueToken > 0L) {
                QueueView view = queueView(context, value.queueToken);
                if (view != null && !view.entries.isEmpty()) {
                    // The index is clamped to the view, e.g. queueIndex 7 in a 5-row view restarts
                    // row 4, and -1 restarts row 0.
                    playQueueWithToken(context, view.entries,
                            Math.min(Math.max(0, value.queueIndex), view.entries.size() - 1),
                            view.continuous);
                }
                return;
            }
            // Single-source playback has token 0, so its one-row retryQueue is replayed as a fresh
            // queue with a new token.
            List<Entry> retry = retryQueue;
            playQueue(context, retry, Math.min(Math.max(0, retryIndex), retry.size() - 1));
            return;
        }
        command(RESUME);
    }

    public static void stop(@NonNull Context context) { command(STOP); }

    public static void seekTo(@NonNull Context context, long positionMs) {
        // Posted to the command thread, where seekInternal clamps the position and ignores the
        // request until a duration is known.
        AudioPlaybackService service = running.get();
        if (service != null && !service.destroying) {
            service.commands.post(() -> service.seekInternal(positionMs));
        }
    }

    /**
     * Volatile write, so later resolutions on the command thread see the new resolver.
     */
    public static void installResolver(@Nullable AudioSourceResolver value) { resolver = value; }

    public static void next(@NonNull Context context) { navigate(context, true); }
    public static void previous(@NonNull Context context) { navigate(context, false); }

    /**
     * A live service that is not finishing gets NEXT or PREVIOUS. Otherwise the last snapshot's
     * queue is restarted at the neighbouring row, if that row exists and the view still validates.
     * For example, index 2 of 5 moving forward plays row 3, while index 4 moving forward targets 5
     * and does nothing. This fallback never fetches related rows.
     */
    private static void navigate(@NonNull Context context, boolean forward) {
        AudioPlaybackService service = running.get();
        if (service != null && !service.destroying && !service.terminating) {
            command(forward ? NEXT : PREVIOUS);
            return;
        }
        Snapshot value = latest;
        QueueView view = queueView(context, value.queueToken);
        int target = value.queueIndex + (forward ? 1 : -1);
        if (view != null && target >= 0 && target < view.entries.size()) {
            playQueueWithToken(context, view.entries, target, view.continuous);
        }
    }

    /** Starts the playback service with the queue and supports next/previous commands. */
    public static boolean playQueue(@NonNull Context context, @NonNull List<Entry> entries, int selectedIndex) {
        // True only when a token was issued and the service start returned a component.
        return playQueueWithToken(context, entries, selectedIndex) > 0L;
    }

    public static long playContinuousWithToken(@NonNull Context context, @NonNull Entry start) {
        // PlaybackQueue.history combines the current validated queue (null when none validates)
        // and its index with the new start row. The last row of the result is played, in
        // continuous mode.
        Snapshot snapshot = latest;
        QueueView view = queueView(context, snapshot.queueToken);
        List<Entry> queue = PlaybackQueue.history(view == null ? null : view.entries,
                snapshot.queueIndex, start);
        return playQueueWithToken(context, queue, queue.size() - 1, true);
    }

    public static long playQueueWithToken(@NonNull Context context, @NonNull List<Entry> entries,
                                          int selectedIndex) {
        // Plain queues never fetch related rows when they run out.
        return playQueueWithToken(context, entries, selectedIndex, false);
    }

    public static long playQueueWithToken(@NonNull Context context, @NonNull List<Entry> entries,
                                          int selectedIndex, boolean continuous) {
        // Queues must hold 1 to 500 rows and the selected index must lie inside them;
        // onStartCommand enforces the same limits on the intent data.
        if (entries == null || entries.isEmpty() || entries.size() > 500 || selectedIndex < 0
                || selectedIndex >= entries.size()) {
            throw new IllegalArgumentException("La cola de reproducción no es válida.");
        }
        ArrayList<Entry> validated = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry == null) throw new IllegalArgumentException("La cola contiene un elemento vacío.");
            validated.add(entry);
        }
        // Rows travel as three parallel string arrays of equal length, because intents carry
        // arrays. The service rebuilds Entry objects from them, so the id check runs again.
        String[] ids = new String[validated.size()];
        String[] titles = new String[validated.size()];
        String[] artists = new String[validated.size()];
        for (int index = 0; index < validated.size(); index++) {
            ids[index] = validated.get(index).videoId;
            titles[index] = validated.get(index).title;
            artists[index] = validated.get(index).artist;
        }
        // The owner recorded here is compared in setQueue with the account signed in when the
        // service handles the intent. An empty owner means no session, so nothing is started and 0
        // is returned.
        String owner = currentAccountId(context);
        if (owner.isEmpty()) return 0L;
        // The token is taken before the start. A failed start uses up a number, which is harmless
        // because tokens only need to be distinct and increasing.
        long token = QUEUE_IDS.incrementAndGet();
        Intent intent = new Intent(context, AudioPlaybackService.class).setAction(PLAY_QUEUE)
                .putExtra("ids", ids)
                .putExtra("titles", titles)
                .putExtra("artists", artists)
                .putExtra("index", selectedIndex)
                .putExtra("queue_token", token)
                .putExtra("queue_owner", owner)
                .putExtra("continuous", continuous);
        try {
            ComponentName started = Build.VERSION.SDK_INT >= 26
                    ? context.getApplicationContext().startForegroundService(intent)
                    : context.getApplicationContext().startService(intent);
            // A null ComponentName means no service matched, which is reported as 0 like a refused
            // start.
            return started == null ? 0L : token;
        } catch (IllegalStateException | SecurityException e) {
            return 0L;
        }
    }

    /** Appends only to an unchanged active queue for the same authenticated session. */
    public static boolean appendQueue(@NonNull Context context, @NonNull List<Entry> entries) {
        // Uses the token of the latest snapshot, so it appends to whichever queue is current.
        return appendQueue(context, entries, latest.queueToken);
    }

    /**
     * Checks twice. The caller's thread first checks the latest snapshot to return false quickly;
     * the command thread then checks the live fields, because the queue can change in between.
     * Once work is posted the result is true, even if the second check later drops the append
     * without notice. The 500-row cap counts both parts, e.g. 498 rows plus 3 additions is
     * refused.
     */
    public static boolean appendQueue(@NonNull Context context, @NonNull List<Entry> entries,
                                      long expectedToken) {
        if (entries == null || entries.isEmpty()) return false;
        ArrayList<Entry> additions = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry == null) throw new IllegalArgumentException("Elemento vacío en la cola.");
            additions.add(entry);
        }
        AudioPlaybackService service = running.get();
        if (service == null || service.destroying || service.terminating || latest.queueIndex < 0
                || expectedToken != latest.queueToken
                || latest.queueSize + additions.size() > 500
                || queueView(context, expectedToken) == null) return false;
        service.commands.post(() -> {
            if (service.destroying || service.terminating || service.queueToken != expectedToken
                    || service.queueIndex < 0
                    || service.queue.size() + additions.size() > 500
                    || service.queueView == null
                    || !service.queueView.matches(expectedToken, currentAccountId(service))) return;
            service.queue.addAll(additions);
            // retryQueue gets its own copy, so a resume after an error replays the extended queue.
            retryQueue = new ArrayList<>(service.queue);
            // QueueView keeps an unmodifiable copy, so it is rebuilt. A stale view would show old
            // rows, and queueView() would reject it because its size would differ from the
            // snapshot's queueSize.
            service.queueView = new QueueView(expectedToken, service.queueView.accountId,
                    service.queue, service.queueView.continuous);
            // Publishing with a notification update gives listeners the new queueSize together
            // with the matching view.
            service.publish(true);
        });
        return true;
    }

    /** Switches to a row of the currently validated queue token without re-sending the queue. */
    public static boolean playAt(@NonNull Context context, int index, long expectedToken) {
        // Uses the same two checks as appendQueue: the index is checked against the snapshot's
        // queueSize here and against the live queue on the command thread. startQueueEntry then
        // runs a new membership check and resolution for the row.
        AudioPlaybackService service = running.get();
        if (service == null || service.destroying || service.terminating
                || expectedToken != latest.queueToken
                || index < 0 || index >= latest.queueSize
                || queueView(context, expectedToken) == null) return false;
        service.commands.post(() -> {
            if (service.destroying || service.terminating || service.queueToken != expectedToken
                    || index >= service.queue.size()
                    || service.queueView == null
                    || !service.queueView.matches(expectedToken, currentAccountId(service))) return;
            service.startQueueEntry(index);
        });
        return true;
    }

    @NonNull
    public static Snapshot snapshot() { return latest; }

    /** Immutable view bound to one authenticated queue request. */
    public static final class QueueView {
        public final long queueToken;
        private final String accountId;
        public final boolean continuous;
        public final List<Entry> entries;

        QueueView(long queueToken, @NonNull String accountId, @NonNull List<Entry> entries,
                  boolean continuous) {
            this.queueToken = queueToken;
            this.accountId = accountId;
            this.continuous = continuous;
            // A copy, so later appends to the service's queue list never change a view already
            // handed out; appends build a new view instead.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        }

        boolean matches(long expectedToken, @Nullable String expectedAccountId) {
            // Token 0, used for single-source playback, never matches. The account id must be
            // non-empty and equal to the one the queue was created for.
            return expectedToken > 0L && queueToken == expectedToken
                    && expectedAccountId != null && !expectedAccountId.isEmpty()
                    && expectedAccountId.equals(accountId);
        }
    }

    /** @return the current queue only when it belongs to the authenticated account. */
    @Nullable
    public static QueueView queueView(@NonNull Context context, long queueToken) {
        // Reads only the latest snapshot, so it can be called from any thread. It returns null
        // unless the token matches, the view's size equals the snapshot's queueSize and the
        // signed-in account owns the queue.
        Snapshot value = latest;
        QueueView view = value.queueView;
        if (view == null || value.queueToken != queueToken || value.queueSize != view.entries.size()
                || !view.matches(queueToken, currentAccountId(context))) return null;
        return view;
    }

    @NonNull
    private static String currentAccountId(@NonNull Context context) {
        MembershipApi membership = MembershipApi.get(context);
        MembershipApi.Account account = membership.displayAccount();
        return membership.hasSession() && account != null ? account.id : "";
    }

    public static void addListener(@Nullable Listener listener) {
        if (listener == null) return;
        LISTENERS.add(listener);
        // The new listener gets the current snapshot right away, on the main thread. The contains
        // check skips this if the listener was removed before the post ran.
        MAIN.post(() -> {
            if (!LISTENERS.contains(listener)) return;
            try {
                listener.onPlaybackChanged(latest);
            } catch (RuntimeException ignored) {
                // A closing owner must not interfere with the playback service.
            }
        });
    }

    public static void removeListener(@Nullable Listener listener) {
        if (listener != null) LISTENERS.remove(listener);
    }

    public static void attachVideoSurface(@NonNull Object owner, @NonNull Surface surface) {
        // The null check runs despite the annotations, so a bad call fails at once on the caller's
        // thread rather than later on the main thread.
        if (owner == null || surface == null) throw new IllegalArgumentException("Falta la superficie del video.");
        // The request is recorded on the main thread, where requestedSurface is always accessed. A
        // live service gets it on its command thread, because only that thread touches the player.
        MAIN.post(() -> {
            VideoAttachment attachment = new VideoAttachment(owner, surface);
            requestedSurface = attachment;
            AudioPlaybackService service = running.get();
            if (service != null && !service.destroying) {
                service.commands.post(() -> service.applyVideoSurface(attachment));
            }
        });
    }

    public static void detachVideoSurface(@Nullable Object owner) {
        detachVideoSurface(owner, null);
    }

    /** Returns to the caller's main thread only after every service has left the surface. */
    public static void detachVideoSurface(@Nullable Object owner, @Nullable Runnable complete) {
        // requestedSurface is cleared only if this owner set it, so a detach from an older screen
        // does not remove a newer screen's surface.
        MAIN.post(() -> {
            if (requestedSurface != null && requestedSurface.owner.get() == owner) {
                requestedSurface = null;
            }
            // Works on a copy, because services can leave VIDEO_SERVICES while detach work is
            // queued.
            ArrayList<AudioPlaybackService> services = new ArrayList<>(VIDEO_SERVICES);
            if (services.isEmpty()) {
                if (complete != null) complete.run();
                return;
            }
            // The counter changes only on the main thread, so a plain array works. Each service
            // posts back when done, and complete runs when the count reaches zero: with two
            // services it goes 2, then 1, then 0. If a handler refuses the post because its looper
            // has quit, that service counts as finished at once.
            final int[] pending = {services.size()};
            Runnable oneFinished = () -> {
                if (--pending[0] == 0 && complete != null) complete.run();
            };
            for (AudioPlaybackService service : services) {
                if (!service.commands.post(() -> {
                    // A service releases the surface only if this owner attached it; another
                    // owner's surface stays.
                    if (service.videoAttachment != null
                            && service.videoAttachment.owner.get() == owner) {
                        service.applyVideoSurface(null);
                    }
                    MAIN.post(oneFinished);
                })) oneFinished.run();
            }
        });
    }

    private static void command(@NonNull String action) {
        AudioPlaybackService service = running.get();
        // Dropped without notice when no live service exists or the service is being destroyed.
        if (service != null && !service.destroying) service.commands.post(() -> service.handleAction(action));
    }

    private static void announce(@NonNull Snapshot snapshot) {
        // latest changes at once on the calling thread. Delivery is posted, so listeners receive
        // snapshots on the main thread in the order they were published.
        latest = snapshot;
        MAIN.post(() -> {
            for (Listener listener : LISTENERS) {
                try {
                    listener.onPlaybackChanged(snapshot);
                } catch (RuntimeException ignored) {
                    // A failing listener must not interrupt playback.
                }
            }
        });
    }

    /**
     * The handler thread runs all player, queue, focus and membership work; the fields below are
     * changed only there, except the volatile flags read by the static entry points.
     */
    private HandlerThread thread;
    private Handler commands;
    private MembershipApi memberships;
    private ExoPlayer player;
    private MediaSession session;
    private AudioManager audio;
    private AudioFocusRequest focusRequest;
    private AudioAttributes attributes;
    private PowerManager.WakeLock wakeLock;
    /**
     * Guards unregisterReceiver in onDestroy, so the receiver is unregistered only once.
     */
    private boolean receiverRegistered;
    /**
     * True while the service is in the foreground. It gates notification updates and
     * startForeground, and finishPlayback clears it.
     */
    private boolean foreground;
    /**
     * Kept in step with focus grants and losses, so requestFocus does not ask again while focus is
     * held.
     */
    private boolean hasFocus;
    /**
     * Whether the user currently wants playback. Pause and terminal states clear it, and most
     * asynchronous callbacks check it to drop results that arrive after a pause.
     */
    private boolean wantsToPlay;
    private boolean prepared;
    /**
     * Set on a transient focus loss while playback was wanted, so the next focus gain resumes.
     */
    private boolean resumeAfterFocus;
    /**
     * Set by finishPlayback and cleared by any new start or source. While it is set, static queue
     * operations and related fetches refuse to act, and the posted stop still applies.
     */
    private volatile boolean terminating;
    /**
     * Set first in onDestroy; posted work checks it and stops, so nothing restarts the player
     * after teardown begins.
     */
    private volatile boolean destroying;
    /**
     * latestStartId is written in onStartCommand when the intent arrives, and activeStartId when
     * its posted work runs. finishPlayback stops the service only if no newer start arrived in
     * between.
     */
    private volatile int latestStartId;
    private int activeStartId;
    private AudioStreamSource source;
    private final ArrayList<Entry> queue = new ArrayList<>();
    /**
     * -1 means single-source playback or nothing loaded.
     */
    private int queueIndex = -1;
    /**
     * 0 for single-source playback; otherwise the token of the queue the service accepted.
     */
    private long queueToken;
    private QueueView queueView;
    private boolean relatedLoading;
    /**
     * A skip is waiting for related rows; when they arrive, playback moves to the first appended
     * row.
     */
    private boolean nextRequested;
    /**
     * The track ended in a continuous queue and the continuation fetch is pending; if it fails,
     * playback ends as ENDED.
     */
    private boolean awaitingRelatedAtEnd;
    /**
     * Id of the row that last started an automatic related fetch, so the same row does not start
     * another automatic fetch.
     */
    private String relatedAttemptId = "";
    /**
     * Counter for related fetches. Raising it makes in-flight callbacks and timeouts that captured
     * an older value ignore themselves.
     */
    private int relatedSequence;
    private Runnable relatedTimeout;
    private long positionMs;
    private long durationMs;
    private int bufferedPercent;
    private boolean usingVideo;
    /**
     * After one video failure the same source plays audio only. Only a new source resets this.
     */
    private boolean videoFallback;
    private int videoWidth;
    private int videoHeight;
    private String videoError = "";
    private boolean videoFrameReady;
    private VideoAttachment videoAttachment;
    private Surface activeVideoSurface;
    /**
     * Position to seek to when the player is rebuilt; -1 means start from 0.
     */
    private long positionAfterPrepare = -1L;
    /**
     * This and the three timings below hold -1 until measured. They are exposed in snapshots and
     * dump output.
     */
    private long startupMs = -1L;
    private long authorizationMs = -1L;
    private long sourceMs = -1L;
    private long firstFrameMs = -1L;
    /**
     * Start of the current request, reset by resetTimings; startupMs and firstFrameMs are measured
     * from it.
     */
    private long requestStartedElapsed;
    private String engineErrorCode = "";
    private State state = State.IDLE;
    private final AudioPlaybackLease lease = new AudioPlaybackLease();
    /**
     * True while one membership request is in flight; only one runs at a time.
     */
    private boolean membershipPending;
    /**
     * Counter for source resolutions, used like relatedSequence so late resolver results are
     * dropped.
     */
    private int resolutionSequence;
    private Runnable resolutionTimeout;
    private Runnable membershipTimeout;
    private Runnable leaseTimeout;
    /**
     * The one continuation that runs after the pending membership check succeeds. A later request
     * while the check is pending replaces it.
     */
    private Runnable afterMembership;
    private String errorCode = "";
    private String error = "";

    /**
     * Periodic recheck, scheduled with the window's nextCheckMillis. Passing null renews the lease
     * without running a continuation.
     */
    private final Runnable membershipTick = () -> verifyMembership(null);
    /**
     * Armed for 12 seconds after prepare() and removed on READY or release.
     */
    private final Runnable prepareTimeout = () -> streamFailed("source_unavailable",
            "El contenido tardó demasiado en responder. Revisa tu conexión y vuelve a abrirlo.");
    /**
     * Armed for 12 seconds each time the player buffers while playback is wanted; READY removes
     * it.
     */
    private final Runnable bufferingTimeout = () -> streamFailed("source_unavailable",
            "Se interrumpió la conexión. Vuelve a abrir el contenido para reintentarlo.");
    /**
     * Fails only if video is still in use, playback is wanted, a surface is attached and no frame
     * has rendered. streamFailed then drops to audio on the first failure.
     */
    private final Runnable firstFrameTimeout = () -> {
        if (usingVideo && wantsToPlay && activeVideoSurface != null && !videoFrameReady) {
            streamFailed("video_frame_timeout",
                    "No se pudo mostrar la imagen de este contenido.");
        }
    };
    /**
     * Republishes the position every second while playback is wanted, without updating the
     * notification. It stops rescheduling itself once wantsToPlay is false.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (destroying || player == null || !prepared) return;
            publish(false);
            if (wantsToPlay) commands.postDelayed(this, 1_000L);
        }
    };

    /**
     * Focus changes are moved to the command thread, where all playback state is changed.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (commands != null) commands.post(() -> onFocusChanged(focusChange));
    };

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Audio becoming noisy, such as headphones being unplugged, pauses and gives up focus.
            // The player's own noisy handling is turned off, so only this path reacts.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && commands != null) {
                commands.post(() -> pauseInternal(false, true));
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // The thread must run before its looper is taken for the command handler; the focus
        // request and the media session both deliver to that handler.
        thread = new HandlerThread("DORDEVEX audio");
        thread.start();
        commands = new Handler(thread.getLooper());
        memberships = MembershipApi.get(this);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        if (Build.VERSION.SDK_INT >= 26) {
            // Ducking is not honoured: the focus listener pauses on a duck request as well.
            // Delayed focus gain is not accepted, so requestFocus gets a plain grant or refusal.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setWillPauseWhenDucked(true)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(focusListener, commands)
                    .build();
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Reproducción de música",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Controles de música de DORDEVEX MUSIC");
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":audio");
        // Not reference-counted, so each acquire(90000) renews one hold and a single release drops
        // it.
        wakeLock.setReferenceCounted(false);
        session = new MediaSession(this, "DORDEVEX MUSIC");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Callbacks run on the commands handler given as the second argument, the same thread as
        // every other state change.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resumeInternal(); }
            @Override public void onPause() { pauseInternal(false, true); }
            @Override public void onStop() { finishPlayback(State.STOPPED, "", ""); }
            @Override public void onSeekTo(long position) { seekInternal(position); }
            @Override public void onFastForward() { seekInternal(currentPosition() + 15_000L); }
            @Override public void onRewind() { seekInternal(currentPosition() - 15_000L); }
            @Override public void onSkipToNext() { nextInternal(); }
            @Override public void onSkipToPrevious() { previousInternal(); }
        }, commands);
        session.setActive(true);
        // On API 33+ the receiver is registered as not exported, so only the platform broadcast
        // reaches it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        receiverRegistered = true;
        // Published only after the handler, player settings and session exist, so static entry
        // points never post to a half-built instance.
        running = new WeakReference<>(this);
        VIDEO_SERVICES.add(this);
        VideoAttachment attachment = requestedSurface;
        // A surface requested before this service existed is applied now.
        if (attachment != null) commands.post(() -> applyVideoSurface(attachment));
    }

    @Override public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A null intent comes from a restart with nothing to resume, so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        latestStartId = startId;
        // Clearing terminating makes a stop that finishPlayback already posted skip itself for
        // this new start.
        terminating = false;
        // startForeground has to follow startForegroundService promptly, so it comes before the
        // action is read. If it throws, the posted work reports service_start and the action is
        // ignored.
        if (!foreground) {
            Notification notification = notification(latest);
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                foreground = true;
            } catch (RuntimeException e) {
                postStart(startId, () -> fail("service_start", "No se pudo iniciar la reproducción en segundo plano."));
                return START_NOT_STICKY;
            }
        }
        String action = intent.getAction();
        if (PLAY.equals(action)) {
            try {
                // The source is rebuilt from the extras; any rejection becomes an invalid_source
                // error on the command thread.
                AudioStreamSource source = AudioStreamSource.create(intent.getStringExtra("stream"),
                        intent.getStringExtra("title"), intent.getStringExtra("artist"),
                        intent.getStringExtra("canonical"), intent.getStringExtra("agent"),
                        intent.getStringExtra("video"));
                postStart(startId, () -> replaceSource(source));
            } catch (RuntimeException e) {
                postStart(startId, () -> fail("invalid_source", "No se recibió un enlace de audio compatible."));
            }
        } else if (PLAY_QUEUE.equals(action)) {
            try {
                String[] ids = intent.getStringArrayExtra("ids");
                String[] titles = intent.getStringArrayExtra("titles");
                String[] artists = intent.getStringArrayExtra("artists");
                int selectedIndex = intent.getIntExtra("index", -1);
                // The arrays came across an intent, so the limits are checked again: 1 to 500
                // rows, equal lengths and an index in range. Entry checks each id again.
                if (ids == null || titles == null || artists == null || ids.length == 0
                        || ids.length > 500 || titles.length != ids.length || artists.length != ids.length
                        || selectedIndex < 0 || selectedIndex >= ids.length) {
                    throw new IllegalArgumentException();
                }
                ArrayList<Entry> entries = new ArrayList<>();
                for (int index = 0; index < ids.length; index++) {
                    entries.add(new Entry(ids[index], titles[index], artists[index]));
                }
                long token = intent.getLongExtra("queue_token", 0L);
                // A missing or non-positive token gets a fresh one, so the queue is never left
                // with token 0.
                if (token <= 0L) token = QUEUE_IDS.incrementAndGet();
                final long queueToken = token;
                // Raising the counter keeps tokens issued later in this process above the one just
                // accepted.
                QUEUE_IDS.updateAndGet(previous -> Math.max(previous, queueToken));
                String queueOwner = intent.getStringExtra("queue_owner");
                boolean continuous = intent.getBooleanExtra("continuous", false);
                // The owner may be null here; setQueue then refuses the queue.
                postStart(startId, () -> setQueue(entries, selectedIndex, queueToken, queueOwner, continuous));
            } catch (RuntimeException e) {
                postStart(startId, () -> fail("invalid_queue", "La cola de reproducción no es válida."));
            }
        } else {
            // Every other action, including notification buttons, goes to handleAction.
            postStart(startId, () -> handleAction(action));
        }
        return START_NOT_STICKY;
    }

    @Nullable @Override public IBinder onBind(Intent intent) { return null; }

    private void postStart(int startId, @NonNull Runnable action) {
        // Records which start request the work belongs to, so finishPlayback stops with the
        // matching id; work queued after destroy does nothing.
        commands.post(() -> {
            if (destroying) return;
            activeStartId = startId;
            action.run();
        });
    }

    /**
     * Leaves queue mode: token 0 and a null view make later token-based calls fail. retryQueue
     * gets one row built from the id in the canonical URL, so a resume after an error goes back
     * through the resolver.
     */
    private void replaceSource(@NonNull AudioStreamSource value) {
        resetTimings();
        queue.clear();
        queueIndex = -1;
        queueToken = 0L;
        queueView = null;
        cancelResolution();
        cancelRelated();
        ArrayList<Entry> singleSource = new ArrayList<>();
        singleSource.add(new Entry(YoutubeLink.parse(value.canonicalYoutubeUrl).id,
                value.title, value.artist));
        retryQueue = singleSource;
        retryIndex = 0;
        beginSource(value);
    }

    private void beginSource(@NonNull AudioStreamSource value) {
        // Everything tied to the previous player (the player itself, focus and wake lock) is
        // released before the new source is set.
        if (destroying) return;
        terminating = false;
        releasePlayer();
        abandonFocus();
        releaseWakeLock();
        source = value;
        positionMs = 0L;
        durationMs = 0L;
        bufferedPercent = 0;
        // Video mode is used only when the source has a video URL. The video fields start again so
        // an earlier fallback does not carry over.
        usingVideo = !value.videoUrl.isEmpty();
        videoFallback = false;
        videoWidth = 0;
        videoHeight = 0;
        videoError = "";
        videoFrameReady = false;
        positionAfterPrepare = -1L;
        error = "";
        errorCode = "";
        wantsToPlay = true;
        resumeAfterFocus = false;
        state = State.CHECKING;
        publish(true);
        holdWakeLock();
        // The new source shows as CHECKING first; prepareAudio runs at once when the lease is
        // still valid, otherwise after a new membership check.
        withMembership(this::prepareAudio);
    }

    private void setQueue(@NonNull List<Entry> entries, int selectedIndex, long token,
                          @Nullable String owner, boolean continuous) {
        if (destroying) return;
        // The owner recorded when the intent was built must match the account signed in now;
        // otherwise playback ends as ERROR and the queue is not replaced.
        if (owner == null || owner.isEmpty() || !owner.equals(currentAccountId(this))) {
            fail("membership_required",
                    "La cuenta cambió. Abre de nuevo el contenido desde tu cuenta.");
            return;
        }
        queue.clear();
        queue.addAll(entries);
        queueToken = token;
        queueView = new QueueView(token, owner, entries, continuous);
        retryQueue = new ArrayList<>(entries);
        startQueueEntry(selectedIndex);
    }

    /**
     * Resets everything for a new row. source is set to null because the row's stream URL is
     * unknown until resolveQueueEntry returns. Unlike withMembership, verifyMembership always
     * sends a new request here, because cancelMembership has just cleared the pending state.
     */
    private void startQueueEntry(int index) {
        if (destroying || index < 0 || index >= queue.size()) return;
        resetTimings();
        terminating = false;
        cancelResolution();
        cancelRelated();
        cancelMembership();
        releasePlayer();
        abandonFocus();
        releaseWakeLock();
        source = null;
        queueIndex = index;
        positionMs = 0L;
        durationMs = 0L;
        bufferedPercent = 0;
        usingVideo = false;
        videoFallback = false;
        videoWidth = 0;
        videoHeight = 0;
        videoError = "";
        videoFrameReady = false;
        positionAfterPrepare = -1L;
        retryIndex = index;
        error = "";
        errorCode = "";
        wantsToPlay = true;
        resumeAfterFocus = false;
        state = State.CHECKING;
        publish(true);
        holdWakeLock();
        verifyMembership(this::resolveQueueEntry);
    }

    private void resolveQueueEntry() {
        // Does nothing if the user paused or the row disappeared before the membership check
        // finished.
        if (destroying || !wantsToPlay || queueIndex < 0 || queueIndex >= queue.size()) return;
        AudioSourceResolver dynamicResolver = resolver;
        if (dynamicResolver == null) {
            fail("resolver_unavailable", "Abre DORDEVEX MUSIC para preparar el reproductor.");
            return;
        }
        Entry entry = queue.get(queueIndex);
        long started = SystemClock.elapsedRealtime();
        // The sequence value captured here tags this request. For example, if it captures 4 and a
        // skip raises the counter to 5, both the late result and the timeout for 4 are dropped.
        int sequence = ++resolutionSequence;
        state = State.BUFFERING;
        publish(true);
        resolutionTimeout = () -> {
            if (sequence != resolutionSequence) return;
            sourceMs = Math.max(0L, SystemClock.elapsedRealtime() - started);
            fail("resolution_failed", "El contenido tardó demasiado en estar disponible. Vuelve a intentarlo.");
        };
        // Without an answer within 15 seconds the row fails with resolution_failed.
        commands.postDelayed(resolutionTimeout, 15_000L);
        // The resolver is called on the main thread and its answer is posted back to the command
        // thread.
        MAIN.post(() -> {
            if (destroying) return;
            try {
                dynamicResolver.resolve(entry.videoId, (result, failure) -> commands.post(() -> {
                    if (destroying || !wantsToPlay || sequence != resolutionSequence) return;
                    sourceMs = Math.max(0L, SystemClock.elapsedRealtime() - started);
                    commands.removeCallbacks(resolutionTimeout);
                    // Raising the counter right away makes the timeout, or a second callback for
                    // this request, ignore itself.
                    resolutionSequence++;
                    // A null result, or a non-empty failure text, is an error; an empty failure
                    // text with a result continues.
                    if (result == null || failure != null && !failure.isEmpty()) {
                        fail("resolution_failed", "No se pudo obtener el audio de este contenido. Vuelve a intentarlo.");
                        return;
                    }
                    try {
                        // The canonical URL is always rebuilt from the row's own id. A canonical
                        // URL from the resolver is only checked to name the same id, and a
                        // mismatch counts as an invalid source.
                        String canonical = "https://www.youtube.com/watch?v=" + entry.videoId;
                        if (result.canonicalYoutubeUrl != null && !result.canonicalYoutubeUrl.isEmpty()
                                && !entry.videoId.equals(YoutubeLink.parse(
                                        result.canonicalYoutubeUrl).id)) {
                            throw new IllegalArgumentException();
                        }
                        beginSource(AudioStreamSource.create(result.url,
                                result.title == null ? entry.title : result.title,
                                result.artist == null ? entry.artist : result.artist,
                                canonical, result.userAgent, result.videoUrl));
                    } catch (IllegalArgumentException e) {
                        fail("invalid_source", "El audio recibido no es compatible con este contenido.");
                    }
                }));
            } catch (RuntimeException e) {
                commands.post(() -> {
                    if (!destroying && sequence == resolutionSequence) {
                        fail("resolution_failed", "No se pudo preparar el contenido. Vuelve a abrirlo.");
                    }
                });
            }
        });
    }

    private void cancelResolution() {
        // Invalidates any in-flight resolution and its timeout.
        resolutionSequence++;
        if (resolutionTimeout != null) commands.removeCallbacks(resolutionTimeout);
    }

    private void nextInternal() {
        // Plays the next queued row if there is one. At the end of a continuous queue a related
        // fetch starts; at the end of a plain queue nothing happens.
        if (queueIndex >= 0 && queueIndex + 1 < queue.size()) {
            startQueueEntry(queueIndex + 1);
        } else if (queueView != null && queueView.continuous) {
            requestRelated(true);
        }
    }

    private void previousInternal() {
        // On the first row, or for a single source, the current track restarts at 0; seekInternal
        // ignores this until the player is prepared.
        if (queueIndex > 0) startQueueEntry(queueIndex - 1);
        else seekInternal(0L);
    }

    private void cancelRelated() {
        // Drops any in-flight related fetch and clears the pending-skip and end-of-track flags.
        relatedSequence++;
        relatedLoading = false;
        nextRequested = false;
        awaitingRelatedAtEnd = false;
        relatedAttemptId = "";
        if (relatedTimeout != null) commands.removeCallbacks(relatedTimeout);
    }

    private void requestRelated(boolean onDemand) {
        // Runs only for a continuous queue whose view still belongs to the signed-in account.
        if (destroying || terminating || queueView == null || !queueView.continuous
                || queueIndex < 0 || queueIndex >= queue.size()
                || !queueView.matches(queueToken, currentAccountId(this))) return;
        if (onDemand) nextRequested = true;
        // While a fetch is in flight, a skip only marks nextRequested and republishes, so
        // loadingNext shows without starting a second fetch.
        if (relatedLoading) {
            publish(true);
            return;
        }
        Entry current = queue.get(queueIndex);
        // Automatic fetches, started when playback begins, run only when 3 or fewer rows remain
        // and not twice for the same row. For example, with 10 rows, index 7 leaves 3 and fetches,
        // while index 6 leaves 4 and waits.
        if (!onDemand && (queue.size() - queueIndex > 3 || current.videoId.equals(relatedAttemptId))) return;
        // A full queue is treated as a failed fetch.
        if (queue.size() >= 500) {
            relatedFailed();
            return;
        }
        relatedLoading = true;
        relatedAttemptId = current.videoId;
        int sequence = ++relatedSequence;
        long token = queueToken;
        String accountId = queueView.accountId;
        publish(true);
        // Without a callback within 15 seconds, the fetch counts as failed.
        relatedTimeout = () -> {
            if (sequence != relatedSequence) return;
            relatedSequence++;
            relatedLoading = false;
            relatedFailed();
        };
        commands.postDelayed(relatedTimeout, 15_000L);
        // The catalog is asked on the main thread. When the row's artist is the fallback label
        // that Entry assigns, its title is sent instead.
        MAIN.post(() -> AudioCatalog.get(this).related(current.videoId,
                current.artist.equals("YouTube") ? current.title : current.artist,
                (page, failure) -> commands.post(() -> {
            // The reply is dropped if it was superseded, if the queue or account changed, or if
            // the current row is no longer the one the fetch started from.
            if (destroying || terminating || sequence != relatedSequence
                    || token != queueToken || queueView == null
                    || !queueView.matches(token, currentAccountId(this))
                    || !accountId.equals(queueView.accountId) || queueIndex < 0
                    || !current.videoId.equals(queue.get(queueIndex).videoId)) return;
            commands.removeCallbacks(relatedTimeout);
            relatedLoading = false;
            ArrayList<Entry> candidates = new ArrayList<>();
            if (failure == null && page != null) {
                for (AudioCatalog.Item item : page.items) {
                    // Only items of kind "video" become rows, and items whose id fails Entry's
                    // check are skipped.
                    if (!"video".equals(item.kind)) continue;
                    try {
                        candidates.add(new Entry(item.id, item.title, item.artist));
                    } catch (IllegalArgumentException ignored) {
                        // Rows without a valid video id are skipped.
                    }
                }
            }
            // PlaybackQueue.continuation returns the rows to append; an empty result counts as a
            // failed fetch.
            List<Entry> appended = PlaybackQueue.continuation(queue, candidates);
            if (appended.isEmpty()) {
                relatedFailed();
                return;
            }
            queue.addAll(appended);
            retryQueue = new ArrayList<>(queue);
            // The view is rebuilt with the same token and account so queueView() sees the new
            // size.
            queueView = new QueueView(token, accountId, queue, true);
            // A waiting skip, or the end of a track, moves on to the first appended row; an
            // automatic prefetch only republishes.
            if (nextRequested) {
                nextRequested = false;
                startQueueEntry(queueIndex + 1);
            } else {
                publish(true);
            }
        })));
    }

    private void relatedFailed() {
        // Both flags are read before finishPlayback, whose cancelRelated clears them.
        boolean wasNextRequested = nextRequested;
        nextRequested = false;
        boolean wasAwaitingRelatedAtEnd = awaitingRelatedAtEnd;
        if (wasAwaitingRelatedAtEnd) {
            finishPlayback(State.ENDED, "", "");
        } else {
            publish(true);
        }
        // A toast appears only when the user skipped or the track ended waiting for more rows, not
        // for a silent automatic prefetch.
        if (wasNextRequested) {
            MAIN.post(() -> Toast.makeText(this, wasAwaitingRelatedAtEnd
                    ? "No se pudo continuar. Comprueba tu conexión y pulsa Reproducir para reintentar."
                    : "No se pudo cargar otra canción. Comprueba tu conexión y vuelve a pulsar Siguiente.",
                    Toast.LENGTH_LONG).show());
        }
    }

    @NonNull
    private static String cleanLabel(@Nullable String value, @NonNull String fallback) {
        if (value == null) return fallback;
        // Control characters and bidirectional override and isolate marks become spaces before
        // trimming. For example, a tab, "Song" and a right-to-left override give "Song". An empty
        // result uses the fallback, and longer text keeps its first 200 characters.
        String clean = value.replaceAll("[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]", " ").trim();
        return clean.isEmpty() ? fallback : clean.substring(0, Math.min(200, clean.length()));
    }

    private void handleAction(@Nullable String action) {
        if (destroying) return;
        // With nothing loaded, every action stops the service, including one delivered to a fresh
        // instance from an old notification button.
        if (source == null && queueIndex < 0) {
            finishPlayback(State.STOPPED, "", "");
            return;
        }
        if (PAUSE.equals(action)) pauseInternal(false, true);
        else if (RESUME.equals(action)) resumeInternal();
        else if (STOP.equals(action)) finishPlayback(State.STOPPED, "", "");
        else if (BACK.equals(action)) seekInternal(currentPosition() - 15_000L);
        else if (FORWARD.equals(action)) seekInternal(currentPosition() + 15_000L);
        else if (NEXT.equals(action)) nextInternal();
        else if (PREVIOUS.equals(action)) previousInternal();
    }

    private void resumeInternal() {
        // Ignored when already playing or while a membership check for playback is pending.
        if (destroying || (source == null && queueIndex < 0)
                || state == State.PLAYING
                || (wantsToPlay && membershipPending)) return;
        wantsToPlay = true;
        resumeAfterFocus = false;
        errorCode = "";
        error = "";
        state = State.CHECKING;
        publish(true);
        holdWakeLock();
        // The next step depends on what is left: with no source the current row is resolved, with
        // no player one is built, and a prepared player starts. A player still preparing starts
        // from its READY callback, because wantsToPlay is set again.
        withMembership(() -> {
            if (source == null) resolveQueueEntry();
            else if (player == null) prepareAudio();
            else if (prepared) startPrepared();
        });
    }

    private void prepareAudio() {
        if (!wantsToPlay || destroying || source == null) return;
        // A lapsed lease sends the request back through a new membership check.
        if (!lease.validAt(SystemClock.elapsedRealtime())) {
            verifyMembership(this::prepareAudio);
            return;
        }
        releasePlayer();
        state = State.BUFFERING;
        publish(true);
        try {
            // Each connect or read waits at most 8 seconds, and a redirect to another protocol is
            // refused.
            DefaultHttpDataSource.Factory networkFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(source.userAgent)
                    .setConnectTimeoutMs(8_000)
                    .setReadTimeoutMs(8_000)
                    .setAllowCrossProtocolRedirects(false);
            // No minimum retries and an unset retry delay make Media3 give up on the first load
            // error. The error then reaches onPlayerError and streamFailed instead of being
            // retried.
            DefaultLoadErrorHandlingPolicy singleAttempt = new DefaultLoadErrorHandlingPolicy(0) {
                @Override public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
                    return C.TIME_UNSET;
                }
            };
            ProgressiveMediaSource.Factory mediaFactory = new ProgressiveMediaSource.Factory(
                    networkFactory).setLoadErrorHandlingPolicy(singleAttempt);
            MediaSource mediaSource = mediaFactory.createMediaSource(new MediaItem.Builder()
                    .setUri(source.streamUrl)
                    .setMimeType(MimeTypes.AUDIO_MP4)
                    .setMediaId("audio")
                    .build());
            if (usingVideo) {
                MediaSource videoSource = mediaFactory.createMediaSource(new MediaItem.Builder()
                        .setUri(source.videoUrl)
                        .setMimeType(MimeTypes.VIDEO_MP4)
                        .setMediaId("video")
                        .build());
                // Video and audio are merged into one source. The true flags make Media3 line up
                // period offsets and clip the sources to a common duration.
                mediaSource = new MergingMediaSource(true, true, videoSource, mediaSource);
            }
            // Buffers between 5 and 15 seconds; playback starts after 750 ms buffered and resumes
            // after 1.5 seconds following a stall, with time targets over size limits.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(5_000, 15_000, 750, 1_500)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            // The player runs on the command looper, so its callbacks arrive on the same thread as
            // every other state change.
            ExoPlayer exoPlayer = new ExoPlayer.Builder(getApplicationContext())
                    .setLooper(commands.getLooper())
                    .setLoadControl(loadControl)
                    .setHandleAudioBecomingNoisy(false)
                    .build();
            player = exoPlayer;
            // false means the player does not handle audio focus itself; requestFocus and
            // onFocusChanged do.
            exoPlayer.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(), false);
            exoPlayer.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int playbackState) {
                    // Events from a released player are ignored, because releasePlayer clears the
                    // field before releasing it.
                    if (player != exoPlayer || destroying) return;
                    if (playbackState == Player.STATE_READY) {
                        prepared = true;
                        commands.removeCallbacks(prepareTimeout);
                        commands.removeCallbacks(bufferingTimeout);
                        long duration = exoPlayer.getDuration();
                        // An unknown duration is stored as 0, which disables seeking.
                        durationMs = duration == C.TIME_UNSET ? 0L : Math.max(0L, duration);
                        // A missing audio track, or a missing video track in video mode, is a
                        // stream failure, so a video source falls back to audio.
                        if (!exoPlayer.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO)
                                || (usingVideo
                                        && !exoPlayer.getCurrentTracks().isTypeSelected(
                                                C.TRACK_TYPE_VIDEO))) {
                            streamFailed("missing_track",
                                    "El contenido no tiene las pistas necesarias para reproducirse.");
                            return;
                        }
                        // Reaching READY after a pause only shows PAUSED; otherwise it starts once
                        // the lease is confirmed.
                        if (wantsToPlay) withMembership(AudioPlaybackService.this::startPrepared);
                        else {
                            state = State.PAUSED;
                            publish(true);
                        }
                    } else if (playbackState == Player.STATE_BUFFERING) {
                        if (wantsToPlay) {
                            state = State.BUFFERING;
                            publish(true);
                            commands.removeCallbacks(bufferingTimeout);
                            // Restarts the 12-second watchdog on each stall.
                            commands.postDelayed(bufferingTimeout, 12_000L);
                        }
                    } else if (playbackState == Player.STATE_ENDED) {
                        // At the end of a track: the next row plays; a continuous queue that still
                        // belongs to the signed-in account waits for related rows while BUFFERING;
                        // anything else ends as ENDED.
                        if (queueIndex >= 0 && queueIndex + 1 < queue.size()) {
                            startQueueEntry(queueIndex + 1);
                        } else if (queueView != null && queueView.continuous
                                && queueView.matches(queueToken, currentAccountId(AudioPlaybackService.this))) {
                            awaitingRelatedAtEnd = true;
                            state = State.BUFFERING;
                            requestRelated(true);
                        } else {
                            finishPlayback(State.ENDED, "", "");
                        }
                    }
                }

                @Override public void onIsPlayingChanged(boolean isPlaying) {
                    if (player != exoPlayer || destroying) return;
                    // Playing that was wanted counts as PLAYING, renews the wake lock, arms the
                    // first-frame watchdog and may start an automatic related fetch.
                    if (isPlaying && wantsToPlay) {
                        state = State.PLAYING;
                        holdWakeLock();
                        scheduleFirstFrameCheck();
                        publish(true);
                        requestRelated(false);
                    } else if (!wantsToPlay && state != State.ERROR
                            && state != State.STOPPED && state != State.ENDED) {
                        state = State.PAUSED;
                        publish(true);
                    }
                }

                @Override public void onPlayerError(PlaybackException playbackError) {
                    if (player != exoPlayer || destroying) return;
                    // The Media3 error code is kept in engineErrorCode for diagnostics.
                    streamFailed("media3_" + playbackError.errorCode,
                            "No se pudo cargar este contenido. Revisa la conexión y vuelve a intentarlo.");
                }

                @Override public void onVideoSizeChanged(VideoSize size) {
                    if (player != exoPlayer || destroying || !usingVideo) return;
                    // Width is scaled by the pixel aspect ratio, e.g. 1440 with a ratio of 0.75
                    // gives 1080.
                    videoWidth = Math.max(0, Math.round(size.width * size.pixelWidthHeightRatio));
                    videoHeight = Math.max(0, size.height);
                    publish(false);
                }

                @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                        Player.PositionInfo newPosition, int reason) {
                    if (player == exoPlayer && !destroying) publish(false);
                }
            });
            exoPlayer.addAnalyticsListener(new AnalyticsListener() {
                @Override public void onRenderedFirstFrame(EventTime eventTime, Object surface,
                        long renderTimeMs) {
                    // Frames count only when drawn to the surface currently attached.
                    if (player != exoPlayer || destroying || !usingVideo
                            || surface != activeVideoSurface || activeVideoSurface == null) return;
                    // Measured only once per request, from requestStartedElapsed.
                    if (firstFrameMs < 0L) {
                        firstFrameMs = Math.max(0L,
                                SystemClock.elapsedRealtime() - requestStartedElapsed);
                    }
                    videoFrameReady = true;
                    commands.removeCallbacks(firstFrameTimeout);
                    publish(false);
                }
            });
            // applyVideoSurface can fail and call streamFailed, which releases this player, so the
            // check after it stops work on a released instance.
            applyVideoSurface(videoAttachment);
            if (player != exoPlayer) return;
            // A pending restore position, set by the audio fallback, becomes the start position;
            // then it is cleared.
            long restored = Math.max(0L, positionAfterPrepare);
            positionAfterPrepare = -1L;
            exoPlayer.setMediaSource(mediaSource, restored);
            exoPlayer.prepare();
            commands.postDelayed(prepareTimeout, 12_000L);
        } catch (Exception e) {
            streamFailed("source_unavailable",
                    "No se pudo abrir el contenido. Vuelve a seleccionarlo para obtener un enlace nuevo.");
        }
    }

    private void withMembership(@NonNull Runnable afterVerification) {
        if (destroying || !wantsToPlay) return;
        // With a valid lease the step runs at once, and the continuation queued for a pending
        // check is dropped so it does not run a second time.
        if (lease.validAt(SystemClock.elapsedRealtime())) {
            if (membershipPending) afterMembership = null;
            afterVerification.run();
        } else {
            state = State.CHECKING;
            publish(true);
            verifyMembership(afterVerification);
        }
    }

    private void applyVideoSurface(@Nullable VideoAttachment attachment) {
        // The attachment is kept even without a player, so prepareAudio applies it later.
        videoAttachment = attachment;
        if (player == null) return;
        // A surface is used only in video mode, while its owner is still reachable and the surface
        // is valid; otherwise the player's video output is cleared.
        Surface desired = attachment != null && attachment.owner.get() != null
                && attachment.surface.isValid() && usingVideo ? attachment.surface : null;
        // The same surface again is a no-op, so the first-frame state is not reset for nothing.
        if (desired == activeVideoSurface) return;
        activeVideoSurface = desired;
        videoFrameReady = false;
        commands.removeCallbacks(firstFrameTimeout);
        try {
            if (desired == null) player.clearVideoSurface();
            else player.setVideoSurface(desired);
            scheduleFirstFrameCheck();
            publish(false);
        } catch (RuntimeException e) {
            // During destroy the player is released; otherwise the failure goes to streamFailed,
            // which falls back to audio.
            if (destroying) releasePlayer();
            else streamFailed("video_surface", "No se pudo mostrar el video en esta pantalla.");
        }
    }

    private void scheduleFirstFrameCheck() {
        commands.removeCallbacks(firstFrameTimeout);
        // Armed only after READY, so startup buffering does not count against the 8 seconds.
        if (!usingVideo || !wantsToPlay || activeVideoSurface == null || videoFrameReady
                || player == null || player.getPlaybackState() != Player.STATE_READY) return;
        commands.postDelayed(firstFrameTimeout, 8_000L);
    }

    private void resetTimings() {
        // Called when a new row or source starts, so every timing measures from that request.
        requestStartedElapsed = SystemClock.elapsedRealtime();
        startupMs = -1L;
        authorizationMs = -1L;
        sourceMs = -1L;
        firstFrameMs = -1L;
        engineErrorCode = "";
    }

    private void streamFailed(@NonNull String code, @NonNull String userMessage) {
        if (destroying) return;
        engineErrorCode = code;
        // The first failure of a video source switches to audio only and resumes from the later of
        // the current position and any pending restore position. Later failures, or failures of
        // audio-only sources, end as ERROR. engineErrorCode keeps the cause even when playback
        // recovers.
        if (source != null && usingVideo && !videoFallback) {
            long current = currentPosition();
            long restored = positionAfterPrepare > current ? positionAfterPrepare : current;
            videoFallback = true;
            usingVideo = false;
            videoWidth = 0;
            videoHeight = 0;
            videoFrameReady = false;
            videoError = "El video no está disponible en este momento. Puedes seguir escuchando el audio.";
            releasePlayer();
            bufferedPercent = 0;
            positionAfterPrepare = restored;
            if (wantsToPlay) withMembership(this::prepareAudio);
            else {
                state = State.PAUSED;
                publish(true);
            }
        } else {
            fail(code, userMessage);
        }
    }

    private void startPrepared() {
        // A lapsed lease sends the start through a new membership check before playing.
        if (!wantsToPlay || !prepared || player == null || destroying) return;
        if (!lease.validAt(SystemClock.elapsedRealtime())) {
            withMembership(this::startPrepared);
            return;
        }
        // If focus is refused, playback pauses with code audio_focus rather than playing over
        // another app.
        if (!requestFocus()) {
            wantsToPlay = false;
            cancelMembership();
            releaseWakeLock();
            state = State.PAUSED;
            errorCode = "audio_focus";
            error = "Otra aplicación está usando el audio. Pulsa reproducir cuando termine.";
            publish(true);
            return;
        }
        try {
            player.setVolume(1f);
            player.play();
            holdWakeLock();
            // startupMs is recorded once, on the first start that is both READY and set to play.
            if (player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()
                    && startupMs < 0L) {
                startupMs = Math.max(0L, SystemClock.elapsedRealtime() - requestStartedElapsed);
            }
            // The player may still need to buffer after play(), so the state shows BUFFERING until
            // isPlaying turns true.
            state = player.isPlaying() ? State.PLAYING : State.BUFFERING;
            errorCode = "";
            error = "";
            scheduleFirstFrameCheck();
            publish(true);
            commands.removeCallbacks(progressTick);
            // Restarts the one-second progress loop from now.
            commands.postDelayed(progressTick, 1_000L);
        } catch (IllegalStateException e) {
            streamFailed("playback", "No se pudo iniciar el contenido. Vuelve a abrirlo.");
        }
    }

    private void pauseInternal(boolean transientLoss, boolean releaseFocus) {
        // transientLoss keeps resumeAfterFocus so a later focus gain resumes playback.
        // releaseFocus is false for transient loss, so the focus request stays registered to
        // receive that gain. A pending resolution or membership check is also dropped, and a later
        // resume starts them again.
        if (destroying || source == null && queueIndex < 0) return;
        nextRequested = false;
        awaitingRelatedAtEnd = false;
        boolean wasRequested = wantsToPlay || resumeAfterFocus;
        wantsToPlay = false;
        resumeAfterFocus = transientLoss && wasRequested;
        cancelMembership();
        cancelResolution();
        commands.removeCallbacks(progressTick);
        commands.removeCallbacks(bufferingTimeout);
        commands.removeCallbacks(firstFrameTimeout);
        if (player != null) {
            try { player.pause(); } catch (IllegalStateException ignored) { }
        }
        if (releaseFocus) abandonFocus();
        releaseWakeLock();
        state = State.PAUSED;
        publish(true);
    }

    private void verifyMembership(@Nullable Runnable afterVerification) {
        // Skipped when playback is not wanted or nothing is loaded.
        if (destroying || !wantsToPlay || source == null && queueIndex < 0) return;
        if (membershipPending) {
            // While a request is in flight, a new continuation replaces the queued one; null keeps
            // the queued one.
            if (afterVerification != null) afterMembership = afterVerification;
            return;
        }
        membershipPending = true;
        afterMembership = afterVerification;
        // The lease issues the id that ties the reply and the timeout to this request;
        // lease.matches rejects replies to older requests.
        long requestId = lease.beginRequest();
        long requestStartedElapsed = SystemClock.elapsedRealtime();
        // Fails after 15 seconds unless the reply has already been accepted.
        membershipTimeout = () -> {
            if (!membershipPending || !lease.matches(requestId)) return;
            if (authorizationMs < 0L) {
                authorizationMs = Math.max(0L, SystemClock.elapsedRealtime() - requestStartedElapsed);
            }
            fail("membership_connection",
                    "No se pudo verificar tu membresía. Revisa tu conexión e inténtalo otra vez.");
        };
        commands.postDelayed(membershipTimeout, 15_000L);
        // The reply is handled on the command thread.
        memberships.me((account, failure) -> commands.post(() -> {
            if (destroying || !lease.matches(requestId) || !wantsToPlay) return;
            if (authorizationMs < 0L) {
                authorizationMs = Math.max(0L, SystemClock.elapsedRealtime() - requestStartedElapsed);
            }
            membershipPending = false;
            commands.removeCallbacks(membershipTimeout);
            if (failure != null) {
                fail("membership_required", failure.getMessage());
                return;
            }
            // A missing account, or a membership whose canPlay is false, ends playback with
            // membership_required.
            if (account == null || !account.membership.canPlay) {
                fail("membership_required", account == null
                        ? "No se pudo confirmar tu membresía."
                        : account.membership.label() + ". Revisa tu cuenta.");
                return;
            }
            AudioPlaybackLease.Window window;
            try {
                // The lease turns the account's next-check delay and the request times into a
                // window; a window it rejects ends playback.
                window = lease.accept(requestId, account.membership.nextCheckDelayMillis(),
                        requestStartedElapsed, SystemClock.elapsedRealtime());
            } catch (IllegalArgumentException invalidWindow) {
                fail("membership_required", "Tu membresía necesita validarse nuevamente. Revisa tu cuenta.");
                return;
            }
            if (window == null) return;
            if (leaseTimeout != null) commands.removeCallbacks(leaseTimeout);
            // When the window's remaining time runs out without a renewal, playback fails.
            leaseTimeout = () -> fail("membership_required",
                    "La validación de tu membresía terminó. Revisa tu cuenta para continuar.");
            commands.postDelayed(leaseTimeout, window.remainingMillis);
            commands.removeCallbacks(membershipTick);
            // A periodic recheck is scheduled only for a positive interval.
            if (window.nextCheckMillis > 0L) commands.postDelayed(membershipTick, window.nextCheckMillis);
            holdWakeLock();
            // The continuation is taken and cleared before it runs, so a nested verifyMembership
            // can queue a new one.
            Runnable callback = afterMembership;
            afterMembership = null;
            if (callback != null) callback.run();
        }));
    }

    private void cancelMembership() {
        // Cancels the lease request and clears every membership timer, including the lease expiry.
        lease.cancel();
        membershipPending = false;
        afterMembership = null;
        commands.removeCallbacks(membershipTick);
        if (membershipTimeout != null) commands.removeCallbacks(membershipTimeout);
        if (leaseTimeout != null) commands.removeCallbacks(leaseTimeout);
    }

    private boolean requestFocus() {
        // Focus already held returns true without asking again.
        if (hasFocus) return true;
        int result = Build.VERSION.SDK_INT >= 26 ? audio.requestAudioFocus(focusRequest)
                : audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasFocus;
    }

    private void onFocusChanged(int change) {
        if (destroying) return;
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            // A gain while nothing is wanted gives the focus back.
            if (!wantsToPlay && !resumeAfterFocus) {
                abandonFocus();
                return;
            }
            hasFocus = true;
            if (resumeAfterFocus) {
                resumeAfterFocus = false;
                resumeInternal();
            }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
            hasFocus = false;
            pauseInternal(false, true);
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            hasFocus = false;
            pauseInternal(true, false);
        }
    }

    private void abandonFocus() {
        if (audio != null) {
            if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
            else audio.abandonAudioFocus(focusListener);
        }
        hasFocus = false;
    }

    private void seekInternal(long requestedPositionMs) {
        // Ignored until prepared with a known duration.
        if (destroying || !prepared || player == null || durationMs <= 0L) return;
        // For example, with a duration of 180000, a request for -5000 seeks to 0 and one for
        // 190000 seeks to 180000.
        long bounded = Math.max(0L, Math.min(durationMs, requestedPositionMs));
        try { player.seekTo(bounded); } catch (IllegalStateException ignored) { }
    }

    /**
     * Refreshes the cached position, duration and buffered percentage as it reads them. publish
     * depends on this, and finishPlayback calls it before releasing the player to keep the last
     * position.
     */
    private long currentPosition() {
        if (player != null) {
            try {
                positionMs = Math.max(0L, player.getCurrentPosition());
                long duration = player.getDuration();
                if (duration != C.TIME_UNSET) durationMs = Math.max(0L, duration);
                bufferedPercent = Math.max(0, Math.min(100, player.getBufferedPercentage()));
            } catch (IllegalStateException ignored) { }
        }
        return positionMs;
    }

    private void holdWakeLock() {
        // Taken only while playback is wanted; each call restarts the 90-second timeout.
        if (wakeLock != null && wantsToPlay) wakeLock.acquire(90_000L);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    private void publish(boolean updateForeground) {
        AudioStreamSource value = source;
        // The title, artist and URL come from the loaded source, else from the current queue row,
        // else from the previous snapshot, so labels survive while a row is resolving.
        Entry queued = queueIndex >= 0 && queueIndex < queue.size() ? queue.get(queueIndex) : null;
        Snapshot snapshot = new Snapshot(state,
                value != null ? value.title : queued != null ? queued.title : latest.title,
                value != null ? value.artist : queued != null ? queued.artist : latest.artist,
                value != null ? value.canonicalYoutubeUrl : queued != null
                        ? "https://www.youtube.com/watch?v=" + queued.videoId
                        : latest.canonicalYoutubeUrl,
                currentPosition(), durationMs, bufferedPercent, prepared, errorCode, error,
                queueIndex, queue.size(), queueToken,
                source != null && usingVideo && !videoFallback,
                videoWidth, videoHeight, videoError, videoFrameReady, startupMs, authorizationMs,
                sourceMs, firstFrameMs, engineErrorCode, queueView);
        // Listeners and the session get every publication; the notification is rebuilt only when
        // updateForeground is set, which keeps one-second progress ticks off it.
        announce(snapshot);
        updateSession(snapshot);
        // The notification is posted on the main thread and only while the service is still in the
        // foreground.
        if (updateForeground) MAIN.post(() -> {
            if (!destroying && foreground) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(NOTIFICATION_ID, notification(snapshot));
            }
        });
    }

    private void updateSession(@NonNull Snapshot value) {
        if (session == null) return;
        // IDLE, ENDED and STOPPED all map to the session's stopped state.
        int playbackState = value.state == State.PLAYING ? PlaybackState.STATE_PLAYING
                : value.state == State.PAUSED ? PlaybackState.STATE_PAUSED
                : value.state == State.CHECKING ? PlaybackState.STATE_CONNECTING
                : value.state == State.BUFFERING ? PlaybackState.STATE_BUFFERING
                : value.state == State.ERROR ? PlaybackState.STATE_ERROR : PlaybackState.STATE_STOPPED;
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP;
        // Seek, fast-forward and rewind are offered only when the snapshot allows seeking.
        if (value.canSeek) actions |= PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_FAST_FORWARD
                | PlaybackState.ACTION_REWIND;
        if (value.hasNext) actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        if (value.hasPrevious) actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        // Speed 1 while playing lets controllers extrapolate the position from capturedElapsedMs.
        PlaybackState.Builder playback = new PlaybackState.Builder()
                .setActions(actions)
                .setState(playbackState, value.positionMs, value.isPlaying() ? 1f : 0f, value.capturedElapsedMs);
        if (!value.error.isEmpty()) playback.setErrorMessage(value.error);
        session.setPlaybackState(playback.build());
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, value.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, value.artist)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, value.title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, value.durationMs)
                .build());
    }

    @NonNull
    private Notification notification(@NonNull Snapshot value) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        // FLAG_IMMUTABLE is set, as recent platform versions require; SINGLE_TOP and CLEAR_TOP
        // reuse an existing player activity.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, PlayerActivity.class)
                        .putExtra(EXTRA_AUDIO_SERVICE_VIEW, true)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // CHECKING and BUFFERING count as playing, so the notification stays ongoing and shows a
        // pause button.
        boolean playing = value.state == State.PLAYING || value.state == State.BUFFERING
                || value.state == State.CHECKING;
        String content = value.state == State.PAUSED ? "En pausa"
                : value.state == State.CHECKING ? "Verificando tu membresía…"
                : value.state == State.BUFFERING ? "Cargando contenido…" : value.artist;
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(value.title.isEmpty() ? "DORDEVEX MUSIC" : value.title)
                .setContentText(content)
                .setSubText("DORDEVEX MUSIC")
                .setContentIntent(open)
                .setDeleteIntent(actionIntent(STOP, 4))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(playing)
                .addAction(value.queueSize > 0 ? android.R.drawable.ic_media_previous
                                : android.R.drawable.ic_media_rew,
                        value.queueSize > 0 ? "Anterior" : "Retroceder 15 segundos",
                        actionIntent(value.queueSize > 0 ? PREVIOUS : BACK, 1))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pausar" : "Reproducir", actionIntent(playing ? PAUSE : RESUME, 2))
                .addAction(value.queueSize > 0 ? android.R.drawable.ic_media_next
                                : android.R.drawable.ic_media_ff,
                        value.queueSize > 0 ? "Siguiente" : "Avanzar 15 segundos",
                        actionIntent(value.queueSize > 0 ? NEXT : FORWARD, 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Detener",
                        actionIntent(STOP, 4));
        if (session != null) {
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(session.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(@NonNull String action, int requestCode) {
        // Each button gets its own request code. The delete intent reuses STOP with code 4, so
        // dismissing the notification and pressing Stop share one PendingIntent.
        return PendingIntent.getService(this, requestCode,
                new Intent(this, AudioPlaybackService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void releasePlayer() {
        // Timers tied to the player are removed first, so none fires against the next one.
        commands.removeCallbacks(prepareTimeout);
        commands.removeCallbacks(bufferingTimeout);
        commands.removeCallbacks(progressTick);
        commands.removeCallbacks(firstFrameTimeout);
        videoFrameReady = false;
        activeVideoSurface = null;
        ExoPlayer old = player;
        // The field is cleared before release, so callbacks fired during release see player !=
        // exoPlayer and return.
        player = null;
        prepared = false;
        if (old != null) {
            try { old.clearVideoSurface(); } catch (RuntimeException ignored) { }
            try { old.release(); } catch (RuntimeException ignored) { }
        }
    }

    private void fail(@NonNull String code, @NonNull String userMessage) {
        finishPlayback(State.ERROR, code, userMessage);
    }

    private void finishPlayback(@NonNull State terminalState, @NonNull String code,
                                @NonNull String message) {
        if (destroying) return;
        // terminating is set first, so static entry points refuse queue work while shutdown is
        // pending.
        terminating = true;
        final int startId = activeStartId;
        currentPosition();
        wantsToPlay = false;
        resumeAfterFocus = false;
        cancelMembership();
        cancelResolution();
        cancelRelated();
        releasePlayer();
        abandonFocus();
        releaseWakeLock();
        state = terminalState;
        errorCode = code;
        error = message;
        // Published before source is cleared, so the final snapshot keeps the title and URL.
        publish(false);
        source = null;
        // The service stops only if it is still terminating and no newer start arrived. For
        // example, if start 3 fails and start 4 arrives before this runs, latestStartId is 4, so
        // the service stays.
        MAIN.post(() -> {
            if (destroying || !terminating || latestStartId != startId) return;
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
            stopSelfResult(startId);
        });
    }

    /**
     * Prints the latest snapshot in a fixed key=value format for dumpsys. Error codes pass through
     * diagnosticCode, so only short plain tokens appear.
     */
    @Override protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        Snapshot value = latest;
        writer.println("DORDEVEX_PLAYBACK_V1");
        writer.println("state=" + value.state);
        writer.println("requestNumber=" + value.queueToken);
        writer.println("queueIndex=" + value.queueIndex);
        writer.println("queueSize=" + value.queueSize);
        writer.println("hasPrevious=" + value.hasPrevious);
        writer.println("hasNext=" + value.hasNext);
        writer.println("loadingNext=" + value.loadingNext);
        writer.println("positionMs=" + value.positionMs);
        writer.println("durationMs=" + value.durationMs);
        writer.println("capturedElapsedMs=" + value.capturedElapsedMs);
        writer.println("videoFrameReady=" + value.videoFrameReady);
        writer.println("startupMs=" + value.startupMs);
        writer.println("authorizationMs=" + value.authorizationMs);
        writer.println("sourceMs=" + value.sourceMs);
        writer.println("firstFrameMs=" + value.firstFrameMs);
        writer.println("engineErrorCode=" + diagnosticCode(value.engineErrorCode));
        writer.println("errorCode=" + diagnosticCode(value.errorCode));
    }

    @NonNull
    private static String diagnosticCode(@Nullable String value) {
        // Allows up to 80 letters, digits, underscores, dots or hyphens, e.g. media3_2001;
        // anything else, including null, prints as unknown.
        return value == null || !value.matches("[A-Za-z0-9_.-]{0,80}") ? "unknown" : value;
    }

    @Override public void onDestroy() {
        // Set first, so queued and incoming work stops before teardown.
        destroying = true;
        if (running.get() == this) running = new WeakReference<>(null);
        if (receiverRegistered) {
            unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
        // Final cleanup runs on the command thread, because the player belongs to its looper;
        // quitSafely comes last so this cleanup still runs.
        commands.post(() -> {
            currentPosition();
            wantsToPlay = false;
            cancelMembership();
            cancelResolution();
            cancelRelated();
            releasePlayer();
            abandonFocus();
            releaseWakeLock();
            // Terminal states have already been published; only an active or paused session gets a
            // final STOPPED.
            if (state != State.ERROR && state != State.ENDED && state != State.STOPPED) {
                state = State.STOPPED;
                publish(false);
            }
            source = null;
            queue.clear();
            queueIndex = -1;
            videoAttachment = null;
            if (session != null) {
                session.setActive(false);
                session.release();
                session = null;
            }
            // VIDEO_SERVICES is changed only on the main thread.
            MAIN.post(() -> VIDEO_SERVICES.remove(this));
            thread.quitSafely();
        });
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        super.onDestroy();
    }

    /**
     * IDLE appears only before any publication; ENDED, STOPPED and ERROR are terminal.
     */
    public enum State { IDLE, CHECKING, BUFFERING, PLAYING, PAUSED, ENDED, STOPPED, ERROR }

    /** Immutable progress model owned and published by the foreground service. */
    public static final class Snapshot {
        public final State state;
        public final String title;
        public final String artist;
        public final String canonicalYoutubeUrl;
        public final long positionMs;
        public final long durationMs;
        public final int bufferedPercent;
        public final boolean canSeek;
        /** Whether the visible controls may ask the service to resume. */
        public final boolean canResume;
        public final String errorCode;
        public final String error;
        public final int queueIndex;
        public final int queueSize;
        public final long queueToken;
        public final boolean hasNext;
        public final boolean hasPrevious;
        public final boolean loadingNext;
        public final boolean videoAvailable;
        public final int videoWidth;
        public final int videoHeight;
        public final String videoError;
        public final boolean videoFrameReady;
        public final long startupMs;
        public final long authorizationMs;
        public final long sourceMs;
        public final long firstFrameMs;
        public final String engineErrorCode;
        private final QueueView queueView;
        /** Monotonic timestamp captured with this immutable publication. */
        public final long capturedElapsedMs;

        private Snapshot(State state, String title, String artist, String canonicalYoutubeUrl,
                         long positionMs, long durationMs, int bufferedPercent, boolean canSeek,
                         String errorCode, String error) {
            this(state, title, artist, canonicalYoutubeUrl, positionMs, durationMs,
                    bufferedPercent, canSeek, errorCode, error, -1, 0, 0L, false, 0, 0, "", false,
                    -1L, -1L, -1L, -1L, "", null);
        }

        private Snapshot(State state, String title, String artist, String canonicalYoutubeUrl,
                         long positionMs, long durationMs, int bufferedPercent, boolean canSeek,
                         String errorCode, String error, int queueIndex, int queueSize,
                         long queueToken, boolean videoAvailable, int videoWidth, int videoHeight,
                         String videoError, boolean videoFrameReady, long startupMs,
                         long authorizationMs, long sourceMs, long firstFrameMs,
                         String engineErrorCode, @Nullable QueueView queueView) {
            this.state = state;
            this.title = title;
            this.artist = artist;
            this.canonicalYoutubeUrl = canonicalYoutubeUrl;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.bufferedPercent = bufferedPercent;
            // Seeking is allowed only with a known, positive duration.
            this.canSeek = canSeek && durationMs > 0L;
            // Reads the static resolver and retryQueue at construction, matching the conditions
            // resume() checks.
            canResume = state == State.PAUSED
                    || (state == State.ERROR || state == State.ENDED) && resolver != null
                    && !retryQueue.isEmpty();
            this.errorCode = errorCode;
            this.error = error;
            this.queueIndex = queueIndex;
            this.queueSize = queueSize;
            this.queueToken = queueToken;
            // True when a later row exists, or when the queue is continuous and playback is not
            // terminal. For example, row 4 of 5 in a continuous queue is true while PLAYING and
            // false once ENDED.
            hasNext = queueIndex >= 0 && (queueIndex + 1 < queueSize
                    || queueView != null && queueView.continuous
                    && state != State.ERROR && state != State.ENDED && state != State.STOPPED);
            // True with an earlier row, or when the track can restart at 0.
            hasPrevious = queueIndex > 0 || canSeek && durationMs > 0L;
            AudioPlaybackService service = running.get();
            // Reads the live service's flag. A snapshot built while the service is absent, such as
            // after a refused start, shows false.
            loadingNext = service != null && service.queueToken == queueToken
                    && service.nextRequested;
            this.videoAvailable = videoAvailable;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoError = videoError;
            this.videoFrameReady = videoFrameReady;
            this.startupMs = startupMs;
            this.authorizationMs = authorizationMs;
            this.sourceMs = sourceMs;
            this.firstFrameMs = firstFrameMs;
            this.engineErrorCode = engineErrorCode;
            this.queueView = queueView;
            capturedElapsedMs = SystemClock.elapsedRealtime();
        }
        public boolean isPlaying() { return state == State.PLAYING; }
    }

    /**
     * Holds the owner weakly, so an attachment never keeps a closed screen alive. A collected
     * owner makes applyVideoSurface treat the surface as gone.
     */
    private static final class VideoAttachment {
        final WeakReference<Object> owner;
        final Surface surface;

        VideoAttachment(Object owner, Surface surface) {
            this.owner = new WeakReference<>(owner);
            this.surface = surface;
        }
    }
}
