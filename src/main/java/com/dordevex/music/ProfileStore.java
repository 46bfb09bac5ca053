/*
 * Keeps one profile photo per signed-in account as a small JPEG in app storage, with an in-memory
 * cache in front of it. Each public async call passes a Work lambda to submit. submit runs it on a
 * single background thread after checking that the account still owns the session, turns any
 * failure into a user-facing message, and posts the outcome to the main thread. Saving copies a
 * picked image to a temp file, downsamples it, turns it upright, flattens it and writes it
 * atomically. Loading reads it back under the same size and format limits. The account id is
 * hashed into both the file name and the cache key.
 */
package com.dordevex.music;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.LruCache;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProfileStore {
    /**
     * Largest width or height, in pixels, of a stored avatar: saved images are sampled down to it,
     * and stored files above it are rejected on load.
     */
    static final int MAX_EDGE = 512;
    /**
     * Cap on the encoded JPEG when it is written and when it is read back (1 MiB), so loading
     * never buffers more than this.
     */
    static final int MAX_SAVED_BYTES = 1_048_576;
    /**
     * Cap on the raw bytes copied from the picked image before any decoding: 15 MiB.
     */
    static final int MAX_IMPORT_BYTES = 15 * 1_048_576;

    /**
     * Receives a bitmap, or null with no error (nothing stored, or a removal), or a message meant
     * for the user; submit only invokes it on the main thread.
     */
    public interface Callback {
        void onResult(@Nullable Bitmap bitmap, @Nullable String error);
    }

    /**
     * Failure whose message reaches the user as is; submit replaces any other exception with the
     * operation's generic failure message.
     */
    private static final class PhotoProblem extends IOException {
        PhotoProblem(String message) { super(message); }
    }

    private interface Work { @Nullable Bitmap run() throws Exception; }

    private static final class RuntimeState {
        static final Handler MAIN = new Handler(Looper.getMainLooper());
        /**
         * One daemon worker thread, so loads, saves and removals run one at a time in submission
         * order and never keep the process alive.
         */
        static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "dordevex-profile");
            thread.setDaemon(true);
            return thread;
        });
        /**
         * Bitmap cache bounded by 4 MiB of pixel memory; one 512 by 512 ARGB_8888 avatar takes 512
         * × 512 × 4 = 1,048,576 bytes, so about four fit before eviction.
         */
        static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1_048_576) {
            @Override protected int sizeOf(String key, Bitmap value) {
                return value.getAllocationByteCount();
            }
        };
    }

    private ProfileStore() {}

    /**
     * Synchronous and cache-only: returns null unless the account owns the current session and its
     * avatar is already in memory, and never touches disk. An id that fails accountKey's format
     * check yields null instead of throwing.
     */
    public static @Nullable Bitmap loadAvatar(Context context, String accountId) {
        if (!isOwner(context, accountId)) return null;
        try { return RuntimeState.CACHE.get(accountKey(accountId)); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    public static void loadAvatarAsync(Context context, String accountId, Callback callback) {
        Context app = context.getApplicationContext();
        submit(app, accountId, () -> {
            String key = accountKey(accountId);
            Bitmap cached = RuntimeState.CACHE.get(key);
            if (cached != null) return cached;
            AtomicFile file = avatarFile(app, key);
            byte[] bytes;
            // A missing file means nothing was saved and gives null with no error; a file over the
            // cap throws and becomes the generic failure message.
            try (InputStream input = file.openRead()) { bytes = readBounded(input, MAX_SAVED_BYTES); }
            catch (FileNotFoundException ignored) { return null; }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Only JPEGs of 1 to 512 pixels per edge pass, matching what the save path writes;
            // anything else is treated as unreadable.
            if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > MAX_EDGE
                    || bounds.outHeight > MAX_EDGE || !"image/jpeg".equals(bounds.outMimeType)) {
                throw new IOException();
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decode.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            if (bitmap == null) throw new IOException();
            // The account may have switched during the decode, so this check keeps another
            // account's photo from being cached or returned.
            if (!isOwner(app, accountId)) {
                bitmap.recycle();
                throw new PhotoProblem("La cuenta cambió. Vuelve a abrir tu perfil.");
            }
            RuntimeState.CACHE.put(key, bitmap);
            return bitmap;
        }, callback, "No se pudo cargar tu foto. Puedes elegir otra.");
    }

    /**
     * Imports a picked image, normalizes it and makes it the account's avatar; on success the new
     * bitmap is cached and returned, and from then on the cache holds it.
     */
    public static void saveAvatarAsync(Context context, String accountId, Uri uri, Callback callback) {
        Context app = context.getApplicationContext();
        submit(app, accountId, () -> {
            String key = accountKey(accountId);
            // Only content URIs, the kind the system picker returns, are accepted; file and other
            // schemes are refused before anything is read.
            if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                throw new PhotoProblem("Selecciona una imagen desde el selector de Android.");
            }
            // This check uses the type the provider reports; the later check uses the type the
            // decoder detects from the bytes themselves.
            if (!isSupportedMime(app.getContentResolver().getType(uri))) {
                throw new PhotoProblem("Selecciona una foto JPEG, PNG, WebP u otra imagen compatible.");
            }
            // A local copy bounds the size and time spent on the provider and gives both decodes
            // and the EXIF read a file path.
            File temporaryFile = File.createTempFile("avatar-import-", ".tmp", app.getCacheDir());
            Bitmap raw = null;
            Bitmap oriented = null;
            Bitmap rendered = null;
            try {
                copySelected(app, uri, temporaryFile);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(temporaryFile.getAbsolutePath(), bounds);
                // For a 4000 by 3000 photo this is 8, giving a 500 by 375 decode; 0 means the
                // reported size is missing or too large.
                int sample = sampleSize(bounds.outWidth, bounds.outHeight);
                if (sample == 0 || !isSupportedMime(bounds.outMimeType)) {
                    throw new PhotoProblem("Esta imagen no se puede abrir o es demasiado grande. Elige otra foto.");
                }
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = sample;
                decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
                decode.inScaled = false;
                raw = BitmapFactory.decodeFile(temporaryFile.getAbsolutePath(), decode);
                // The decoded size is checked again instead of trusting the bounds pass.
                if (raw == null || raw.getWidth() > MAX_EDGE || raw.getHeight() > MAX_EDGE) {
                    throw new PhotoProblem("No se pudo preparar esta imagen. Elige otra foto.");
                }
                // Missing or unreadable EXIF data falls back to normal orientation instead of
                // failing the import.
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                try {
                    orientation = new ExifInterface(temporaryFile.getAbsolutePath())
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException ignored) {}
                // Apply the EXIF orientation so the stored JPEG is upright without metadata.
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
                    case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
                    case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f);
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f);
                    // Transpose and transverse combine a quarter turn with a horizontal mirror;
                    // any other value leaves the matrix at identity.
                    case ExifInterface.ORIENTATION_TRANSPOSE -> {
                        matrix.setRotate(90); matrix.postScale(-1f, 1f);
                    }
                    case ExifInterface.ORIENTATION_TRANSVERSE -> {
                        matrix.setRotate(270); matrix.postScale(-1f, 1f);
                    }
                }
                // With no transform, oriented is the same object as raw, and the finally block
                // relies on that to avoid recycling it twice.
                oriented = matrix.isIdentity()
                        ? raw
                        : Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
                // Drawing onto an opaque white canvas flattens transparency, since JPEG stores no
                // alpha channel.
                rendered = Bitmap.createBitmap(oriented.getWidth(), oriented.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rendered);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(oriented, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                byte[] jpeg;
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    // Quality 88; an encode that fails or exceeds MAX_SAVED_BYTES aborts the save,
                    // so every stored file stays within loadAvatarAsync's read bound.
                    if (!rendered.compress(Bitmap.CompressFormat.JPEG, 88, output) || output.size() > MAX_SAVED_BYTES) {
                        throw new IOException();
                    }
                    jpeg = output.toByteArray();
                }
                // Ownership is checked before opening and again before committing; if the account
                // changed mid-write, failWrite discards the new data and the previous avatar
                // stays.
                AtomicFile file = avatarFile(app, key);
                FileOutputStream stream = null;
                try {
                    requireOwner(app, accountId);
                    stream = file.startWrite();
                    stream.write(jpeg);
                    requireOwner(app, accountId);
                    file.finishWrite(stream);
                } catch (Throwable error) {
                    if (stream != null) file.failWrite(stream);
                    throw error;
                }
                // An account switch after the commit leaves the file written but neither cached
                // nor returned.
                requireOwner(app, accountId);
                RuntimeState.CACHE.put(key, rendered);
                return rendered;
            } catch (Throwable error) {
                if (rendered != null) rendered.recycle();
                throw error;
            } finally {
                if (oriented != null && oriented != raw) oriented.recycle();
                if (raw != null) raw.recycle();
                temporaryFile.delete();
            }
        }, callback, "No se pudo guardar la foto. Inténtalo con otra imagen.");
    }

    /**
     * Deletes the stored avatar and its cache entry; the callback gets null on success.
     */
    public static void removeAvatarAsync(Context context, String accountId, Callback callback) {
        Context app = context.getApplicationContext();
        submit(app, accountId, () -> {
            String key = accountKey(accountId);
            AtomicFile file = avatarFile(app, key);
            requireOwner(app, accountId);
            file.delete();
            File base = file.getBaseFile();
            // Success is reported only when neither the file nor the backup or pending-write
            // siblings that AtomicFile may use remain.
            if (base.exists() || new File(base.getPath() + ".bak").exists()
                    || new File(base.getPath() + ".new").exists()) throw new IOException();
            // If deletion could not be confirmed, the cache entry is kept, so the shown photo
            // still matches the disk.
            RuntimeState.CACHE.remove(key);
            return null;
        }, callback, "No se pudo quitar la foto. Vuelve a intentarlo.");
    }

    private static AtomicFile avatarFile(Context context, String key) throws IOException {
        File directory = new File(context.getFilesDir(), "profiles_v1");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        return new AtomicFile(new File(directory, key + ".jpg"));
    }

    /**
     * Accepts 1 to 128 letters, digits, underscores or hyphens and returns the SHA-256 as 64
     * lowercase hex characters; null or invalid ids throw IllegalArgumentException.
     */
    static String accountKey(String accountId) {
        if (accountId == null || !accountId.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException("Cuenta no válida.");
        }
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(accountId.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder(64);
            // Each byte becomes two hex digits, high nibble first; masking with 0xF drops the sign
            // extension of negative bytes.
            for (byte value : bytes) {
                key.append(Character.forDigit((value >> 4) & 0xF, 16))
                        .append(Character.forDigit(value & 0xF, 16));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Allow list that ignores case and surrounding whitespace; null, returned for unknown types,
     * counts as unsupported.
     */
    static boolean isSupportedMime(@Nullable String mime) {
        if (mime == null) return false;
        String type = mime.toLowerCase(java.util.Locale.ROOT).trim();
        return type.equals("image/jpeg") || type.equals("image/jpg") || type.equals("image/png")
                || type.equals("image/webp") || type.equals("image/heif")
                || type.equals("image/heic") || type.equals("image/gif")
                || type.equals("image/bmp") || type.equals("image/x-ms-bmp");
    }

    // Smallest power-of-two sample that brings both edges within MAX_EDGE; 0 for unusable sizes.
    static int sampleSize(int width, int height) {
        // Rejects non-positive sizes, which the bounds decode reports for unreadable input, edges
        // over 32,768 and areas over 100 million pixels.
        if (width < 1 || height < 1 || width > 32_768 || height > 32_768
                || (long) width * height > 100_000_000L) return 0;
        int sample = 1;
        // Division rounds up, so a 1025-pixel edge needs sample 4: 1025 halved rounds up to 513,
        // still above 512, while a quarter is 257.
        while ((width + sample - 1) / sample > MAX_EDGE
                || (height + sample - 1) / sample > MAX_EDGE) sample *= 2;
        return sample;
    }

    /**
     * Fails with a user-facing message if the copy exceeds MAX_IMPORT_BYTES, is empty, or runs
     * past 30 seconds; the deadline is checked each time a read returns.
     */
    private static void copySelected(Context context, Uri uri, File destination) throws IOException {
        long deadline = SystemClock.elapsedRealtime() + 30_000L;
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(destination)) {
            if (input == null) throw new IOException();
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw new PhotoProblem("La foto tardó demasiado en abrirse. Elige una imagen guardada en el teléfono.");
                }
                total += read;
                if (total > MAX_IMPORT_BYTES) {
                    throw new PhotoProblem("La foto debe pesar como máximo 15 MB.");
                }
                output.write(buffer, 0, read);
            }
            if (total == 0) throw new PhotoProblem("La imagen está vacía. Elige otra foto.");
        }
    }

    /**
     * Allows exactly maximum bytes; a chunk that would go one byte past it throws before it is
     * buffered.
     */
    private static byte[] readBounded(InputStream input, int maximum) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > maximum) throw new IOException();
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * True only when a session exists and the displayed account's id equals accountId; checked
     * before, during and after each background operation.
     */
    private static boolean isOwner(Context context, String accountId) {
        MembershipApi api = MembershipApi.get(context);
        MembershipApi.Account account = api.displayAccount();
        return api.hasSession() && account != null && accountId != null && accountId.equals(account.id);
    }

    private static void requireOwner(Context context, String accountId) throws PhotoProblem {
        if (!isOwner(context, accountId)) {
            throw new PhotoProblem("La cuenta cambió. Vuelve a abrir tu perfil.");
        }
    }

    /**
     * Ownership is checked before the work starts and again at delivery, so a callback never gets
     * another account's result; out-of-memory errors empty the cache before reporting.
     */
    private static void submit(Context app, String accountId, Work work, Callback callback,
                               String failureMessage) {
        RuntimeState.IO.execute(() -> {
            Bitmap result = null;
            String error = null;
            try {
                requireOwner(app, accountId);
                result = work.run();
            } catch (PhotoProblem problem) {
                error = problem.getMessage();
            } catch (Exception ignored) {
                error = failureMessage;
            } catch (OutOfMemoryError ignored) {
                RuntimeState.CACHE.evictAll();
                error = "No hay memoria suficiente para esta imagen. Elige una foto más pequeña.";
            }
            // With no callback the work still runs and its result is simply dropped.
            if (callback == null) return;
            Bitmap finalResult = result;
            String finalError = error;
            // Delivery goes through the main Handler; a late account switch replaces any result
            // with the account-changed message.
            RuntimeState.MAIN.post(() -> {
                if (!isOwner(app, accountId)) {
                    callback.onResult(null, "La cuenta cambió. Vuelve a abrir tu perfil.");
                    return;
                }
                callback.onResult(finalResult, finalError);
            });
        });
    }
}
