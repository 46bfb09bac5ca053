/*
 * Fills ImageViews with remote thumbnails. load clamps the requested size and tags the view with a
 * Binding. It serves memory-cache hits at once, or else attaches the Binding to an in-flight Job
 * for the same url and size, or submits a new Job to a small fixed pool. A Job downloads over
 * HTTPS, re-validates the host on each redirect, decodes with subsampling and scales down. finish
 * caches the result and posts it to the main thread, where only views still tagged with that exact
 * Binding receive it. The jobs map and every Job's bindings list are only changed while holding
 * the jobs lock.
 */
package com.dordevex.music;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/** Bounded HTTPS thumbnail loader with fixed workers, identity-token cancellation, and cache budgets. */
public final class ThumbnailLoader {
    /**
     * Created lazily by get and shared by all callers.
     */
    private static ThumbnailLoader instance;
    /**
     * Enforced twice: against the declared Content-Length and against the bytes actually streamed.
     */
    static final int MAX_BODY_BYTES = 512 * 1024;
    /**
     * sampleSize rejects larger sources after the bounds-only decode, before any pixels are
     * allocated.
     */
    static final long MAX_SOURCE_PIXELS = 12_000_000L;
    private static final int MAX_REDIRECTS = 2;
    /**
     * Overall budget per job across redirects, download and decode. It is separate from the
     * 4-second connect and read timeouts of each connection.
     */
    private static final long REQUEST_NANOS = java.util.concurrent.TimeUnit.SECONDS.toNanos(12);

    private final ThreadPoolExecutor workers;
    private final LruCache<String, Bitmap> cache;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by cache key, so views asking for the same url and size share one download.
     */
    private final HashMap<String, Job> jobs = new HashMap<>();

    /**
     * The view is held weakly so a pending job does not keep it alive, and the Binding's identity
     * is compared with the view's tag so stale results are dropped. cancelled is volatile because
     * worker threads read it.
     */
    private static final class Binding {
        final WeakReference<ImageView> target;
        final String key;
        Job job;
        boolean loaded;
        volatile boolean cancelled;
        Binding(ImageView view, String key) { target = new WeakReference<>(view); this.key = key; }
    }

    private final class Job implements Runnable {
        final String source, key;
        final int width, height;
        final ArrayList<Binding> bindings = new ArrayList<>();
        /**
         * Volatile because load reads it on the main thread without the lock.
         */
        volatile boolean complete;

        Job(String source, String key, int width, int height) {
            this.source = source; this.key = key; this.width = width; this.height = height;
        }
        /**
         * A job stays worth running only while some binding is not cancelled and its view has not
         * been collected.
         */
        boolean interested() {
            synchronized (jobs) {
                for (Binding binding : bindings) if (!binding.cancelled && binding.target.get() != null) return true;
            }
            return false;
        }
        /**
         * Called between steps so abandoned or overdue jobs stop early. run catches the
         * IOException and finishes with null.
         */
        void check(long deadline) throws IOException {
            if (!interested() || System.nanoTime() >= deadline) throw new IOException("Thumbnail cancelled or timed out");
        }
        @Override public void run() {
            Bitmap bitmap = null;
            try {
                long deadline = System.nanoTime() + REQUEST_NANOS;
                byte[] data = download(deadline);
                check(deadline);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // This decode only fills outWidth and outHeight and allocates no pixels.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                int sample = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
                // A sample of 0 marks unusable dimensions, so nothing is delivered.
                if (sample <= 0) { finish(null); return; }
                check(deadline);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap != null) {
                    try {
                        // The larger ratio keeps the image covering the target box, and the cap at
                        // 1 prevents upscaling. Example: a 640x360 decode with a 320x320 target
                        // gives max(0.5, 0.889) = 0.889, so the result is 569x320.
                        float scale = Math.min(1f, Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
                        if (scale < 1f) {
                            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                            if (scaled != bitmap) bitmap.recycle();
                            bitmap = scaled;
                        }
                    } catch (RuntimeException ignored) {
                        // keep the unscaled bitmap
                    }
                }
            } catch (java.io.IOException | RuntimeException ignored) {
                bitmap = null;
            } catch (OutOfMemoryError exception) {
                // Frees the partial bitmap and empties the whole cache to recover memory; the
                // views get nothing.
                if (bitmap != null) bitmap.recycle();
                bitmap = null; cache.evictAll();
            }
            finish(bitmap);
        }

        /**
         * Follows redirects by hand, so every hop passes isAllowedUrl. The loop allows
         * MAX_REDIRECTS + 1 requests in all.
         */
        private byte[] download(long deadline) throws IOException {
            String current = source;
            for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
                check(deadline);
                if (!isAllowedUrl(current)) throw new IOException("Invalid image destination");
                HttpsURLConnection connection = (HttpsURLConnection) new URL(current).openConnection();
                try {
                    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(4000); connection.setReadTimeout(4000);
                    connection.setUseCaches(false); connection.setRequestProperty("Accept", "image/webp,image/jpeg,image/png"); connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Cookie", "");
                    int status = connection.getResponseCode(); check(deadline);
                    if (status == HttpsURLConnection.HTTP_MOVED_PERM || status == HttpsURLConnection.HTTP_MOVED_TEMP || status == HttpsURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                        // Location may be relative, so it is resolved against the current url. A
                        // redirect on the last allowed request fails.
                        String next = connection.getHeaderField("Location"); if (redirects == MAX_REDIRECTS || next == null) throw new IOException("Image redirect limit");
                        current = new URL(new URL(current), next).toExternalForm(); continue;
                    }
                    if (status != HttpsURLConnection.HTTP_OK) throw new IOException("Image unavailable");
                    // Parameters such as charset are stripped and the type is lowercased before
                    // the allow-list check.
                    String type = connection.getContentType(); String mime = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(java.util.Locale.ROOT);
                    if (!"image/jpeg".equals(mime) && !"image/jpg".equals(mime) && !"image/png".equals(mime) && !"image/webp".equals(mime)) throw new IOException("Invalid image type");
                    String encoding = connection.getContentEncoding(); if (encoding != null && !"identity".equalsIgnoreCase(encoding)) throw new IOException("Encoded image response");
                    long declared = connection.getContentLengthLong(); if (declared > MAX_BODY_BYTES) throw new IOException("Image too large");
                    // An unknown length (-1) passed the check above; the initial buffer is clamped
                    // to 1–64 KiB, and the loop still enforces the cap.
                    try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.max(1024, Math.min(65536, declared)))) {
                        byte[] buffer = new byte[8192]; int count;
                        while ((count = input.read(buffer)) != -1) { check(deadline); if (output.size() + count > MAX_BODY_BYTES) throw new IOException("Image too large"); output.write(buffer, 0, count); }
                        return output.toByteArray();
                    }
                } finally { connection.disconnect(); }
            }
            throw new IOException("Image redirect limit");
        }

        /**
         * Under the lock it caches, marks completion, and removes the map entry only if it still
         * points to this job. It then snapshots and clears the bindings, so each Binding is
         * delivered at most once.
         */
        void finish(Bitmap bitmap) {
            ArrayList<Binding> delivered;
            synchronized (jobs) {
                if (bitmap != null) cache.put(key, bitmap); complete = true;
                if (jobs.get(key) == this) jobs.remove(key); delivered = new ArrayList<>(bindings); bindings.clear();
            }
            main.post(() -> {
                for (Binding binding : delivered) {
                    ImageView view = binding.target.get();
                    if (!binding.cancelled && view != null && view.getTag() == binding) {
                        // loaded stays false on failure, so a later load with the same key retries
                        // instead of returning early.
                        binding.loaded = bitmap != null; binding.job = null;
                        if (bitmap != null) view.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    private ThumbnailLoader() {
        long heap = Runtime.getRuntime().maxMemory();
        // Cache budget is heap/16, clamped to 2–12 MiB. Example: a 256 MiB heap gives 16 MiB,
        // clamped to 12; a 24 MiB heap gives 1.5 MiB, raised to 2.
        int cacheBytes = (int) Math.max(2L * 1024 * 1024, Math.min(12L * 1024 * 1024, heap / 16));
        // Sizes are counted in bytes, so the budget limits bitmap memory rather than entry count.
        cache = new LruCache<String, Bitmap>(cacheBytes) { @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); } };
        // Three background daemon threads with room for 24 queued jobs. When the queue is full,
        // execute throws, and load handles it. Idle threads exit after 30 seconds.
        workers = new ThreadPoolExecutor(3, 3, 30L, java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.ArrayBlockingQueue<>(24), runnable -> {
            Thread thread = new Thread(() -> { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); runnable.run(); }, "dordevex-thumbnail");
            thread.setDaemon(true); return thread;
        });
        workers.allowCoreThreadTimeOut(true);
    }
    public static synchronized ThumbnailLoader get() { if (instance == null) instance = new ThumbnailLoader(); return instance; }
    /**
     * Reads and writes the view directly, so it belongs on the Android main thread. Example: width
     * 1000 is clamped to 512, giving key "url\n512x180" for height 180.
     */
    public void load(ImageView view, String source, int width, int height) {
        width = Math.max(32, Math.min(512, width)); height = Math.max(32, Math.min(512, height)); String key = source + "\n" + width + "x" + height;
        // The same key, already shown or still running for this view, is left alone instead of
        // being restarted.
        Object tag = view.getTag(); if (tag instanceof Binding) { Binding current = (Binding) tag; if (!current.cancelled && key.equals(current.key) && (current.loaded || (current.job != null && !current.job.complete))) return; }
        // The old request is cancelled and the image cleared even when the new url is rejected,
        // leaving the view blank.
        cancel(view); if (!isAllowedUrl(source)) return;
        Binding binding = new Binding(view, key); view.setTag(binding);
        Bitmap cached = cache.get(key); if (cached != null) { binding.loaded = true; view.setImageBitmap(cached); return; }
        Job job;
        // The cache is checked again under the lock because a job may have finished between the
        // first check and acquiring the lock.
        synchronized (jobs) { cached = cache.get(key); if (cached != null) { binding.loaded = true; view.setImageBitmap(cached); return; } job = jobs.get(key); if (job != null) { binding.job = job; job.bindings.add(binding); return; } job = new Job(source, key, width, height); binding.job = job; job.bindings.add(binding); jobs.put(key, job); }
        // finish(null) removes the rejected job from the map and delivers nothing.
        try { workers.execute(job); } catch (java.util.concurrent.RejectedExecutionException exception) { job.finish(null); }
    }
    /**
     * Drops the job from the map and the queue only once no live binding remains. A job already
     * running notices through check.
     */
    public void cancel(ImageView view) {
        Object tag = view.getTag(); view.setTag(null); view.setImageDrawable(null); if (!(tag instanceof Binding)) return;
        Binding binding = (Binding) tag; binding.cancelled = true; Job job = binding.job; if (job == null) return;
        synchronized (jobs) { if (!job.interested()) { if (jobs.get(job.key) == job) jobs.remove(job.key); workers.remove(job); } }
    }
    /**
     * Accepts only printable-ASCII https urls without a backslash, user info or fragment, on the
     * default port or 443, whose host is one of three image domains or a subdomain of one. Parse
     * errors count as rejection.
     */
    public static boolean isAllowedUrl(String source) { if (source == null || source.length() == 0 || source.length() > 8192) return false; for (int i = 0; i < source.length(); i++) { char ch = source.charAt(i); if (ch <= 0x20 || ch >= 0x7f || ch == '\\') return false; } try { URI uri = new URI(source); if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getRawFragment() != null || (uri.getPort() != -1 && uri.getPort() != 443)) return false; String host = uri.getHost(); if (host == null) return false; host = host.toLowerCase(java.util.Locale.ROOT); return imageDomain(host, "ytimg.com") || imageDomain(host, "ggpht.com") || imageDomain(host, "googleusercontent.com"); } catch (Exception exception) { return false; } }
    /**
     * The leading dot keeps a host such as notytimg.com from matching ytimg.com.
     */
    private static boolean imageDomain(String host, String base) { return host.equals(base) || host.endsWith("." + base); }

    /**
     * Returns a power of two, or 0 for unusable sizes. The first loop halves while both sides stay
     * at or above the target, and the second then caps the result at 1024 per side and about one
     * megapixel. Example: 8000x1000 with a 512x512 target stops at 1, and the second loop raises
     * it to 8, giving 1000x125.
     */
    static int sampleSize(int width, int height, int targetWidth, int targetHeight) {
        if (width < 1 || height < 1 || width > 8192 || height > 8192 || (long) width * height > MAX_SOURCE_PIXELS) return 0;
        int sample = 1;
        while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) sample *= 2;
        while (width / sample > 1024 || height / sample > 1024 || (long) (width / sample) * (height / sample) > 1048576) sample *= 2;
        return sample;
    }
}
