/*
 * Validated snapshot of a membership as the server reported it. The constructor accepts only known
 * roles and statuses and recomputes from the server's own timestamps whether playback is allowed.
 * It rejects a reply that claims canPlay when the data does not support it. Recheck timing and
 * user-facing labels are derived from that snapshot.
 */
package com.dordevex.music;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class MembershipStatus {
    public final String role;
    public final String status;
    public final boolean canPlay;
    public final String expiresAt;
    public final long serverMillis;
    public final long expiresMillis;

    public MembershipStatus(String role, String status, boolean canPlay, String serverTime, String expiresAt) {
        if (!"client".equals(role) && !"admin".equals(role)) throw invalid();
        if (!"active".equals(status) && !"inactive".equals(status) && !"expired".equals(status)
                && !"suspended".equals(status) && !"revoked".equals(status)) throw invalid();

        this.role = role;
        this.status = status;
        this.expiresAt = expiresAt;
        serverMillis = parseUtc(serverTime);
        expiresMillis = expiresAt == null ? 0 : parseUtc(expiresAt);
        // Active is required. Admins are effective only with no expiry, while clients need an
        // expiry strictly after serverTime.
        boolean effective = "active".equals(status) && (
                "admin".equals(role) ? expiresAt == null : expiresAt != null && expiresMillis > serverMillis);
        // canPlay true without effective data is rejected; canPlay false with effective data stays
        // false, so the server can still deny.
        if (canPlay && !effective) throw invalid();
        this.canPlay = canPlay && effective;
    }

    public long nextCheckDelayMillis() {
        if (!canPlay) return 0;
        if ("admin".equals(role)) return 60_000;
        // Recheck within the server-reported remaining time, not by the
        // phone clock, and at least once a minute.
        return Math.max(1, Math.min(60_000, expiresMillis - serverMillis));
    }

    public String label() {
        if ("admin".equals(role) && canPlay) return "Cuenta administradora";
        if ("active".equals(status) && canPlay) return "Membresía activa";
        if ("suspended".equals(status)) return "Cuenta suspendida";
        if ("revoked".equals(status)) return "Cuenta deshabilitada";
        if ("expired".equals(status)) return "Membresía vencida";
        return "Membresía sin activar";
    }

    /** Parses a strict subset of ISO-8601 UTC timestamps. Invalid dates fail. */
    public static long parseUtc(String value) {
        // Only UTC written as Z or +00:00 with up to six fraction digits passes, so other offsets
        // and date-only forms are rejected.
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,6})?(Z|\\+00:00)")) {
            throw invalid();
        }
        String normalized = value.replace("+00:00", "Z");
        int dot = normalized.indexOf('.');
        if (dot >= 0) {
            String fraction = normalized.substring(dot + 1, normalized.length() - 1);
            // SimpleDateFormat needs exactly three fraction digits, so ".5" becomes ".500" and
            // ".123456" is cut to ".123", dropping sub-millisecond precision.
            normalized = normalized.substring(0, dot) + "." + (fraction + "000").substring(0, 3) + "Z";
        }
        SimpleDateFormat format = new SimpleDateFormat(dot >= 0
                ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects out-of-range fields such as month 13 or February 30 instead
        // of rolling them over.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(normalized, position);
        // The index check ensures the whole string was consumed, not just a valid prefix.
        if (parsed == null || position.getIndex() != normalized.length()) throw invalid();
        return parsed.getTime();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("No se pudo verificar la respuesta de membresía.");
    }
}
