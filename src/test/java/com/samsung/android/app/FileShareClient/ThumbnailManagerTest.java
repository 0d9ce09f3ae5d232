/*
 * Writes a 64x64 solid blue PNG into a temporary folder and asks ThumbnailManager to load it into
 * an ImageView. It then waits until the view shows a BitmapDrawable and checks that the image kept
 * its size and was not recycled.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailManagerTest {
    /**
     * TemporaryFolder deletes its files after each test, so the PNG path is only valid inside the
     * test method.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void imageOfThumbnailSizeIsShownUnrecycled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File png = tmp.newFile("small.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final ImageView view = new ImageView(app);

        new ThumbnailManager(app).getBitmap(png.getPath(), view);

        // The drawable is awaited through PeerLink.runUntil rather than read at once. assertTrue
        // fails the test when runUntil returns false, before the cast below could meet a missing
        // drawable.
        assertTrue(PeerLink.runUntil(() -> view.getDrawable() instanceof BitmapDrawable));
        Bitmap thumb = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The source is already small, so the expected width is the original 64, and the bitmap on
        // screen must still be usable.
        assertEquals(64, thumb.getWidth());
        assertFalse(thumb.isRecycled());
    }
}
