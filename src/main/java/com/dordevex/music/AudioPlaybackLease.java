/*
 * Tracks which validation request is current and how long the last accepted one stays valid.
 * beginRequest and cancel bump a generation so accept ignores answers with older tokens; accept
 * turns an expiry, capped at 60 seconds, minus transit time into a deadline and a next-check
 * delay.
 */
package com.dordevex.music;

final class AudioPlaybackLease {
    static final class Window {
        final long remainingMillis;
        final long nextCheckMillis;

        Window(long remainingMillis, long nextCheckMillis) {
            this.remainingMillis = remainingMillis;
            this.nextCheckMillis = nextCheckMillis;
        }
    }

    private long generation;
    private long deadline;

    long beginRequest() {
        return ++generation;
    }

    boolean matches(long token) {
        return generation == token;
    }

    void cancel() {
        generation++;
        deadline = 0L;
    }

    boolean validAt(long now) {
        return deadline > 0L && now < deadline;
    }

    Window accept(long token, long expiresInMillis, long receivedAt, long now) {
        if (!matches(token)) return null;
        if (receivedAt < 0L || now < receivedAt || expiresInMillis <= 0L) {
            throw new IllegalArgumentException("Invalid validation window");
        }
        long renewMillis = Math.min(60_000L, expiresInMillis);
        long elapsed = now - receivedAt;
        long remaining = renewMillis - elapsed;
        if (remaining <= 0L) throw new IllegalArgumentException("Validation already expired");
        deadline = now + remaining;
        // Example: remaining 55,000 gives next 45,000; remaining 30,000 gives 15,000; remaining
        // 10,000 gives -1.
        long next = remaining > 45_000L ? 45_000L : (remaining > 15_000L ? remaining - 15_000L : -1L);
        return new Window(remaining, next);
    }
}
