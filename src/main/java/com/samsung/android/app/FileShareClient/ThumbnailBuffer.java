/*
 * Caches bitmaps in a map given by the caller and drops the least recently used ones in batches.
 * Every get and put ages each tracked key by one and sets the touched key's age back to zero. When
 * a put leaves the map holding mMaxSize entries or more, each entry older than mMinSize is
 * recycled and removed. mAgeMap holds the ages and is the lock that get, put and the helpers hold.
 */
package com.samsung.android.app.FileShareClient;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThumbnailBuffer {
    /**
     * The caller's map is written directly, so the caller sees the same entries.
     */
    Map<String, Bitmap> mMap;
    final HashMap<String, Integer> mAgeMap = new HashMap<String, Integer>();
    /**
     * The one-argument constructor leaves both limits at 0, so every put meets the size test and
     * removes each entry whose age is above 0, keeping only the key just put.
     */
    int mMaxSize = 0;
    int mMinSize = 0;

    public ThumbnailBuffer(Map<String, Bitmap> map) {
        mMap = map;
    }

    public ThumbnailBuffer(Map<String, Bitmap> map, int maxBufferSize, int minBufferSize) {
        mMap = map;
        mMaxSize = maxBufferSize;
        mMinSize = minBufferSize;
    }

    /**
     * Entries are dropped without recycling their bitmaps.
     */
    public void clear() {
        mMap.clear();
        mAgeMap.clear();
    }

    /**
     * With limits 200 and 100, the put that brings the map to 200 entries removes every key not
     * touched in the last 100 or more get and put calls. A null value is stored like any other.
     */
    public Object put(String key, Bitmap value) {
        synchronized (mAgeMap) {
            aging();
            mAgeMap.put(key, 0);
            mMap.put(key, value);

            if (mMaxSize <= mMap.size()) {
                removeOldItem();
            }        
            return value;
        }
    }

    private void aging() {
        synchronized (mAgeMap) {
            // Iterating a snapshot lets the loop write to mAgeMap without disturbing its own
            // iteration.
            HashMap<String, Integer> mAgeMapTemp = new HashMap<String, Integer>(mAgeMap);
            for (Iterator<String> i = mAgeMapTemp.keySet().iterator(); i.hasNext();) {
                try {
                    String key = i.next();
                    mAgeMap.put(key, mAgeMapTemp.get(key) + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Bitmap get(String key) {
        synchronized (mAgeMap) {
            aging();
            // The age is reset even on a miss, so a missing key gets an age entry with no bitmap
            // behind it.
            mAgeMap.put(key, 0);
            return mMap.get(key);
        }
    }

    /**
     * Keys are collected first and removed in a second pass, because removing from mAgeMap while
     * iterating its key set would throw ConcurrentModificationException.
     */
    private void removeOldItem() {
        synchronized (mAgeMap) {
            ArrayList<String> list = new ArrayList<String>();

            for(Iterator<String> iter = mAgeMap.keySet().iterator(); iter.hasNext();) { 
                try {
                    String item = iter.next();
                    if(mAgeMap.get(item) > mMinSize) {
                        list.add(item);
                    }
                } catch (Exception e) { 
                    e.printStackTrace();
                }
            }

            for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
                try {
                    String item = iter.next();
                    Bitmap b = mMap.get(item);
                    if (b != null) {
                        b.recycle();
                    }
                    mMap.remove(item);
                    mAgeMap.remove(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
