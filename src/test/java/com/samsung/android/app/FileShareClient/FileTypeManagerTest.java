/*
 * Checks FileTypeManager's static lookups by file extension: type number, MIME type, description
 * and icon. It also checks the image, video and media range tests, and the MediaStore query that
 * decides whether a video container holds audio. Extensions match without regard to case, and a
 * path whose only dot is in a folder name counts as having no extension.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileTypeManagerTest {

    @Test
    public void lookupsByPath() {
        // JPG, JPEG and MY5 share the JPEG type; MY5 keeps its own MIME type. Case does not count.
        assertEquals(61, FileTypeManager.getFileTypeInt("/s/a.jpg"));
        assertEquals(61, FileTypeManager.getFileTypeInt("/s/b.JPEG"));
        assertEquals(61, FileTypeManager.getFileTypeInt("/s/c.My5"));
        assertEquals("image/jpeg", FileTypeManager.getMimeType("/s/b.JPEG"));
        assertEquals("image/vnd.tmo.my5", FileTypeManager.getMimeType("/s/c.my5"));
        assertEquals("audio/mp4", FileTypeManager.getMimeType("/s/song.m4a"));
        assertEquals("video/mp4", FileTypeManager.getMimeType("/s/clip.Mp4"));
        assertEquals("application/java-archive", FileTypeManager.getMimeType("/s/app.jar"));
        assertEquals("Microsoft BMP", FileTypeManager.getDescription("/s/a.bmp"));
        assertEquals(R.drawable.fileshare_vcard_thumb, FileTypeManager.getIcon("/s/a.vcf"));

        // Unknown extension, no extension, or a dot only in a folder name.
        for (String path : new String[] {"/s/a.foo", "/s/noext", "/x.d/file"}) {
            assertEquals(path, R.drawable.fileshare_etc_thumb, FileTypeManager.getIcon(path));
            assertNull(path, FileTypeManager.getMimeType(path));
            // An unknown type gives 0, a null MIME type and the generic icon.
            assertEquals(path, 0, FileTypeManager.getFileTypeInt(path));
        }
        // An unknown extension's description is that extension in upper case; a path with no
        // extension has no description.
        assertEquals("FOO", FileTypeManager.getDescription("/s/a.foo"));
        assertNull(FileTypeManager.getDescription("/s/noext"));
    }

    @Test
    public void imageAndVideoRanges() {
        for (String path : new String[] {"a.jpg", "a.my5", "a.gif", "a.webp"}) {
            assertTrue(path, FileTypeManager.isImageFileType(path));
            assertTrue(path, FileTypeManager.isMediaFileType(path));
        }
        // Video covers both the common containers and the streaming ones such as SDP and ISMV.
        for (String path : new String[] {"a.mp4", "a.sdp", "a.ismv", "a.mpeg"}) {
            assertTrue(path, FileTypeManager.isVideoFileType(path, null));
            assertTrue(path, FileTypeManager.isMediaFileType(path));
        }
        // SVG has an image MIME type but is outside the image range; audio and playlists are not media.
        for (String path : new String[] {"a.svg", "a.mp3", "a.m3u", "a.txt", "a.foo"}) {
            assertFalse(path, FileTypeManager.isImageFileType(path));
            assertFalse(path, FileTypeManager.isVideoFileType(path, null));
            assertFalse(path, FileTypeManager.isMediaFileType(path));
        }
    }

    @Test
    public void audioInAVideoContainerFollowsMediaStore() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // Reuses FileManagerTest.Rows on the media authority; an empty _data cursor means
        // MediaStore does not list the path as audio.
        Robolectric.setupContentProvider(FileManagerTest.Rows.class, "media");
        FileManagerTest.Rows.answer(null, new String[] {"_data"});
        // With no audio row, a 3GP file counts as video, and the mp4 below gets the video icon.
        assertTrue(FileTypeManager.isVideoFileType("/s/a.3gp", app));
        FileManagerTest.Rows.answer(null, new String[] {"_data"});
        assertEquals(R.drawable.fileshare_video_thumb, FileTypeManager.getIcon("/s/a.mp4", resolver));

        // MediaStore lists the paths as audio.
        FileManagerTest.Rows.answer(null, new String[] {"_data"}, "/s/a.3gp");
        assertFalse(FileTypeManager.isVideoFileType("/s/a.3gp", app));
        FileManagerTest.Rows.answer(null, new String[] {"_data"}, "/s/a.mp4");
        assertEquals(R.drawable.fileshare_music_thumb, FileTypeManager.getIcon("/s/a.mp4", resolver));
        // The row names a.mp4, and a.avi still gets the video icon.
        assertEquals(R.drawable.fileshare_video_thumb, FileTypeManager.getIcon("/s/a.avi", resolver));
    }
}
