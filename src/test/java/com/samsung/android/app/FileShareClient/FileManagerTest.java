/*
 * Runs FileManager.generateFileList on several kinds of shared content and checks the files it
 * produces. These are the paths behind file and MediaStore URIs, one vCard built from contacts
 * read in two parts, a rotated memo image, and an HTML page made from plain text. Rows is
 * registered for the media, contacts and memo authorities and returns whatever type and row the
 * test set last, so each case sets its answer before generating. generate blocks until the handler
 * receives a final result, meaning anything other than GENERATING.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A content provider answering with the type and rows a test gives it. */
    public static class Rows extends ContentProvider {
        /**
         * Static fields let the provider instance Robolectric creates and the test share one
         * answer, which answer() replaces.
         */
        static String type;
        static MatrixCursor rows;

        static void answer(String mime, String[] columns, Object... row) {
            type = mime;
            rows = new MatrixCursor(columns);
            // A row is added only when values are given, so answer(mime, columns) gives an empty
            // cursor; a lone (Object) null still counts as one value and gives a row whose only
            // column is null.
            if (row.length > 0) {
                rows.addRow(row);
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return type; }
        /**
         * The same cursor object is returned for every query, whatever projection or selection is
         * asked for.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private FileManager manager;
    private final List<Integer> results = new ArrayList<Integer>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with no MIME type and an empty _data cursor.
        Rows.answer(null, new String[] {"_data"});
        for (String authority : new String[] {"media", "com.android.contacts", "com.samsung.android.memo"}) {
            Robolectric.setupContentProvider(Rows.class, authority);
        }
        manager = new FileManager(app);
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** Runs generateFileList and waits for its last result: GENERATE_SUCCESS or GENERATE_FAIL. */
    private int generate(Intent intent) throws Exception {
        results.clear();
        // The handler runs on the main looper and records the what value of each message it
        // receives.
        manager.generateFileList(intent, new Handler(Looper.getMainLooper(), msg -> results.add(msg.what)));
        // Polls every 5 ms for up to 10 seconds; each pass idles the main looper so posted
        // messages are handled, and the sleep gives work off the main thread time to post its
        // result.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            // An empty list counts as GENERATING so the wait goes on, and the last value decides
            // the result: [GENERATING, GENERATE_SUCCESS] returns GENERATE_SUCCESS.
            int last = results.isEmpty() ? FileManager.GENERATING : results.get(results.size() - 1);
            if (last != FileManager.GENERATING) {
                return last;
            }
            assertTrue("no result", System.currentTimeMillis() < end);
        }
    }

    private static Intent send(Uri... uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(uris)));
        return intent;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void fileAndMediaStoreUrisGiveTheirFiles() throws Exception {
        File a = file("a.txt", "aaa");
        File b = file("b.jpg", "bbb");
        Rows.answer("image/jpeg", new String[] {"_data"}, "file://" + b.getPath());
        Intent intent = send(Uri.fromFile(a), Uri.parse("content://media/external/images/media/5"));

        assertEquals(FileManager.GENERATE_SUCCESS, generate(intent));
        assertEquals(Arrays.asList(a, b), manager.getFileArryList());
        // A list of existing files reports only the final result, with no GENERATING message
        // first.
        assertEquals(Arrays.asList(FileManager.GENERATE_SUCCESS), results);
    }

    @Test
    public void missingOrEmptyFileFails() throws Exception {
        assertEquals(FileManager.GENERATE_FAIL, generate(send(Uri.fromFile(new File(tmp.getRoot(), "gone.txt")))));
        // A zero-length file fails just as a missing one does.
        assertEquals(FileManager.GENERATE_FAIL, generate(send(Uri.fromFile(file("empty.txt", "")))));
        // A MediaStore row without a path.
        Rows.answer("image/jpeg", new String[] {"_data"}, (Object) null);
        assertEquals(FileManager.GENERATE_FAIL, generate(send(Uri.parse("content://media/external/images/media/5"))));
        // No provider answers.
        assertEquals(FileManager.GENERATE_FAIL, generate(send(Uri.parse("content://nobody/1"))));
    }

    @Test
    public void contactsBecomeOneVcardReadInParts() throws Exception {
        // 1001 contacts: the first 1000 are read in one part, the last one in a second.
        StringBuilder keys = new StringBuilder("k0");
        // Keys k0 to k1000 are joined by %3A, the encoded colon, giving 1001 keys.
        for (int i = 1; i <= 1000; i++) {
            keys.append("%3Ak").append(i);
        }
        String header = "content://com.android.contacts/contacts/as_multi_vcard/";
        String all = header + keys;
        // The first part's URI runs up to and including the last %3A, so it ends with a separator;
        // the second part is requested as the header followed by k1000 alone.
        String first = all.substring(0, all.lastIndexOf("%3A") + 3);
        // The display name Contacts.vcf comes back as Contacts followed by digits, then .vcf, in
        // the app's files folder.
        Rows.answer("text/x-vcard", new String[] {"_display_name"}, "Contacts.vcf");
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(first),
                new ByteArrayInputStream("BEGIN:VCARD\nFN:first\nEND:VCARD\n".getBytes()));
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(header + "k1000"),
                new ByteArrayInputStream("BEGIN:VCARD\nFN:last\nEND:VCARD\n".getBytes()));
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(all));

        assertEquals(FileManager.GENERATE_SUCCESS, generate(intent));
        // Reading in parts reports GENERATING before the final success.
        assertEquals(Arrays.asList(FileManager.GENERATING, FileManager.GENERATE_SUCCESS), results);
        File vcf = manager.getFileArryList().get(0);
        assertEquals(app.getFilesDir(), vcf.getParentFile());
        assertTrue(vcf.getName(), vcf.getName().matches("Contacts\\d+\\.vcf"));
        assertEquals("BEGIN:VCARD\nFN:first\nEND:VCARD\nBEGIN:VCARD\nFN:last\nEND:VCARD\n", read(vcf));
    }

    @Test
    public void memoImageIsSavedRotated() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40x20 JPEG; with orientation 90 the saved image must be 20 wide and 40 high.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        Uri memo = Uri.parse("content://com.samsung.android.memo/image/3");
        shadowOf(app.getContentResolver()).registerInputStream(memo, new ByteArrayInputStream(jpeg.toByteArray()));
        // The colon in the display name becomes an underscore in the saved name, memo_1.jpg.
        Rows.answer(null, new String[] {"orientation", "_display_name", "mime_type"}, "90", "memo:1.jpg", "image/jpeg");

        assertEquals(FileManager.GENERATE_SUCCESS, generate(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, memo)));
        File saved = manager.getFileArryList().get(0);
        assertEquals(new File(app.getFilesDir(), "memo_1.jpg"), saved);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);

        // A memo item that is not an image fails.
        Rows.answer(null, new String[] {"_display_name", "mime_type"}, "memo.txt", "text/plain");
        assertEquals(FileManager.GENERATE_FAIL, generate(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, memo)));
    }

    @Test
    public void textBecomesHtmlWithItsLinks() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT,
                "<b>see</b> www.a.com & (http://b.org/x)\nagain \"www.a.com\"");

        assertEquals(FileManager.GENERATE_SUCCESS, generate(intent));
        File html = manager.getFileArryList().get(0);
        assertTrue(html.getName(), html.getName().endsWith(".html"));
        String a = "<a href=\"http://www.a.com\">www.a.com</a> <script>window.location=\"http://www.a.com\"</script>";
        String b = "<a href=\"http://b.org/x\">http://b.org/x</a> <script>window.location=\"http://b.org/x\"</script>";
        // Each link becomes an anchor followed by a script element; the ampersand and quotes
        // around links are escaped, and the parentheses around the second link stay outside it.
        assertEquals("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/></head>"
                + "<body>&lt;b&gt;see&lt;/b&gt; " + a + " &amp; (" + b + ")<br>again &quot;" + a + "&quot;</body></html>",
                read(html));
    }
}
