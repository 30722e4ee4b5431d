/*
 * A thread-safe map from each key to a soft reference to its bitmap; put overwrites any earlier
 * entry for the same key.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by key, held softly so that the system may take them back when memory runs short.
 */
public class MemoryCache {

    private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    public Bitmap get(String id) {
        SoftReference<Bitmap> ref = cache.get(id);
        // Returns null both for an unknown key and for a bitmap already collected, so callers must
        // be ready to load it again.
        return ref == null ? null : ref.get();
    }

    public void put(String id, Bitmap bitmap) {
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
        cache.clear();
    }
}
