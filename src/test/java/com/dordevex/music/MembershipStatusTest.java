/*
 * Pins how MembershipStatus checks membership data from the server. Role and status must be known
 * values, and a claim that the account may play must agree with the status and with an expiry
 * later than the server time. The object then derives a label and a delay until the next check.
 * parseUtc, which the expiry rules depend on, accepts only strict UTC timestamps.
 */
package com.dordevex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MembershipStatusTest {
    /**
     * Used as the server's current time in every case; expiries below are set relative to it.
     */
    private static final String NOW = "2026-12-18T12:00:00Z";

    @Test
    public void onlyKnownRolesAndStatusesAreAccepted() {
        // An unknown role or status throws; every known status with play denied builds and leaves
        // canPlay false.
        assertThrows(IllegalArgumentException.class, () -> new MembershipStatus("owner", "active", false, NOW, null));
        assertThrows(IllegalArgumentException.class, () -> new MembershipStatus("client", "paused", false, NOW, null));
        for (String status : new String[]{"active", "inactive", "expired", "suspended", "revoked"}) {
            assertFalse(new MembershipStatus("client", status, false, NOW, null).canPlay);
        }
    }

    @Test
    public void clientPlaysOnlyUntilAnExpiryAfterTheServerTime() {
        // The expiry is thirty seconds after now, so play is allowed and the next check is due at
        // that expiry, 30 000 ms.
        MembershipStatus active = new MembershipStatus("client", "active", true, NOW, "2026-12-18T12:00:30Z");
        assertTrue(active.canPlay);
        assertEquals("Membresía activa", active.label());
        assertEquals(30_000, active.nextCheckDelayMillis());
        // A distant expiry is not waited for: the delay is capped at 60 000 ms.
        assertEquals(60_000, new MembershipStatus("client", "active", true, NOW, "2027-01-18T12:00:00Z").nextCheckDelayMillis());
        // A claim to play that the data does not support is rejected.
        assertThrows(IllegalArgumentException.class, () -> new MembershipStatus("client", "active", true, NOW, NOW));
        // A play claim with no expiry, or with an expired status, is also rejected.
        assertThrows(IllegalArgumentException.class, () -> new MembershipStatus("client", "active", true, NOW, null));
        assertThrows(IllegalArgumentException.class, () -> new MembershipStatus("client", "expired", true, NOW, "2027-01-18T12:00:00Z"));
        // The server may still deny an account whose data would allow it.
        MembershipStatus denied = new MembershipStatus("client", "active", false, NOW, "2027-01-18T12:00:00Z");
        assertFalse(denied.canPlay);
        // When the server denies play the delay is 0 and the label reads as not activated, despite
        // an active status and a future expiry.
        assertEquals(0, denied.nextCheckDelayMillis());
        assertEquals("Membresía sin activar", denied.label());
    }

    @Test
    public void adminPlaysOnlyWithoutExpiry() {
        // Admins are the reverse of clients: no expiry is needed and giving one is rejected, while
        // the delay is still the one-minute cap.
        MembershipStatus admin = new MembershipStatus("admin", "active", true, NOW, null);
        assertTrue(admin.canPlay);
        assertEquals("Cuenta administradora", admin.label());
        assertEquals(60_000, admin.nextCheckDelayMillis());
        assertThrows(IllegalArgumentException.class, () -> new MembershipStatus("admin", "active", true, NOW, "2027-01-18T12:00:00Z"));
    }

    @Test
    public void labelsFollowTheStatus() {
        assertEquals("Cuenta suspendida", new MembershipStatus("client", "suspended", false, NOW, null).label());
        assertEquals("Cuenta deshabilitada", new MembershipStatus("admin", "revoked", false, NOW, null).label());
        // Each non-active status maps to its own label; the expired case carries an expiry before
        // now.
        assertEquals("Membresía vencida", new MembershipStatus("client", "expired", false, NOW, "2026-12-01T00:00:00Z").label());
        assertEquals("Membresía sin activar", new MembershipStatus("client", "inactive", false, NOW, null).label());
    }

    @Test
    public void parseUtcTakesOnlyStrictUtcForms() {
        // The result is epoch milliseconds, and both Z and +00:00 give the same value.
        long base = MembershipStatus.parseUtc("2026-12-18T12:00:00Z");
        assertEquals(base, MembershipStatus.parseUtc("2026-12-18T12:00:00+00:00"));
        // Fractions are decimal parts of a second cut to milliseconds: .5 adds 500, and .123456
        // adds 123 with the rest dropped.
        assertEquals(base + 500, MembershipStatus.parseUtc("2026-12-18T12:00:00.5Z"));
        assertEquals(base + 123, MembershipStatus.parseUtc("2026-12-18T12:00:00.123456Z"));
        // Rejected: null, a bare date, no zone, a non-UTC offset, seven fraction digits, an
        // impossible day or month, and a space in place of T.
        for (String value : new String[]{null, "2026-12-18", "2026-12-18T12:00:00", "2026-12-18T12:00:00+01:00",
                "2026-12-18T12:00:00.1234567Z", "2026-02-30T12:00:00Z", "2026-13-01T12:00:00Z", "2026-12-18 12:00:00Z"}) {
            // String.valueOf turns null into a printable label for the failure message.
            assertThrows(String.valueOf(value), IllegalArgumentException.class, () -> MembershipStatus.parseUtc(value));
        }
    }
}
