/*
 * Tests the playback lease, which hands out request tokens and turns a granted duration into a
 * play window only for the latest token. Starting a new request makes older tokens stale, and
 * cancel ends both a pending request and an accepted window. The remaining tests pin the window
 * arithmetic and the argument checks through worked numbers.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioPlaybackLeaseTest {
    @Test
    public void onlyTheLatestTokenIsAccepted() {
        AudioPlaybackLease lease = new AudioPlaybackLease();
        long first = lease.beginRequest();
        long second = lease.beginRequest();
        // The first token went stale when the second request began, so accept gives null and no
        // window is open.
        assertNull(lease.accept(first, 60_000, 0, 0));
        assertFalse(lease.validAt(0));
        // Cancel also voids the outstanding second token, so accepting it afterwards gives null
        // too.
        lease.cancel();
        assertNull(lease.accept(second, 60_000, 0, 0));
        // A fresh token after the cancel is accepted; the next cancel closes its window again.
        long third = lease.beginRequest();
        lease.accept(third, 60_000, 0, 0);
        assertTrue(lease.validAt(1));
        lease.cancel();
        assertFalse(lease.validAt(1));
    }

    @Test
    public void windowIsCappedAtAMinuteAndRechecksBeforeItEnds() {
        AudioPlaybackLease lease = new AudioPlaybackLease();
        // The 90 000 grant is capped at 60 000 counted from the third argument, 1 000, so the
        // window ends at 61 000; remaining is that end minus the fourth argument, 61 000 − 6 000 =
        // 55 000.
        AudioPlaybackLease.Window window = lease.accept(lease.beginRequest(), 90_000, 1_000, 6_000);
        assertEquals(55_000, window.remainingMillis);
        assertEquals(45_000, window.nextCheckMillis);
        assertTrue(lease.validAt(60_999));
        assertFalse(lease.validAt(61_000));
        // The expected check points, 45 000 for a minute and 5 000 for a 20 000 grant, both sit 15
        // 000 before the capped length, and a 10 000 grant yields -1.
        assertEquals(5_000, lease.accept(lease.beginRequest(), 20_000, 0, 0).nextCheckMillis);
        assertEquals(-1, lease.accept(lease.beginRequest(), 10_000, 0, 0).nextCheckMillis);
    }

    @Test
    public void impossibleWindowsAreRefused() {
        AudioPlaybackLease lease = new AudioPlaybackLease();
        // Refused: a negative start, a fourth argument before the third, a zero grant, and a
        // fourth argument that already reaches the end of the grant.
        assertThrows(IllegalArgumentException.class, () -> lease.accept(lease.beginRequest(), 60_000, -1, 0));
        assertThrows(IllegalArgumentException.class, () -> lease.accept(lease.beginRequest(), 60_000, 10, 5));
        assertThrows(IllegalArgumentException.class, () -> lease.accept(lease.beginRequest(), 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> lease.accept(lease.beginRequest(), 20_000, 0, 20_000));
    }
}
