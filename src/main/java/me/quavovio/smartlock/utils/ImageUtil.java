package me.quavovio.smartlock.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;

/**
 * Turns images into bytes and back, and keeps decoded images in memory.
 */
public class ImageUtil {

    /**
     * @return the image, or null for null or undecodable data
     */
    @Nullable
    public static Bitmap decodeBitmap(@Nullable final byte[] data) {
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * @return the image as PNG, or null for null
     */
    @Nullable
    public static byte[] encodeBitmap(@Nullable final Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    public interface ImageCache<K> {
        Bitmap getBitmap(K key);

        /**
         * A null image removes the key.
         */
        void putBitmap(K key, Bitmap bitmap);
    }

    /**
     * Keeps the most recently used images, up to an eighth of the memory that the app may use.
     */
    public static class DefaultImageCache<K> implements ImageCache<K> {

        /**
         * The limit is in bytes to match sizeOf: a maxMemory of 256 MB gives a 32 MB cache.
         */
        private final LruCache<K, Bitmap> mCache = new LruCache<K, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(K key, Bitmap value) {
                // An entry weighs its pixel bytes: 100 x 100 in ARGB_8888 is 40,000 bytes.
                return value.getByteCount();
            }
        };

        @Override
        public Bitmap getBitmap(final K key) {
            // LruCache throws NullPointerException for a null key, hence the guards here and in
            // putBitmap.
            return key == null ? null : mCache.get(key);
        }

        @Override
        public void putBitmap(final K key, final Bitmap bitmap) {
            if (key == null) {
                return;
            }
            if (bitmap == null) {
                // LruCache rejects null values, so a null image becomes a removal.
                mCache.remove(key);
            } else {
                mCache.put(key, bitmap);
            }
        }
    }
}
