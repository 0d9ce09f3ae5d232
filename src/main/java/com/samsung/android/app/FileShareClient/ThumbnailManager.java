/*
 * Loads thumbnails for media files into ImageViews off the UI thread and keeps them in an
 * age-limited ThumbnailBuffer backed by mCache. On a cache miss getBitmap puts a black
 * ThumbnailDrawable into the view that weakly refers to a BitmapGetterTask, so binding the same
 * view again can skip a duplicate load or cancel a stale one. The task builds an image thumbnail
 * from MediaStore or a downsampled decode, or a video frame, and falls back to the type icon; it
 * records in mDefaultBitmap whether the icon was used, caches the result and sets it only if the
 * view still points at that task. Each getBitmap call restarts a 10-second timer whose expiry
 * clears the cache.
 */
package com.samsung.android.app.FileShareClient;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailManager {
    private Context mContext;
    // Written by the background loads, read on the UI thread.
    private Map<String, Boolean> mDefaultBitmap = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private ThumbnailBuffer mThumbnailBuffer;
    private HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
    private ContentResolver mContentResolver;
    private static final int THUMBNAIL_BUFFER_MAX_SIZE = 200;
    private static final int THUMBNAIL_BUFFER_MIN_SIZE = 100;
    private static final int MICRO_WIDTH = 104;
    private static final int MICRO_HEIGH = 104;
    /**
     * getFrameAtTime takes microseconds, so this asks for the frame at 15 seconds.
     */
    private static final int GETTHUMBNAILTIME = 15000000;
    private static final int DELAY_BEFORE_PURGE = 10 * 1000; // in milliseconds
    private static final String TAGClass = "ThumbnailManager";
    /**
     * Handler() binds to the Looper of the constructing thread, so the manager must be built on a
     * thread with a looper, and the purge runs on that thread.
     */
    private final Handler purgeHandler = new Handler();

    private final Runnable purger = new Runnable() {
        @Override
        public void run() {
            clearCache();
        }
    };

    public ThumbnailManager(Context context) {
        mContext = context;
        mThumbnailBuffer = new ThumbnailBuffer(mCache, THUMBNAIL_BUFFER_MAX_SIZE, THUMBNAIL_BUFFER_MIN_SIZE);
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * On a hit, any pending load for another path on this view is cancelled first, so a late
     * result cannot overwrite the cached bitmap.
     */
    public void getBitmap(String path, ImageView imageView) {
        resetPurgeTimer();
        Bitmap bitmap = mThumbnailBuffer.get(path);
        if(bitmap == null) {
            forceGetThumbnail(path, imageView);
        } else {
            cancelPotentialGet(path, imageView);
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Paths with no recorded load result count as broken, which is the case until the background
     * task has finished.
     */
    public boolean isBroken(String path) {
        Boolean isbroken = mDefaultBitmap.get(path);
        if(isbroken != null) {
            return isbroken.booleanValue();
        } else {
            return true;
        }
    }

    public void clearCache() {
        mThumbnailBuffer.clear();
    }

    /**
     * The placeholder is set before execute so a rebinding of the same view finds the task; if the
     * view is already loading this path, nothing is started.
     */
    private void forceGetThumbnail(String path, ImageView imageView) {
        if(path == null) {
            imageView.setImageDrawable(null);
        } else if (cancelPotentialGet(path, imageView)) {
            BitmapGetterTask task = new BitmapGetterTask(imageView);
            ThumbnailDrawable thumbnailDrawable = new ThumbnailDrawable(task);
            imageView.setImageDrawable(thumbnailDrawable);
            task.execute(path);
        }
    }

    private void resetPurgeTimer() {
        // Removing before posting keeps a single pending purge, so the cache clears 10 seconds
        // after the last getBitmap call.
        purgeHandler.removeCallbacks(purger);
        purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }

    /**
     * Returns false only when the view's task is already loading the same path. path is set in
     * doInBackground, so a task that has not started yet has a null path, and it is cancelled and
     * replaced.
     */
    private static boolean cancelPotentialGet(String data, ImageView imageView) {
        final BitmapGetterTask bitmapGetterTask = getBitmapGetterTask(imageView);

        if (bitmapGetterTask != null) {
            final String bitmapData = bitmapGetterTask.path;
            if (bitmapData != null && bitmapData.equals(data)) {
                // The same work is already in progress
                return false;
            } else {
                // Cancel previous task
                bitmapGetterTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Returns null for a null view, for a view showing anything other than the placeholder, or
     * when the task has been garbage-collected.
     */
    private static BitmapGetterTask getBitmapGetterTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof ThumbnailDrawable) {
                final ThumbnailDrawable thumbnailDrawable = (ThumbnailDrawable) drawable;
                return thumbnailDrawable.getBitmapGatterTask();
            }
        }
        return null;
    }

    class BitmapGetterTask extends AsyncTask<String, Void, Bitmap> {
        private String path;
        /**
         * The view is held weakly so a pending load does not keep a discarded row alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapGetterTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            path = params[0];
            return getThumbnailBitmap(path);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            // The result is cached even when the view has moved on, so a later bind of the path
            // hits the cache.
            mThumbnailBuffer.put(path, bitmap);

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                // If the view was collected, imageView is null, getBitmapGetterTask returns null
                // and the identity test below fails, so nothing is set.
                BitmapGetterTask bitmapGetterTask = getBitmapGetterTask(imageView);

                // A row rebound to another file now points at a different task, so this result is
                // not shown there.
                if (this == bitmapGetterTask) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    static class ThumbnailDrawable extends ColorDrawable {
        private final WeakReference<BitmapGetterTask> bitmapGetterTaskReference;

        public ThumbnailDrawable(BitmapGetterTask bitmapGatterTask) {
            super(Color.BLACK);
            bitmapGetterTaskReference = new WeakReference<BitmapGetterTask>(bitmapGatterTask);
        }

        public BitmapGetterTask getBitmapGatterTask() {
            return bitmapGetterTaskReference.get();
        }
    }

    /**
     * Runs on the background thread. An image path is tried as an image, otherwise as a video; any
     * null result is replaced by the type icon and marked broken.
     */
    private Bitmap getThumbnailBitmap(String path) {
        Bitmap b = null;
        if(FileTypeManager.isImageFileType(path) == true) {
            b = getImageBitmap(path);
        } else if(FileTypeManager.isVideoFileType(path, mContext) == true) {
            b = getVideoBitmap(path);
        }

        if(b == null) {
            BitmapDrawable tempDrawable = (BitmapDrawable) mContext.getResources().getDrawable(FileTypeManager.getIcon(path, mContentResolver));
            b = tempDrawable.getBitmap();
            mDefaultBitmap.put(path, true);
        } else {
            mDefaultBitmap.put(path, false);
        }
        return b;
    }

    /**
     * The MediaStore row is found by file path, and its micro thumbnail is rotated by the stored
     * orientation, or by the EXIF tag when that is 0. Without a thumbnail, the file is decoded
     * near 256 pixels and cropped to 64x64.
     */
    private Bitmap getImageBitmap(String imagePath) {
        Cursor cursor = null;
        Bitmap bitmap = null;
        try {
            cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] { imagePath }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    long id = cursor.getLong(index);

                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);

                    if(bitmap != null) {
                        int index2 = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                        int degree = cursor.getInt(index2);

                        if(degree == 0) {
                            degree = getExifOrientation(imagePath);
                        }
                        if(degree != 0) {
                            bitmap = rotate(bitmap, degree);
                        }
                    }
                }
                cursor.close();
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ignore) {
            }
        }

        if(bitmap == null) {
            Bitmap tempB = null;
            Matrix m = new Matrix();
            try {
                tempB = getSampleSizeBitmap(256, imagePath);
                bitmap = transform(m, tempB, 64, 64, true);

                // An image already 64x64 comes back as the thumbnail itself.
                if (tempB != null && tempB != bitmap) {
                    tempB.recycle();
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                if (tempB != null) {
                    tempB.recycle();
                }
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    private Bitmap getVideoBitmap(String videoPath) {
        Bitmap bitmap = null;
        try {
            File file = new File(videoPath);
            bitmap = getVideoThumbBitmap(file);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Only the three rotate tags map to degrees; mirrored orientations, a missing tag or an
     * unreadable file give 0.
     */
    private static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
            DLog.e(TAGClass, "getExifOrientation", "cannot read exif", ex);
        }

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                }
            }
        }

        return degree;
    }

    /**
     * A null frame or a bad data source throws a RuntimeException that is caught, which returns
     * whatever bitmap holds then: null, or the unscaled frame if the failure came after it was
     * read.
     */
    private Bitmap getVideoThumbBitmap(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(file.getPath());
            bitmap = retriever.getFrameAtTime(GETTHUMBNAILTIME);

            float scale;
            if (bitmap.getWidth() < bitmap.getHeight()) { 
                scale = MICRO_WIDTH / (float)bitmap.getWidth(); 
            } else { 
                scale = MICRO_HEIGH / (float)bitmap.getHeight();
            } 
            Matrix matrix = new Matrix(); 
            matrix.setScale(scale, scale); 
            // transform scales from the shorter side itself, so a 1920x1080 frame becomes about
            // 185x104 and is cropped from x=40 to 104x104.
            bitmap = transform(matrix, bitmap, MICRO_WIDTH, MICRO_HEIGH, false);
        } catch (RuntimeException e) {
            return bitmap;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // release() declares IOException on newer frameworks; nothing is left to free.
                }
            }
        }

        return bitmap;
    }

    /**
     * The shorter side is scaled to its target so the image covers the target box, then the centre
     * is cropped. For a 256x192 source and 64x64 target: scale 64/192, about 85x64, crop from
     * x=10. With a null scaler only the crop is done.
     */
    private Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {
        float scale;

        if (source == null) {
            return null;
        }

        if (source.getWidth() < source.getHeight()) {
            scale = (float)targetWidth / source.getWidth();
        } else {
            scale = (float)targetHeight / source.getHeight();
        }

        Bitmap b1;
        if (scaler != null) {
            scaler.setScale(scale, scale);
            b1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                    source.getHeight(), scaler, true);
        } else {
            b1 = source;
        }
        int dx1 = Math.max(0, b1.getWidth() - targetWidth);
        int dy1 = Math.max(0, b1.getHeight() - targetHeight);

        Bitmap b2 = Bitmap.createBitmap(b1, dx1 / 2, dy1 / 2, targetWidth, targetHeight);

        // Only a scaled intermediate is recycled: the source is the caller's, and b1 may be b2.
        if (!b1.equals(source) && !b1.equals(b2)) {
            b1.recycle();
        }
        return b2;
    }

    /**
     * Rotates about the centre; the input is recycled only when a new bitmap came back, and on
     * OutOfMemoryError the unrotated input is returned.
     */
    private static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees,  b.getWidth() / (float) 2, b.getHeight() / (float) 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (!b.equals(b2)) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }
        return b;
    }

    /**
     * A bounds-only decode reads the size first, then the sample size is the larger of width and
     * height divided by the target, lowered by one for each side it would push below the target.
     * For 3000x2000 at 256: 11 and 7 give 11, 3000/11=272 is kept, 2000/11=181 is below 256, so 10
     * is used. Passing -1 decodes at full size. The result is rotated by its EXIF orientation.
     */
    private Bitmap getSampleSizeBitmap(int targetWidthHeight, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;

        if (targetWidthHeight != -1) {
            final int w = options.outWidth;
            final int h = options.outHeight;

            final int candidateW = w / targetWidthHeight;
            final int candidateH = h / targetWidthHeight;
            int candidate = Math.max(candidateW, candidateH);

            if (candidate == 0) {
                candidate = 1;
            }

            if ((candidate > 1) && (w > targetWidthHeight) && (w / candidate) < targetWidthHeight) {
                candidate -= 1;
            }

            if ((candidate > 1) && (h > targetWidthHeight) && (h / candidate) < targetWidthHeight) {
                candidate -= 1;
            }
            options.inSampleSize = candidate;
        }

        Bitmap bm = BitmapFactory.decodeFile(path, options);
        int degree = getExifOrientation(path);
        if(degree != 0) {
            bm = rotate(bm, degree);
        }

        return bm;
    }
}
