/*
 * Checks that ThumbnailBuffer, made over a caller-supplied map with 4 and 2, drops the entry left
 * unused longest once it fills. After three puts, a get of "a" and a fourth put, only "b" leaves
 * the backing map and its bitmap is recycled. "a" stays unrecycled and readable.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailBufferTest {

    @Test
    public void fullBufferDropsAndRecyclesEntriesOlderThanItsMinimum() {
        Map<String, Bitmap> map = new HashMap<String, Bitmap>();
        // The buffer stores into this map, so the test inspects its contents directly.
        ThumbnailBuffer buffer = new ThumbnailBuffer(map, 4, 2);
        Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
        for (String key : new String[] {"a", "b", "c", "d"}) {
            // 1×1 bitmaps are enough for isRecycled to show which entry was dropped.
            bitmaps.put(key, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        buffer.put("a", bitmaps.get("a"));
        buffer.put("b", bitmaps.get("b"));
        buffer.put("c", bitmaps.get("c"));
        // A get makes "a" young again, so "b" is the one left untouched for more than 2 steps.
        assertEquals(bitmaps.get("a"), buffer.get("a"));
        // The fourth put is where the eviction happens.
        buffer.put("d", bitmaps.get("d"));

        // Three entries remain: a, c and d.
        assertEquals(3, map.size());
        assertFalse(map.containsKey("b"));
        assertTrue(bitmaps.get("b").isRecycled());
        assertFalse(bitmaps.get("a").isRecycled());
        assertEquals(bitmaps.get("a"), buffer.get("a"));
    }
}
