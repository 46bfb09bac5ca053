/*
 * Guards an Activity so playback and protected actions run only after the server confirms the
 * account can play. Each resume starts a check through MembershipApi.me, and a confirmed check
 * schedules the next one within the membership's recheck delay. Any denial or failure stops
 * playback and replaces the task with the login screen. A generation counter, bumped on pause and
 * per request, makes stale callbacks return without effect. All of this state is touched only on
 * the main thread.
 */
package com.dordevex.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class MembershipGate {
    private final Activity activity;
    private final MembershipApi api;
    private final Runnable onAllowed;
    private final Runnable stopPlayback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Background recheck; it has no action of its own to run on success.
     */
    private final Runnable periodic = () -> check(null);

    private boolean resumed;
    private boolean authorized;
    private boolean checking;
    private int generation;
    private Runnable pendingAction;

    public MembershipGate(Activity activity, Runnable onAllowed, Runnable stopPlayback) {
        this.activity = activity;
        this.api = MembershipApi.get(activity);
        this.onAllowed = onAllowed;
        this.stopPlayback = stopPlayback;
    }

    /**
     * Authorization never carries over a pause, so every resume needs a fresh server answer before
     * onAllowed runs.
     */
    public void onResume() {
        resumed = true;
        authorized = false;
        check(onAllowed);
    }

    public void onPause() {
        resumed = false;
        authorized = false;
        checking = false;
        generation++;
        handler.removeCallbacks(periodic);
        pendingAction = null;
    }

    public void verifyThen(Runnable action) { check(action); }
    public boolean isAuthorized() { return resumed && authorized && !activity.isFinishing(); }

    /**
     * Only one request runs at a time. A call made during a check keeps its action as
     * pendingAction, and a later call replaces it, so only the latest waits.
     */
    private void check(Runnable action) {
        if (!resumed || activity.isFinishing() || activity.isDestroyed()) return;
        if (checking) {
            if (action != null) pendingAction = action;
            return;
        }
        if (!api.hasSession()) {
            blocked("Inicia sesión para usar DORDEVEX MUSIC.");
            return;
        }
        checking = true;
        int requestGeneration = ++generation;
        api.me((account, failure) -> {
            // Generation mismatch means a pause or newer request has superseded this reply, so it
            // is dropped and checking is left as onPause reset it.
            if (requestGeneration != generation || !resumed || activity.isFinishing() || activity.isDestroyed()) return;
            checking = false;
            if (failure != null) { blocked(failure.getMessage()); return; }
            if (!account.membership.canPlay) {
                blocked(account.membership.label() + ". Revisa tu cuenta o activa una clave.");
                return;
            }

            authorized = true;
            handler.removeCallbacks(periodic);
            // Example: a recheck delay of 60,000 ms with 250 ms already elapsed since receipt
            // schedules the next check in 59,750 ms, and never sooner than 1 ms.
            long elapsed = Math.max(0, SystemClock.elapsedRealtime() - account.receivedElapsed);
            // Ask the server again no later than the reported recheck delay,
            // minus the time already spent since the response arrived.
            long delay = Math.max(1, account.membership.nextCheckDelayMillis() - elapsed);
            handler.postDelayed(periodic, delay);
            Runnable queued = pendingAction;
            pendingAction = null;
            if (action != null) action.run();
            // Rechecked because running action may have paused or finished the activity.
            if (queued != null && requestGeneration == generation && isAuthorized()) queued.run();
        });
    }

    /**
     * Clears authorization and queued work and stops playback, then opens LoginActivity in a
     * cleared task with the message and finishes this activity.
     */
    private void blocked(String message) {
        authorized = false;
        handler.removeCallbacks(periodic);
        pendingAction = null;
        if (stopPlayback != null) stopPlayback.run();
        Intent intent = new Intent(activity, LoginActivity.class)
                .putExtra("message", message)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
