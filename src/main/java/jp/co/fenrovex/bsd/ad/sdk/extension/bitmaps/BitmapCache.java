package jp.co.fenrovex.bsd.ad.sdk.extension.bitmaps;

import android.graphics.Bitmap;

/**
 * Class containing a Bitmap cache. Algorithm used is circular.
 */
public class BitmapCache {

    /**
     * True if cache is enabled. False otherwise.
     */
    public boolean enabled;

    /**
     * Bitmaps cache.
     */
    private Bitmap bitmaps[] = null;

    /**
     * Bitmaps indices.
     */
    private int indices[];

    /**
     * Number of bitmaps in cache.
     */
    private int capacity;

    /**
     * Index of next write.
     */
    private int writeIndex;

    /**
     * Delete cache.
     */
    public synchronized void clear() {

        // A cache that is disabled or was never created is left untouched.
        if (enabled && (bitmaps != null)) {

            for (int i = 0; i < capacity; i++) {

                if (bitmaps[i] != null) {
                    bitmaps[i] = null;
                }
            }

            // Free as much allocated memory as possible.
            Runtime.getRuntime().gc();

            // Close down the cache.
            bitmaps = null;
            // After clearing, the cache stays disabled until create is called again; until then
            // put does nothing and get returns null.
            indices = null;
            capacity = 0;
            writeIndex = 0;
            enabled = false;
        }
    }

    /**
     * Create cache to "count" number of entries.
     * If cache is enabled, will automatically clear cache.
     * 
     * @param count Number of items to have in cache.
     */
    public synchronized void create(int count) {

        // Disable cache.
        enabled = false;

        // Existing entries are dropped without calling clear. A negative count makes the array
        // allocation throw.
        bitmaps = new Bitmap[count];
        indices = new int[count];

        for (int i = 0; i < count; i++) {
            bitmaps[i] = null;
            // -1 marks an empty slot; put rejects negative indices, so a stored entry never looks
            // empty.
            indices[i] = -1;
        }

        capacity = count;
        writeIndex = 0;

        enabled = true;
    }

    /**
     * Put a bitmap in the cache.
     * 
     * @param index Index of bitmap entry in its original array.
     * @param bitmap Bitmap to cache.
     */
    public synchronized void put(int index, Bitmap bitmap) {

        // Check that cache exists and that the bitmap is not null.
        if (enabled && (bitmap != null) && (index >= 0) && (bitmaps != null)) {

            // Check for out of bounds.
            if (writeIndex >= capacity) {

                // Loop around.
                writeIndex = 0;
            }

            // Add the bitmap.
            indices[writeIndex] = index;
            // Once full, the oldest slot is overwritten: with capacity 3, the fourth put replaces
            // slot 0. The same index can occupy two slots.
            bitmaps[writeIndex] = bitmap;

            // Increase index.
            writeIndex++;
        }
    }

    /**
     * Get bitmap from cache.
     * 
     * @param index Index of bitmap to retrieve.
     * @return Bitmap from cache or null if not found.
     */
    public synchronized Bitmap get(int index) {


        Bitmap bmp = null;

        if (enabled && (bitmaps != null)) {

            // Search for bitmap.
            for (int i = 0; i < capacity; i++) {

                // The lowest matching slot wins, so after a duplicate put the lookup may return
                // the older bitmap. get(-1) matches an empty slot and returns null.
                if (indices[i] == index) {

                    // Found the correct bitmap.
                    bmp = bitmaps[i];
                    break;
                }
            }
        }

        return bmp;
    }
}
