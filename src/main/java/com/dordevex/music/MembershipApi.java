/*
 * Client for a hosted account service that signs users in, checks and activates memberships, and
 * keeps the session across restarts. Public calls queue work on one background thread and deliver
 * a single result or Failure on the main thread. Each queued task captures a session epoch, and
 * signOut bumps it so work still in flight is discarded and its tokens wiped. The access token
 * lives only in memory with a monotonic-clock deadline; the refresh token is AES-GCM encrypted
 * under an Android Keystore key and its ciphertext and IV sit in private preferences.
 */
package com.dordevex.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class MembershipApi {
    /**
     * The system property dordevex.membership.url points the client at another server, such as a
     * stand-in on this machine.
     */
    public static final String BASE_URL = System.getProperty("dordevex.membership.url", "https://membership-api.example");
    public static final String PUBLISHABLE_KEY = "YOUR_PUBLISHABLE_KEY";
    public static final String ADMIN_PANEL_URL = "https://admin-panel.example";

    /**
     * Keystore alias of the AES key that wraps the stored refresh token; clearSession deletes this
     * entry.
     */
    private static final String TOKEN_ALIAS = "dordevex_membership_refresh_v1";
    /**
     * Used for both the connect and the read timeout of every request.
     */
    private static final long REQUEST_TIMEOUT_MILLIS = 12_000;
    /**
     * Cap on a response body; reading past it fails as invalid_response rather than buffering
     * more.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /**
     * Always invoked on the main thread with a result and a null failure, or a null result and a
     * Failure.
     */
    public interface Callback<T> {
        void done(T result, Failure failure);
    }

    /**
     * Carries an HTTP-like status, a short code and a message meant for the user. Local conditions
     * reuse statuses too: 503 for bad data or storage and 401 for a lost session.
     */
    public static final class Failure extends Exception {
        public final int status;
        public final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        public boolean needsLogin() {
            return status == 401;
        }
    }

    /**
     * Parsed reply of the membership function. The constructor throws on missing or malformed
     * fields, and fetchAccount turns that into a 503 invalid_response.
     */
    public static final class Account {
        public final String id;
        public final String email;
        public final MembershipStatus membership;
        public final long receivedElapsed;
        public final boolean alreadyRedeemed;

        Account(JSONObject response) throws Exception {
            JSONObject user = response.getJSONObject("user");
            JSONObject membership = response.getJSONObject("membership");
            id = user.getString("id");
            email = user.getString("email");
            // The id and email must be non-empty, expiresAt must be present even if null, and
            // canPlay must be a real JSON boolean, not a string.
            if (id.isEmpty() || email.isEmpty() || !membership.has("expiresAt")
                    || !(membership.get("canPlay") instanceof Boolean)) throw new IllegalArgumentException();

            this.membership = new MembershipStatus(
                    user.getString("role"),
                    membership.getString("status"),
                    membership.getBoolean("canPlay"),
                    response.getString("serverTime"),
                    membership.isNull("expiresAt") ? null : membership.getString("expiresAt"));
            // Stamped with the monotonic clock so MembershipGate can subtract the time spent
            // before the reply is handled.
            receivedElapsed = SystemClock.elapsedRealtime();
            JSONObject activation = response.optJSONObject("activation");
            alreadyRedeemed = activation != null && activation.optBoolean("alreadyRedeemed", false);
        }
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    private static MembershipApi instance;

    /**
     * Runs tasks one at a time, so token refresh, storage and requests from different calls never
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences securePreferences;
    /**
     * Bumped by signOut. Tasks compare it with the value captured when they were submitted.
     */
    private final AtomicInteger sessionEpoch = new AtomicInteger();

    // The access token is kept in memory only; the refresh token is stored encrypted.
    private volatile String accessToken;
    /**
     * Measured on elapsedRealtime, so changes to the phone's wall clock do not extend or shorten
     * the token's life.
     */
    private long accessDeadline;
    private volatile Account lastAccount;

    /**
     * Lazily created singleton built on the application context, so it never holds on to an
     * Activity.
     */
    public static synchronized MembershipApi get(Context context) {
        if (instance == null) instance = new MembershipApi(context.getApplicationContext());
        return instance;
    }

    private MembershipApi(Context appContext) {
        securePreferences = appContext.getSharedPreferences("dordevex_private_auth_v1", Context.MODE_PRIVATE);
    }

    /**
     * Reports only whether credentials exist, not whether the server still accepts them.
     */
    public boolean hasSession() {
        return accessToken != null || securePreferences.contains("refresh_cipher");
    }

    public Account displayAccount() { return lastAccount; }

    /**
     * Password grant first; acceptTokens stores the new tokens, then the same task loads the
     * account with them.
     */
    public void signIn(String email, String password, Callback<Account> callback) {
        submit(() -> {
            JSONObject body = new JSONObject()
                    .put("email", email.trim())
                    .put("password", password);
            acceptTokens(request("/auth/v1/token?grant_type=password", body, null, true));
            return fetchAccount(new JSONObject().put("action", "me"));
        }, callback);
    }

    public void me(Callback<Account> callback) {
        submit(() -> fetchAccount(new JSONObject().put("action", "me")), callback);
    }

    public void redeem(String key, Callback<Account> callback) {
        submit(() -> fetchAccount(new JSONObject()
                .put("action", "redeem_key")
                .put("key", key.trim())), callback);
    }

    /**
     * The local session is cleared and the callback posted before any network use. The captured
     * token is then revoked on the worker, which runs it after earlier queued tasks, and any error
     * is ignored.
     */
    public void signOut(Callback<Boolean> callback) {
        String token = accessToken;
        sessionEpoch.incrementAndGet();
        clearSession();
        main.post(() -> callback.done(true, null));
        worker.execute(() -> {
            if (token == null) return;
            try {
                request("/auth/v1/logout?scope=local", new JSONObject(), token, true);
            } catch (Exception ignored) {
                // Logging out must never wait for or depend on the network.
            }
        });
    }

    /**
     * Ensures a usable access token and calls the membership function. On a 401 it refreshes once
     * and retries once. Any Failure clears lastAccount, and a 401 that survives the retry also
     * wipes the stored session.
     */
    private Account fetchAccount(JSONObject body) throws Exception {
        try {
            ensureAccess();
            try {
                Account parsed;
                JSONObject response = request("/functions/v1/pm-memberships", body, accessToken, false);
                try {
                    parsed = new Account(response);
                } catch (Exception invalid) {
                    throw new Failure(503, "invalid_response", "La respuesta del servidor no pudo verificarse. Vuelve a intentarlo.");
                }
                lastAccount = parsed;
                return parsed;
            } catch (Failure f) {
                // Only an authorization failure justifies a refresh; other statuses go straight to
                // the caller.
                if (f.status != 401) throw f;
                refresh();
                JSONObject response = request("/functions/v1/pm-memberships", body, accessToken, false);
                Account parsed;
                try {
                    parsed = new Account(response);
                } catch (Exception invalid) {
                    throw new Failure(503, "invalid_response", "La respuesta del servidor no pudo verificarse. Vuelve a intentarlo.");
                }
                lastAccount = parsed;
                return parsed;
            }
        } catch (Failure f) {
            lastAccount = null;
            if (f.needsLogin()) clearSession();
            throw f;
        }
    }

    /**
     * Refreshes when no token is held or its deadline has passed.
     */
    private void ensureAccess() throws Exception {
        if (accessToken == null || SystemClock.elapsedRealtime() >= accessDeadline) refresh();
    }

    /**
     * Swaps the stored refresh token for a new token pair. Every outcome that means the session is
     * gone is reported as 401 so callers send the user to login.
     */
    private void refresh() throws Exception {
        String refreshToken;
        // A missing key, missing IV or failed GCM tag check all land here, and the leftover data
        // is wiped.
        try { refreshToken = decryptRefresh(); }
        catch (Exception unreadable) {
            clearSession();
            throw new Failure(401, "session_expired", "Vuelve a iniciar sesión para continuar.");
        }
        if (refreshToken == null) throw new Failure(401, "authentication_required",
                "Inicia sesión con la cuenta que te entregó el administrador.");

        try {
            acceptTokens(request("/auth/v1/token?grant_type=refresh_token",
                    new JSONObject().put("refresh_token", refreshToken), null, true));
        } catch (Failure f) {
            // Rejections from the token endpoint mean the refresh token is no longer valid; other
            // failures, such as 429 or 5xx, keep their status so a later retry is possible.
            if (f.status == 400 || f.status == 401 || f.status == 403) {
                clearSession();
                throw new Failure(401, "session_expired", "Tu sesión terminó. Inicia sesión nuevamente.");
            }
            throw f;
        }
    }

    /**
     * Validates a token response, persists the refresh token encrypted, and only then publishes
     * the access token.
     */
    private void acceptTokens(JSONObject auth) throws Exception {
        String token = auth.getString("access_token");
        String refresh = auth.getString("refresh_token");
        long expires = auth.getLong("expires_in");
        // expires_in is in seconds and must be between 1 and 604800, which is seven days.
        if (token.isEmpty() || refresh.isEmpty() || expires <= 0 || expires > 7 * 24 * 60 * 60) {
            throw new Failure(503, "invalid_response", "No se pudo iniciar la sesión. Vuelve a intentarlo.");
        }
        // If encryption or commit fails, nothing half-written is left behind and the in-memory
        // token is not set.
        try { encryptRefresh(refresh); }
        catch (Exception storage) {
            clearSession();
            throw new Failure(503, "secure_storage",
                    "No se pudo guardar la sesión de forma segura en este teléfono. Inténtalo otra vez.");
        }
        accessToken = token;
        // Expires 30 s early, with a 1 s floor. For example, expires_in 3600 gives now + 3,570,000
        // ms, while expires_in 20 gives 20,000 − 30,000 < 1,000, so 1,000 ms.
        accessDeadline = SystemClock.elapsedRealtime() + Math.max(1_000, expires * 1_000 - 30_000);
    }

    /**
     * POSTs a JSON body and returns the parsed JSON reply for 2xx. publicAuth marks token
     * endpoints so their 400/401/403 get the credentials message.
     */
    private JSONObject request(String path, JSONObject body, String authorization, boolean publicAuth) throws Exception {
        if (PUBLISHABLE_KEY.isEmpty()) throw new Failure(503, "not_configured",
                "El servicio de cuentas todavía no está configurado. Contacta al administrador.");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply falls into the non-2xx failure path.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout((int) REQUEST_TIMEOUT_MILLIS);
            connection.setReadTimeout((int) REQUEST_TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("apikey", PUBLISHABLE_KEY);
            if (authorization != null) connection.setRequestProperty("Authorization", "Bearer " + authorization);

            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the exact byte count rather than chunked encoding.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }

            int status = connection.getResponseCode();
            // Error replies are read from the error stream, which may be null; the loop then reads
            // nothing and the body becomes an empty JSONObject.
            InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject responseBody;
            try (InputStream stream = in) {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while (stream != null && (read = stream.read(buffer)) != -1) {
                    // For example, after 61,440 bytes a further full 4,096-byte chunk would exceed
                    // 65,536, so the request fails before writing it.
                    if (raw.size() + read > MAX_RESPONSE_BYTES) {
                        throw new Failure(503, "invalid_response", "La respuesta del servidor no pudo verificarse.");
                    }
                    raw.write(buffer, 0, read);
                }
                String text = new String(raw.toByteArray(), StandardCharsets.UTF_8);
                try { responseBody = text.isEmpty() ? new JSONObject() : new JSONObject(text); }
                catch (Exception invalid) {
                    // A non-JSON body keeps a 4xx/5xx status but is reported as 503 when the
                    // status was 2xx or 3xx.
                    throw new Failure(status >= 400 ? status : 503, "service_unavailable",
                            "El servicio no respondió correctamente. Vuelve a intentarlo.");
                }
            }

            if (status < 200 || status >= 300) throw responseFailure(status, responseBody, publicAuth);
            return responseBody;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The code comes from error.code, else a top-level code, else service_unavailable. The message
     * is picked by first match in a fixed order, so 429 and credential errors win over any server
     * code.
     */
    private Failure responseFailure(int status, JSONObject responseBody, boolean authentication) {
        JSONObject error = responseBody.optJSONObject("error");
        String code = error == null ? responseBody.optString("code", "service_unavailable") : error.optString("code", "service_unavailable");
        String message;
        if (status == 429) message = "Se hicieron demasiados intentos. Espera unos minutos y vuelve a probar.";
        else if (authentication && (status == 400 || status == 401 || status == 403)) message = "No se pudo iniciar sesión. Revisa el correo y la contraseña.";
        else if (status == 401) message = "Tu sesión terminó. Inicia sesión nuevamente.";
        else if ("invalid_key".equals(code)) message = "La clave no es válida para esta cuenta. Revisa el código que te entregaron.";
        else if ("account_suspended".equals(code)) message = "Tu cuenta está suspendida. Contacta al administrador.";
        else if ("account_revoked".equals(code)) message = "Tu cuenta está deshabilitada. Contacta al administrador.";
        else if ("account_not_enabled".equals(code)) message = "Esta cuenta no está habilitada para DORDEVEX MUSIC. Contacta al administrador.";
        else if ("too_many_attempts".equals(code)) message = "Espera unos minutos antes de volver a introducir la clave.";
        else if ("invalid_request".equals(code)) message = "Revisa los datos introducidos e inténtalo otra vez.";
        else message = "No se pudo verificar tu cuenta. Revisa tu conexión y vuelve a intentarlo.";
        return new Failure(status, code, message);
    }

    /**
     * Wraps work so every exception becomes a Failure, with unexpected ones as 503
     * connection_failed. The result is delivered only if the epoch read at submit time still holds
     * at start, after the work, and at delivery on the main thread.
     */
    private <T> void submit(Work<T> work, Callback<T> callback) {
        int epoch = sessionEpoch.get();
        worker.execute(() -> {
            T result = null;
            Failure failure = null;
            try {
                // A task queued before a sign-out never runs its work.
                if (epoch != sessionEpoch.get()) {
                    throw new Failure(401, "session_expired", "La sesión se cerró en este teléfono.");
                }
                result = work.run();
            } catch (Failure f) {
                failure = f;
            } catch (Exception unexpected) {
                failure = new Failure(503, "connection_failed", "No se pudo conectar de forma segura. Revisa tu internet y vuelve a intentarlo.");
            }
            if (epoch != sessionEpoch.get()) {
                // sign-out/account invalidation may race a success. Never
                // leave freshly created authentication material behind.
                clearSession();
                result = null;
                failure = new Failure(401, "session_expired", "La sesión se cerró en este teléfono.");
            }
            T posted = result;
            Failure postedFailure = failure;
            // A third check, because sign-out can happen between posting and the main thread
            // running this.
            main.post(() -> {
                if (epoch != sessionEpoch.get()) callback.done(null,
                        new Failure(401, "session_expired", "La sesión se cerró en este teléfono."));
                else callback.done(posted, postedFailure);
            });
        });
    }

    /**
     * Returns the existing Keystore AES key. With create false it throws instead of generating, so
     * decryptRefresh fails when the key was removed.
     */
    private SecretKey storageKey(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(TOKEN_ALIAS)) return (SecretKey) store.getKey(TOKEN_ALIAS, null);
        if (!create) throw new IllegalStateException("missing_key");

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption makes the Keystore reject a caller-chosen IV, so each encryption
        // gets a fresh IV from the cipher, which is then stored.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(TOKEN_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    private void encryptRefresh(String refreshToken) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, storageKey(true));
        byte[] ciphertext = cipher.doFinal(refreshToken.getBytes(StandardCharsets.UTF_8));
        // commit() writes synchronously and reports failure, which is turned into an exception so
        // acceptTokens can roll back.
        if (!securePreferences.edit()
                .putString("refresh_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("refresh_cipher", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .commit()) throw new IllegalStateException("storage_failed");
    }

    /**
     * Returns null when no token was ever stored. A missing IV, missing key or altered ciphertext
     * throws instead, because the 128-bit GCM tag check fails.
     */
    private String decryptRefresh() throws Exception {
        String cipherText = securePreferences.getString("refresh_cipher", null);
        if (cipherText == null) return null;
        String iv = securePreferences.getString("refresh_iv", null);
        if (iv == null) throw new IllegalStateException("missing_iv");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, storageKey(false),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * Wipes the in-memory token, deadline and account, then every entry in the preferences file,
     * then the Keystore key.
     */
    private void clearSession() {
        accessToken = null;
        accessDeadline = 0;
        lastAccount = null;
        securePreferences.edit().clear().commit();
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(TOKEN_ALIAS)) store.deleteEntry(TOKEN_ALIAS);
        } catch (Exception ignored) {
            // Removing stored ciphertext already makes the session unusable.
        }
    }
}
