package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gestionnaire de cache pour les images de localisation.
 * Télécharge les images en arrière-plan et les stocke localement.
 */
public class LocationImageCache {
    private static final String TAG = "LocationImageCache";
    private static final String DEFAULT_CACHE_DIR = "location_images";
    
    private final File cacheDir;
    /**
     * The pool is static, so every instance shares these four threads; downloads from all caches
     * compete for them.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Constructeur compatible : cache dans filesDir pour persistance
    public LocationImageCache(Context context) {
        this(context, DEFAULT_CACHE_DIR);
    }

    // Constructeur avec nom de dossier personnalisé
    public LocationImageCache(Context context, String cacheDirName) {
        if (cacheDirName == null || cacheDirName.isEmpty()) {
            cacheDirName = DEFAULT_CACHE_DIR;
        }

        // Les caches explicitement demandées (nom de dossier différent du default codé) vont dans cacheDir,
        // le cache principal persistant utilise filesDir
        File parentDir = DEFAULT_CACHE_DIR.equals(cacheDirName) ? context.getFilesDir() : context.getCacheDir();
        // Only the exact default name goes under filesDir, which persists. Any other name goes
        // under getCacheDir(), which the system may clear.
        this.cacheDir = new File(parentDir, cacheDirName);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // LRU mémoire — ~1/16 de la heap allouée au rendu circulaire,
        // évite de redécoder le PNG à chaque bind/rebind
        int maxMem = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Units are kilobytes. For example, a 256 MB heap gives 262144 KB / 16 = 16384 KB, and
        // small heaps never go below 2048 KB.
        int lruSize = Math.max(2048, maxMem / 16);
        circularMemCache = new LruCache<String, Bitmap>(lruSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Must stay in kilobytes to match the capacity passed above; mixing bytes and KB
                // would size the cache 1024 times off.
                return value.getByteCount() / 1024;
            }
        };
    }

    /** Pré-chargement asynchrone d'une URL vers le cache local. */
    public void cacheImageAsync(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) return;
        // Returns at once. The download runs on the shared pool, and nothing reports completion.
        executor.execute(() -> cacheImageSync(imageUrl));
    }

    /** Télécharge si absent du cache. Block sur la requête HTTP — à appeler hors thread UI. */
    public void cacheImageSync(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) return;
        File cacheFile = getCacheFile(imageUrl);
        // A zero-length file counts as absent, so an empty leftover triggers a fresh download.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            // Déjà en cache, rien à faire
            return;
        }

        // Marqueur 404 : URL déjà connue comme sans image (évite une requête
        // HTTP inutile à chaque rebind).
        File missMarker = getMissMarkerFile(imageUrl);
        // Only clearAll removes the marker, because it deletes every file in the directory. Until
        // then this URL is never requested again.
        if (missMarker.exists()) return;

        File tmpFile = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect is limited to 10 s and each read to 15 s, so a stalled server holds a pool
            // thread for a bounded time per wait.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "image/*");

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                // Writes into a unique temporary file, then renames it onto the final cache file
                // so readers never see a partial image; if the copy throws, the catch below
                // deletes the temporary file.
                tmpFile = File.createTempFile("dl_", ".tmp", cacheDir);
                FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
                
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                
                fileOutputStream.close();
                inputStream.close();
                if (!tmpFile.renameTo(cacheFile)) tmpFile.delete();
                
                Log.d(TAG, "Cached: " + cacheFile.getName() + " (" + cacheFile.length() + " bytes)");
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // 404 = image introuvable côté serveur. On pose un marqueur
                // pour ne plus retenter. Le marqueur est effacé uniquement si
                // le cache est purgé.
                try { missMarker.createNewFile(); } catch (Exception ignored) {}
            } else {
                // Codes other than 200 and 404 leave no marker, so the next call retries.
                Log.w(TAG, "HTTP " + responseCode + " for: " + imageUrl);
            }

            connection.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "Cache failed: " + e.getMessage());
            // Removes the partial temporary file left by a failed copy.
            if (tmpFile != null && tmpFile.exists()) tmpFile.delete(); // nettoyage partiel
        }
    }

    // Marqueur sans image pour une URL donnée, nommé par le hash de l'URL.
    private File getMissMarkerFile(String imageUrl) {
        // Named by String.hashCode like the image file, so URLs with equal hashes share one
        // marker.
        return new File(cacheDir, "miss_" + imageUrl.hashCode() + ".404");
    }

    /** Retourne la bitmap depuis le disque (décodée éventuellement downscalée). */
    public Bitmap getCachedBitmap(String imageUrl, int maxDimension) {
        if (imageUrl == null || imageUrl.isEmpty()) return null;

        File cacheFile = getCacheFile(imageUrl);
        if (!cacheFile.exists() || cacheFile.length() == 0) return null;

        try {
            // A maxDimension of zero or less decodes at full size.
            if (maxDimension > 0) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), bounds);
                int srcW = bounds.outWidth;
                int srcH = bounds.outHeight;
                int sample = 1;
                // Doubles the sample until both sides fit. For example, 1000x600 with max 200
                // gives 2 (500), 4 (250), then 8 (125x75). If the bounds decode fails, outWidth is
                // -1 and the sample stays 1.
                while ((srcW / sample) > maxDimension || (srcH / sample) > maxDimension) {
                    sample *= 2;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
                return BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), opts);
            }
            return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
        } catch (Exception e) {
            Log.w(TAG, "Decode failed: " + e.getMessage());
            return null;
        }
    }

    // ── CIRCULAR RENDERING + MÉMOIRE LRU ────────────────────────────────────
    //
    // Les fichiers disque restent l'unique source de vérité (persistance inter-runs).
    // La LRU mémoire ne garde QUE les bitmaps circulaires finaux.
    //
    // Protection anti-flicker : le tag du view (URL + diamètre) garantit que
    // le callback asynchrone n'écrase pas un rebind plus récent.
    private final LruCache<String, Bitmap> circularMemCache; // key = stableKey + "_c" + diameter

    /** Rend l'image en cache disque de l'URL en bitmap rond du diamètre donné. */
    public Bitmap getCachedCircularBitmap(String imageUrl, int diameterPx) {
        // The decode already shrinks both sides to at most diameterPx. For example, 1000x600 at
        // 200 decodes to 125x75, crops to 75x75, then scales up to 200x200.
        Bitmap square = getCachedBitmap(imageUrl, diameterPx);
        if (square == null) return null;

        int w = square.getWidth();
        int h = square.getHeight();
        int crop = Math.min(w, h);
        // Centers the square crop on the longer axis.
        int x = (w - crop) / 2;
        int y = (h - crop) / 2;

        Bitmap squareCrop = Bitmap.createBitmap(square, x, y, crop, crop);
        // createBitmap can hand back the source itself when the crop covers it whole; recycling it
        // then would kill the bitmap still in use.
        if (squareCrop != square) square.recycle();

        Bitmap scaled = Bitmap.createScaledBitmap(squareCrop, diameterPx, diameterPx, true);
        if (scaled != squareCrop) squareCrop.recycle();

        Bitmap output = Bitmap.createBitmap(diameterPx, diameterPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = diameterPx / 2f;
        // The opaque circle is drawn first. With SRC_IN, the image then keeps only the pixels
        // inside the circle's alpha.
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, paint);
        // Only the new ARGB_8888 output leaves this method; every intermediate bitmap has been
        // recycled.
        scaled.recycle();
        return output;
    }

    /**
     * Charge l'image ronde dans l'ImageView. Layout :
     *   1. Affiche immédiatement la bitmap en mémoire si déjà décodée
     *   2. Sinon pose le placeholder + download async + swap
     *      quand la bitmap est prête — sans jamais écraser un rebind plus récent
     */
    public void loadCircularInto(String imageUrl, int diameterPx, ImageView target, int placeholderRes) {
        if (target == null) return;
        if (imageUrl == null || imageUrl.isEmpty()) {
            // Clearing the tag makes any callback still pending for this view's previous URL skip
            // it.
            target.setTag(null);
            if (placeholderRes != 0) target.setImageResource(placeholderRes);
            return;
        }

        // Clé mémoire par (URL, diamètre).
        final String memKey = ImageLoader.stableKey(imageUrl) + "_c" + diameterPx;
        // The tag is set before the memory lookup, so an older async result for a different key
        // can no longer overwrite this view.
        target.setTag(memKey);

        Bitmap memHit = circularMemCache.get(memKey);
        if (memHit != null) {
            target.setImageBitmap(memHit);
            return;
        }

        // Affiche tout de suite le placeholder, puis swap si la bitmap réelle
        // arrive avant un rebind.
        if (placeholderRes != 0) target.setImageResource(placeholderRes);

        executor.execute(() -> {
            cacheImageSync(imageUrl);
            Bitmap bmp = getCachedCircularBitmap(imageUrl, diameterPx);
            // On a failed download or decode, the placeholder stays and nothing is cached in
            // memory.
            if (bmp == null) return;
            // Stored from the worker thread; android.util.LruCache synchronizes its own access.
            circularMemCache.put(memKey, bmp);
            mainHandler.post(() -> {
                // Runs on the main thread. It swaps the bitmap only if the view was not rebound to
                // another URL or diameter in the meantime.
                if (memKey.equals(target.getTag())) {
                    target.setImageBitmap(bmp);
                }
            });
        });
    }

    /** Vrai si le fichier existe sur disque pour cette URL. */
    public boolean isCached(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) return false;
        File cacheFile = getCacheFile(imageUrl);
        // Ignores 404 markers, so a URL known to have no image still reports false.
        return cacheFile.exists() && cacheFile.length() > 0;
    }

    /** Callback appelé sur le thread UI quand la bitmap est chargée. */
    public interface BitmapLoadCallback {
        void onResult(Bitmap bitmap);
    }

    /**
     * Charge la bitmap en arrière-plan et renvoie le résultat sur le thread UI.
     * Télécharge si nécessaire, décode, et poste dans un unique Handler.
     */
    public void loadAsync(String imageUrl, int maxDimension, BitmapLoadCallback callback) {
        if (callback == null) return;
        if (imageUrl == null || imageUrl.isEmpty()) {
            // For an empty URL the callback fires synchronously on the caller's thread, not via a
            // post.
            callback.onResult(null);
            return;
        }
        executor.execute(() -> {
            cacheImageSync(imageUrl);
            Bitmap bmp = getCachedBitmap(imageUrl, maxDimension);
            Handler h = new Handler(Looper.getMainLooper());
            // The result, which may be null, is always delivered on the main looper.
            h.post(() -> callback.onResult(bmp));
        });
    }

    /**
     * Supprime tous les fichiers du cache d'images et vide la LRU mémoire.
     */
    public void clearAll() {
        // The memory cache is emptied even when the directory is missing.
        circularMemCache.evictAll();
        if (cacheDir == null || !cacheDir.exists()) return;
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        int n = 0;
        for (File f : files) {
            // Deletes 404 markers too, so the count covers more than images. Subdirectories are
            // left in place.
            if (f.isFile() && f.delete()) n++;
        }
        Log.d(TAG, "clearAll — deleted " + n + " cached image(s)");
    }

    // Nomme le fichier par son hash d'URL pour gérer les caractères spéciaux
    private File getCacheFile(String imageUrl) {
        // hashCode can be negative, giving names like "img_-123.bin".
        String fileName = "img_" + imageUrl.hashCode() + ".bin";
        return new File(cacheDir, fileName);
    }
}
