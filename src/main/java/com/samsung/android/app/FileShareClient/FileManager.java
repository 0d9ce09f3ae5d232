/*
 * Turns a share intent into a list of local files to send, and reports progress to the caller's
 * Handler with GENERATE_FAIL, GENERATE_SUCCESS or GENERATING. generateFileList reads one or
 * several stream URIs, or plain text that becomes an HTML page, and hands each URI to the inner
 * FileMaker. FileMaker's addUri classifies each URI through uri2FileUri: readable file paths go
 * straight into mFileList, while contacts, memo images and unreadable files are queued. When
 * anything is queued, a worker thread builds those files in the app's files directory and records
 * them in both mFileList and mTempFileList, so deleteTempFiles later removes only generated files.
 * mRetFilePath is scratch state that URI resolution writes and addUri reads right after, and
 * destroy stops the worker and makes late results be deleted rather than listed.
 */
package com.samsung.android.app.FileShareClient;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FileManager {
    private static final String TAGClass = "FileManager";

    /**
     * Results of uri2FileUri and FileMaker.addUri. URI_ERROR aborts the request, URI_GENERATED
     * means mRetFilePath names a file on disk, and the other three queue work for the background
     * thread.
     */
    private static final int URI_ERROR = 0;
    private static final int URI_GENERATED = 1;
    private static final int URI_NEED_TO_MAKE_VCARD = 2;
    private static final int URI_NEED_TO_COPY_FILE = 3;
    private static final int URI_NEED_TO_MAKE_MEMO = 4;

    /**
     * Values sent to the result Handler as the message what. GENERATING is followed by a later
     * GENERATE_SUCCESS or GENERATE_FAIL from the worker, unless the worker is interrupted between
     * items, destroyed before completing, or stopped by an exception.
     */
    public static final int GENERATE_FAIL = 0;
    public static final int GENERATE_SUCCESS = 1;
    public static final int GENERATING = 2;

    /**
     * Put in front of the ids left over after each part in createVcard, so the remainder is read
     * as a new multi-contact URI.
     */
    private static final String URI_VCARD_HEADER = "content://com.android.contacts/contacts/as_multi_vcard/";
    private static final int URI_VCARD_WRITE_MAX = 1000;

    private Context mContext = null;
    private Handler mResultHandler = null;
    /**
     * Written by uri2FileUri and getFilePathFromUri, and read by FileMaker.addUri immediately
     * afterwards. It holds the last resolved path, or is empty when the DATA column was null.
     */
    private String mRetFilePath = "";
    private ArrayList<File> mFileList = null;
    /**
     * Holds only generated files: HTML pages, vCards, copies and memo images. Shared originals are
     * kept out of it, so deleteTempFiles never removes them.
     */
    private ArrayList<File> mTempFileList = null;
    private Thread mFileMaker = null;
    /**
     * Set by destroy. FileMaker then deletes each finished file instead of listing it, and
     * withholds GENERATE_SUCCESS.
     */
    private boolean mbDestroyed = false;

    /**
     * Static so the static getConvertSize can format sizes; it holds the context of the most
     * recently constructed FileManager.
     */
    private static Context filesizeContext = null;

    public FileManager(Context con) {
        mContext = con;
        filesizeContext = con;
    }

    /**
     * Path of the last URI resolved to a file, not of every file in the list.
     */
    public String getSourceFilePath() {
        return  mRetFilePath;
    }

    /**
     * Precondition: the intent has a non-null action. Each call replaces both lists, so files from
     * an earlier call are no longer tracked for deletion. An action matching none of the four
     * branches sends no message at all.
     */
    public void generateFileList(Intent intent, Handler resultHandler) {
        mResultHandler = resultHandler;

        mFileList = new ArrayList<File>();
        mTempFileList = new ArrayList<File>();

        String action = intent.getAction();
        DLog.d(TAGClass, "generateFileList", "action : " + action);
        DLog.d(TAGClass, "generateFileList", "type : " + intent.getType());

        // Single item: a stream URI wins over EXTRA_TEXT. Text alone is wrapped into an HTML file
        // that also counts as a temporary file.
        if (action.equals("com.samsung.android.quickconnect.FILE_SEND") ||
                action.equals("com.samsung.android.app.fileshareclient.FILE_SEND")) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                FileMaker fm = new FileMaker();
                if (fm.addUri(stream, intent.getType()) == URI_ERROR)
                    mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                else {
                    // Files that only needed a path are already in mFileList, so success is
                    // reported at once. Otherwise GENERATING is queued before the thread starts,
                    // so it reaches the handler ahead of any result from the worker.
                    if (fm.needtoStartThread()) {
                        mResultHandler.sendEmptyMessage(GENERATING);
                        mFileMaker = new Thread(fm);
                        mFileMaker.start();
                    } else {
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                    }
                }
            } else {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    File file = this.createHtml(text);
                    if (file != null) {
                        mFileList.add(file);
                        mTempFileList.add(file);
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                    } else {
                        mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                    }

                } else {
                    mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                }
            }
        } else if (action.equals("com.samsung.android.quickconnect.FILE_SEND_MULTIPLE") ||
                action.equals("com.samsung.android.app.fileshareclient.FILE_SEND_MULTIPLE")) {
            ArrayList<Uri> stream = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (stream != null && !stream.isEmpty()) {
                FileMaker fm = new FileMaker();

                // The first URI that fails ends the whole request with GENERATE_FAIL. Files
                // already added to mFileList for earlier URIs stay there, and nothing queued is
                // ever processed.
                for (Uri uri : stream) {
                    if (fm.addUri(uri, intent.getType()) == URI_ERROR) {
                        mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                        return;
                    }
                }

                if (fm.needtoStartThread()) {
                    mResultHandler.sendEmptyMessage(GENERATING);
                    mFileMaker = new Thread(fm);
                    mFileMaker.start();
                } else {
                    mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                }
            } else {
                mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                DLog.e(TAGClass, "generateFileList", "invalid extra");
            }

        } else if (action.equals(Intent.ACTION_SEND)) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                FileMaker fm = new FileMaker();

                if (fm.addUri(stream, intent.getType()) == URI_ERROR) {
                    mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                } else {
                    if (fm.needtoStartThread()) {
                        mResultHandler.sendEmptyMessage(GENERATING);
                        mFileMaker = new Thread(fm);
                        mFileMaker.start();
                    } else {
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                    }
                }
            } else {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    File file = this.createHtml(text);
                    if (file != null) {
                        mFileList.add(file);
                        mTempFileList.add(file);
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                    } else {
                        mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                    }
                } else {
                    mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                }
            }
        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<Uri> stream = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (stream != null && !stream.isEmpty()) {
                FileMaker fm = new FileMaker();

                for (Uri uri : stream) {
                    if (fm.addUri(uri, intent.getType()) == URI_ERROR) {
                        mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                        return;
                    }
                }

                if (fm.needtoStartThread()) {
                    mResultHandler.sendEmptyMessage(GENERATING);
                    mFileMaker = new Thread(fm);
                    mFileMaker.start();
                } else {
                    mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                }
            } else {
                mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                DLog.e(TAGClass, "generateFileList", "invalid extra");
            }
        }

    }

    /**
     * Filled partly on the calling thread and partly by the worker, so the list is complete only
     * after GENERATE_SUCCESS.
     */
    public ArrayList<File> getFileArryList() {
        return mFileList;
    }

    /**
     * Interrupting only stops the worker between items. An item already being built finishes, and
     * updateSuccess then deletes it because mbDestroyed is set.
     */
    public void destroy() {
        if (mFileMaker != null && mFileMaker.isAlive()) {
            mFileMaker.interrupt();
            DLog.d(TAGClass, "destroy", "call interruped");
        }

        mbDestroyed = true;
    }

    /**
     * Requires a prior generateFileList, which creates mTempFileList. Entries stay in the list
     * after deletion, so a second call logs a failure for every file already removed.
     */
    public void deleteTempFiles() {
        DLog.d(TAGClass, "deleteTempFiles", "" + mTempFileList.size());
        if (!mTempFileList.isEmpty()) {
            for (File tmp : mTempFileList) {
                boolean bRet = tmp.delete();
                if (!bRet) {
                    DLog.e(TAGClass, "deleteTempFiles : ", "Failed to delete Tempfile");
                }
            }
        }
    }

    /**
     * The mime argument is only logged. content URIs go to getFilePathFromUri and file URIs use
     * their path as is; any other scheme, or no scheme, gives URI_ERROR.
     */
    private int uri2FileUri(Uri uri, String mime) {
        int nResult = URI_ERROR;
        DLog.d(TAGClass, "uri2FileUri", "[" + uri + "] mime : [" + mime + "]");

        if (uri == null) {
            DLog.e(TAGClass, "uri2FileUri", "uri is null");
            return nResult;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            DLog.e(TAGClass, "uri2FileUri", "scheme is null");
        } else if (scheme.equals("content")) {
            nResult = getFilePathFromUri(uri);
        } else if (scheme.equals("file")) {
            mRetFilePath = uri.getPath();
            nResult = URI_GENERATED;
        } else {
            DLog.e(TAGClass, "uri2FileUri", "path can't handle >" + uri);
        }

        return nResult;
    }

    /**
     * The order of checks matters: a vCard content type is tested first, then a memo authority.
     * Only other URIs are looked up for a MediaStore DATA path.
     */
    private int getFilePathFromUri(Uri uri) {
        int nRetResult = URI_ERROR;

        if (uri == null) {
            DLog.e(TAGClass, "getFilePathFromUri", "In is null ");
            return nRetResult;
        }

        String contentType = mContext.getContentResolver().getType(uri);
        DLog.e(TAGClass, "getFilePathFromUri", "contentType > " + contentType);
        String auth = uri.getAuthority();
        DLog.e(TAGClass, "getFilePathFromUri", "Autority > " + auth);

        if (contentType != null && contentType.equals("text/x-vcard")) {
            nRetResult = URI_NEED_TO_MAKE_VCARD;
        } else if (auth != null && auth.contains("com.samsung.android.memo")) {
            DLog.e(TAGClass, "getFilePathFromUri", "memo contents Uri");
            nRetResult = URI_NEED_TO_MAKE_MEMO;

        } else {
            // Only the DATA column is queried. A provider that throws or returns no cursor yields
            // URI_ERROR.
            String[] proj = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;

            try {
                cursor = mContext.getContentResolver().query(uri, proj, null, null, null);
            } catch (Exception e) {
                DLog.e(TAGClass, "getFilePathFromUri", "Exception", e);
            }
            if (cursor == null)
                return nRetResult;
            if (cursor.getCount() < 0) {
                DLog.e(TAGClass, "getFilePathFromUri", "wrong query > " + uri);
                cursor.close();
                return nRetResult;
            }

            try {
                // On an empty cursor, moveToFirst returns false and getString throws. The catch
                // below then leaves the result at URI_ERROR.
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                mRetFilePath = cursor.getString(column_index);

                // A null DATA value clears mRetFilePath and still counts as URI_ERROR.
                if (mRetFilePath == null) {
                    mRetFilePath = "";
                } else {
                    if (mRetFilePath.contains("://")) {
                        int findSlash = mRetFilePath.indexOf("://");
                        mRetFilePath = mRetFilePath.substring(findSlash + 3);
                    }
                    nRetResult = URI_GENERATED;
                }
            } catch (Exception e) {
                DLog.e(TAGClass, "getFilePathFromUri", "Exception", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            DLog.d(TAGClass, "getFilePathFromUri", "ret > " + nRetResult);
        }

        return nRetResult;
    }

    /**
     * Keeps only the last path segment and finds a free name in the app files dir. Example: for
     * /sdcard/a.txt, with a.txt and 0_a.txt already present, the result ends in 1_a.txt.
     */
    private String getDestCopyFilePath(String paramFilePath) {
        int nPos = paramFilePath.lastIndexOf("/");
        String strFileName = paramFilePath.substring(nPos + 1);
        String strDestFilePath = mContext.getFilesDir().getPath() + "/" + strFileName;

        File file = new File(strDestFilePath);
        int nCount = 0;

        while (file.exists()) {
            strDestFilePath = mContext.getFilesDir().getPath() + "/" + nCount + "_" + strFileName;
            file = new File(strDestFilePath);
            nCount++;
        }

        return strDestFilePath;
    }

    /**
     * Copies into the app files dir under the free name from getDestCopyFilePath. openFileOutput
     * takes only the bare name, which matches because that path lies in getFilesDir. Returns null
     * when reading or writing throws, or when no file exists afterwards.
     */
    private File copyFile(File srcFile) {
        File destFile = null;
        FileInputStream in = null;
        FileOutputStream out = null;
        final String strDestPath = getDestCopyFilePath(srcFile.toString());

        DLog.e(TAGClass, "copyFile", "dest " + strDestPath);
        destFile = new File(strDestPath);

        try {
            // Copies in 512-byte chunks until read returns -1.
            byte[] buffer = new byte[512];
            int nRead = 0;

            in = new FileInputStream(srcFile);
            out = mContext.openFileOutput(destFile.getName(),
                    Context.MODE_WORLD_READABLE);

            while (-1 != (nRead = in.read(buffer))) {
                out.write(buffer, 0, nRead);
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "copyFile", "Exception", e);
            destFile = null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                DLog.e(TAGClass, "copyFile", "IOException: in " + e);
            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                DLog.e(TAGClass, "copyFile", "Exception: out " + e);
            }
        }

        // A copy that threw has already set destFile to null. A copy that left no file on disk is
        // caught by the exists check.
        if (destFile == null || destFile.exists() == false) {
            destFile = null;
            DLog.e(TAGClass, "copyFile", "fail to copy");
        }
        return destFile;
    }

    /**
     * Builds a name in the app files dir from the provider's DISPLAY_NAME and adds millis mod 1000
     * (0 to 999), since createVcard appends to whatever file has that name. Example: John.vcf at a
     * time ending in 347 ms gives John347.vcf, and a/b with no extension gives a_b347.
     */
    private String getDestVcardPath(final Uri uri) {
        // Kept when the provider gives no row, as for a row without a name.
        String filename = "Unknown" + (System.currentTimeMillis() % 1000) + ".vcf";
        final String[] PROJECTION = {
            OpenableColumns.DISPLAY_NAME
        };

        Cursor c = mContext.getContentResolver().query(uri, PROJECTION, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            filename = c.getString(0);
            if (filename == null) {
                DLog.d(TAGClass, "getDestVcardPath", "filename is null. Set as Unknown.vcf");
                filename = "Unknown.vcf";
            } else {
                DLog.d(TAGClass, "getDestVcardPath", "filename:" + filename);
            }
            if (filename.endsWith(".vcf")) {
                DLog.d(TAGClass, "getDestVcardPath", "endsWith .vcf");
                // replace changes every .vcf in the name, not only the ending. Path and reserved
                // characters such as / : ? < > | then become underscores.
                filename = filename.replace(".vcf", (System.currentTimeMillis() % 1000) + ".vcf");
                filename = filename.replaceAll("[\\\\/:?<>|]", "_");
            } else {
                filename = filename.replaceAll("[\\\\/:?<>|]", "_");
                filename = filename + (System.currentTimeMillis() % 1000);
            }
        }

        if (c != null) {
            c.close();
        }

        String retPath = mContext.getFilesDir().getPath() + "/" + filename;
        DLog.d(TAGClass, "getDestVcardPath", retPath);

        return retPath;
    }

    /**
     * Writes every contact behind a multi-vCard URI into one file. Returns null if any part cannot
     * be opened or an exception occurs, and the exists check at the end catches a file that was
     * never created.
     */
    File createVcard(Uri uri) {
        File vCard = null;
        InputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            int nRead = 0;
            String uriNext = uri.toString();
            boolean bSearchMore = true;

            String savePath = getDestVcardPath(uri);

            vCard = new File(savePath);

            // Contacts are read in parts of at most URI_VCARD_WRITE_MAX ids;
            // every part is appended to the same file.
            while (bSearchMore) {
                String uriString = uriNext;
                int nstart = 0;
                // Finds the URI_VCARD_WRITE_MAX-th %3A, the percent-encoded colon between ids. The
                // search starts at index 1 and leaves nstart at -1 if there are fewer. With 2500
                // ids (2499 separators) the passes read 1000, 1000 and 500 ids; exactly 1000 ids
                // have 999 separators and are read in one pass.
                for (int i = 0; i < URI_VCARD_WRITE_MAX; i++) {
                    nstart = uriString.indexOf("%3A", nstart + 1);
                    if (nstart == -1) {
                        break;
                    }
                }

                // Splits just after the separator: this part keeps the first ids, and the rest get
                // URI_VCARD_HEADER in front for the next pass.
                if (nstart != -1) {
                    uriNext = URI_VCARD_HEADER + uriString.substring(nstart + 3);
                    uriString = uriString.substring(0, nstart + 3);
                    bSearchMore = true;
                } else {
                    bSearchMore = false;
                }

                // Each pass closes the previous streams before opening new ones, and the finally
                // block closes the last pair.
                if (inStream != null) {
                    inStream.close();
                }
                inStream = mContext.getContentResolver().openInputStream(Uri.parse(uriString));
                if (inStream == null) {
                    DLog.e(TAGClass, "createVcard", "fail to create [inStream is null]");
                    vCard = null;
                    break;
                }

                if (outStream != null) {
                    outStream.close();
                }
                // MODE_APPEND puts every part after the earlier ones in the same file.
                outStream = mContext.openFileOutput(vCard.getName(),
                        Context.MODE_WORLD_READABLE | Context.MODE_APPEND);

                byte[] buffer = new byte[512];

                while (-1 != (nRead = inStream.read(buffer))) {
                    if (nRead > 0)
                         outStream.write(buffer, 0, nRead);
                }
            }

        } catch (Exception e) {
            DLog.e(TAGClass, "createVcard", "Exception ", e);
            e.printStackTrace();
            vCard = null;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException enis) {
                DLog.e(TAGClass, "createVcard", "IOException", enis);
            }

            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception enos) {
                DLog.e(TAGClass, "createVcard", "Exception: OutStream" + enos);
            }
        }


        if (vCard != null && vCard.exists() == false) {
            vCard = null;
            DLog.e(TAGClass, "createVcard", "fail to create");
        }
        return vCard;
    }

    /**
     * The name is the saved_file_name string plus a yyyyMMdd_HHmmss stamp. If that file exists,
     * _0, _1 and so on are inserted before .html until a free name is found.
     */
    private File getDestHtmlFile() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault());
        Date curDate = new Date();
        String strDate = formatter.format(curDate);
        String strFileName = mContext.getString(R.string.saved_file_name) + strDate;
        String strFileNameExt = strFileName + ".html";
        File file = new File(mContext.getFilesDir(), strFileNameExt);
        int nCount = 0;

        while (file.exists()) {
            strFileNameExt = strFileName + "_" + nCount + ".html";
            file = new File(mContext.getFilesDir(), strFileNameExt);
            nCount++;
        }

        return file;
    }

    File createHtml(CharSequence charSeq) {
        File file = null;

        if (charSeq == null) {
            DLog.e(TAGClass, "createHtml", "charSeq is null");
            return file;
        }

        String text = charSeq.toString();
        StringBuffer strBody = new StringBuffer();
        ArrayList<String> linkList = getMultiLiskList(text);

        if (linkList == null) {
            DLog.e(TAGClass, "createHtml", "linkList is null");
            return file;
        }

        int nSize = linkList.size();
        DLog.e(TAGClass, "createHtml", "link > " + nSize);

        // The text between the links is escaped, so markup or quotes in it show as text. A link
        // holds no quote, backslash or '<', so it stays as it is inside the script string.
        int search_from = 0;
        for (int i = 0; i < nSize; i++) {
            int start_position = text.indexOf(linkList.get(i), search_from);
            int end_position = start_position + linkList.get(i).length();
            String link = TextUtils.htmlEncode(linkList.get(i));
            strBody.append(TextUtils.htmlEncode(text.substring(search_from, start_position)));

            if (linkList.get(i).startsWith("www")) {
                strBody.append("<a href=\"http://" + link + "\">" + link
                        + "</a> <script>window.location=\"http://" + linkList.get(i)
                        + "\"</script>");
            } else {
                strBody.append("<a href=\"" + link + "\">" + link
                        + "</a> <script>window.location=\"" + linkList.get(i)
                        + "\"</script>");
            }
            search_from = end_position;
        }
        strBody.append(TextUtils.htmlEncode(text.substring(search_from)));

        String strHtml = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/></head><body>";
        // Newlines become <br> only after escaping, so the inserted tags are not escaped
        // themselves.
        strHtml += strBody.toString().replaceAll("\n", "<br>");
        strHtml += "</body></html>";
        FileOutputStream outStream = null;

        try {
            // openFileOutput gets the bare name, which resolves into the same files dir that
            // getDestHtmlFile checked.
            file = getDestHtmlFile();
            outStream = mContext.openFileOutput(file.getName(),
                    Context.MODE_WORLD_READABLE);
            outStream.write(strHtml.getBytes("UTF-8"));
        } catch (Exception e) {
            DLog.e(TAGClass, "createHtml", "Exception", e);
            file = null;
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception enos) {
                DLog.e(TAGClass, "createHtml", "Exception:outStream" + enos);
            }
        }
        return file;
    }

    /**
     * Returns null only for null input. Otherwise it returns a list, which is empty when nothing
     * matches.
     */
    ArrayList<String> getMultiLiskList(String srcStr) {
        ArrayList<String> linkList = null;

        if (srcStr == null) {
            DLog.e(TAGClass, "getMultiLiskList", "srcStr is null");
            return linkList;
        }

        String URL_REGEX = "\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
        linkList = new ArrayList<String>();

        Pattern pattern = Pattern.compile(URL_REGEX);
        Matcher matcher = pattern.matcher(srcStr);

        String url;

        while (matcher.find()) {
            url = matcher.group();

            if (url.startsWith("(") && url.endsWith(")")) {
                url = url.substring(1, url.length() - 1);
            }

            linkList.add(url);
        }

        return linkList;
    }

    private Bundle getDestMemoPath(final Uri uri) {
        String filename = "";
        int orientation = -1;
        String image_mime_type = null;

        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(uri, null, null, null, null);
            int columnIdx;

            if (c != null && c.moveToNext()) {
                columnIdx = c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                if (columnIdx != -1) {
                    try {
                        orientation = Integer.parseInt(c.getString(columnIdx));
                    } catch (NumberFormatException nfe) {
                        DLog.e(TAGClass, "getDestVcardPath", "orientation error:", nfe);
                    }
                }
                columnIdx = c.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                if (columnIdx != -1) {
                    filename = c.getString(columnIdx);
                    DLog.d(TAGClass, "getDestVcardPath", "filename:" + filename);
                }
                columnIdx = c.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
                if (columnIdx != -1) {
                    image_mime_type = c.getString(columnIdx);
                }
            }

        } catch (Exception e) {
            DLog.e(TAGClass, "getDestMemoPath", "exception : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (image_mime_type != null && !image_mime_type.startsWith("image/")) {
            return null;
        }

        // A missing or unparsable orientation leaves -1, which becomes 0, so the image is not
        // rotated.
        if (orientation == -1) {
            orientation = 0;
        }

        // Falls back to the URI's last path segment only when DISPLAY_NAME held null.
        if (filename == null) {
            filename = uri.getLastPathSegment();
        }

        if (filename != null) {
            filename = filename.replaceAll("[\\\\/:?<>|]", "_");
        }

        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        bundle.putString("filename", filename);
        return bundle;
    }

    /**
     * Applies the matrix over the full bitmap with filtering. A null input gives null, which is
     * how a failed decode reaches createMemo's check.
     */
    private static Bitmap rotateBitmap(Bitmap bm, Matrix matrix) {
        Bitmap dst = null;
        if (bm != null)
            dst = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        return dst;
    }

    /**
     * Re-encodes the shared image as a JPEG at quality 100, rotated by the stored orientation,
     * under a free name in the app files dir: name, then 0_name, 1_name and so on. Returns null
     * when the bundle is null, the stream cannot be opened, decoding fails, an exception occurs or
     * no file results.
     */
    File createMemo(Uri uri) {
        File Memo = null;
        InputStream inStream = null;
        FileOutputStream outStream = null;

        String retPathDir = mContext.getFilesDir().getPath();
        Bundle bundle = getDestMemoPath(uri);

        if (bundle == null) {
            DLog.e(TAGClass, "createMeno", "fail to create [bundle is null]");
            Memo = null;
        } else {
            String savePath = retPathDir + File.separatorChar + bundle.getString("filename");
            Memo = new File(savePath);

            int seq = 0;
            try {
                String tmpSavePath = "";
                while (Memo.exists()) {
                    String tmpfilename = Integer.toString(seq++) + "_" + bundle.getString("filename");
                    tmpSavePath = retPathDir + File.separatorChar + tmpfilename;
                    Memo = new File(tmpSavePath);
                }
                inStream = mContext.getContentResolver().openInputStream(uri);
                if (inStream == null) {
                    DLog.e(TAGClass, "createMeno", "fail to create [inStream is null]");
                    Memo = null;
                    return Memo;
                }

                BufferedInputStream bis = new BufferedInputStream(inStream);

                // decodeStream returns null for data it cannot decode. rotateBitmap passes that
                // null on, and the check below turns it into a failure.
                Bitmap bmp = BitmapFactory.decodeStream(bis, null, null);

                Matrix matrix = new Matrix();
                matrix.postRotate(bundle.getInt("orientation"));

                outStream = new FileOutputStream(Memo);
                bmp = rotateBitmap(bmp, matrix);
                if (bmp == null) {
                    DLog.e(TAGClass, "createMemo",
                            "fail to create [bmp from rotateBitmap is null]");
                    Memo = null;
                    // Returning from inside the try still runs the finally block, which closes
                    // both streams.
                    return Memo;
                }

                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();

                if (bmp != null)
                    bmp.recycle();

            } catch (Exception e) {
                DLog.e(TAGClass, "createMemo", "Exception ", e);
                e.printStackTrace();
                Memo = null;
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (IOException enis) {
                    DLog.e(TAGClass, "createMemo", "IOException", enis);
                }

                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (Exception enos) {
                    DLog.e(TAGClass, "createMemo", "Exception: OutStream" + enos);
                }
            }

            if (Memo != null && Memo.exists() == false) {
                Memo = null;
                DLog.e(TAGClass, "createMemo", "fail to create");
            }
        }
        return Memo;
    }

    /**
     * Negative sizes give "Wrong size" and zero gives "Zero". Other sizes use the platform
     * formatter with filesizeContext, so a FileManager must have been constructed first.
     */
    public static String getConvertSize(long size) {
        String strRet = "";
        if (size < 0) {
            strRet = "Wrong size";
        } else if (size == 0) {
            strRet = "Zero";
        } else {
            strRet = Formatter.formatFileSize(filesizeContext, size);
        }

        DLog.d(TAGClass, "getConvertSize", "" + strRet);
        return strRet;
    }

    /**
     * Collects work per URI on the calling thread, then runs on a worker thread. The worker builds
     * vCards, then copies, then memo images, and reports through mResultHandler.
     */
    private class FileMaker implements Runnable {
        private ArrayList<Uri> mVCardUriList = null;
        private ArrayList<File> mCopyFileList = null;
        private ArrayList<Uri> mMemoUriList = null;
        private int mCompleteCount = 0;

        public FileMaker() {
        }

        /**
         * Must run right after uri2FileUri, so mRetFilePath still holds this URI's path. Readable,
         * non-empty files go straight into mFileList and an existing but unreadable file is queued
         * for copying. Missing or empty files give URI_ERROR.
         */
        public int addUri(Uri uri, String mime) {
            int nResult = uri2FileUri(uri, mime);

            if (FileManager.URI_GENERATED == nResult) {
                DLog.i(TAGClass, "", "path : " + mRetFilePath);

                File file = new File(mRetFilePath);

                if (file.exists() == false) {
                    DLog.e(TAGClass, "FileMaker.addUri", "file does not exist[" + file.getName() + "]");
                    nResult = URI_ERROR;
                } else if (file.canRead() == false) {
                    addCopyFileList(file);
                    nResult = URI_NEED_TO_COPY_FILE;
                    DLog.e(TAGClass, "FileMaker.addUri", "no permission");
                } else if (file.length() == 0) {
                    DLog.e(TAGClass, "FileMaker.addUri", "file size is 0");
                    nResult = URI_ERROR;
                } else {
                    DLog.i(TAGClass, "FileMaker.addUri", "file size is" + file.length());
                    mFileList.add(file);
                }
            } else if (URI_NEED_TO_MAKE_VCARD == nResult) {
                addVCardUriList(uri);
            } else if (nResult == URI_NEED_TO_MAKE_MEMO) {
                addMemoUriList(uri);
            }

            return nResult;
        }

        /**
         * True when any of the three queues holds work. The order of the checks only changes which
         * reason is logged.
         */
        public boolean needtoStartThread() {
            boolean needToStart = false;

            if (mVCardUriList != null && !mVCardUriList.isEmpty()) {
                needToStart = true;
                DLog.d(TAGClass, "FileMaker.needtoStartThread", "need to create");
            } else if (mCopyFileList != null && !mCopyFileList.isEmpty()) {
                needToStart = true;
                DLog.d(TAGClass, "FileMaker.needtoStartThread", "need to copy");
            } else if (mMemoUriList != null && !mMemoUriList.isEmpty()) {
                needToStart = true;
                DLog.d(TAGClass, "FileMaker.needtoStartThread", "need to create memo");
            }
            return needToStart;
        }

        @Override
        public void run() {
            try {
                if (mVCardUriList != null) {
                    for (Uri uri : mVCardUriList) {
                        if (Thread.currentThread().isInterrupted()) {
                            DLog.e(TAGClass, "FileMaker.run", "fail to make > interrupted");
                            return;
                        }
                        File vCardFile = createVcard(uri);
                        if (vCardFile == null) {
                            mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                            DLog.e(TAGClass, "FileMaker.run", "fail to make > " + uri);
                            return;
                        }

                        updateSuccess(vCardFile);
                    }

                    if (isCompleted() && !mbDestroyed) {
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                        return;
                    }
                }

                if (mCopyFileList != null) {
                    for (File file : mCopyFileList) {
                        if (Thread.currentThread().isInterrupted()) {
                            DLog.e(TAGClass, "FileMaker.run", "fail to copy > interrupted");
                            return;
                        }
                        File destFile = copyFile(file);
                        if (destFile == null) {
                            mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                            DLog.e(TAGClass, "FileMaker.run", "fail to copy > " + file.toString());
                            return;
                        }

                        updateSuccess(destFile);
                    }
                    if (isCompleted() && !mbDestroyed) {
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                        return;
                    }
                }

                if (mMemoUriList != null) {
                    for (Uri uri : mMemoUriList) {
                        if (Thread.currentThread().isInterrupted()) {
                            DLog.e(TAGClass, "FileMaker.run", "fail to make > interrupted");
                            return;
                        }
                        File file = createMemo(uri);
                        if (file == null) {
                            mResultHandler.sendEmptyMessage(GENERATE_FAIL);
                            DLog.e(TAGClass, "FileMaker.run", "fail to make > " + uri);
                            return;
                        }

                        updateSuccess(file);
                    }
                    if (isCompleted() && !mbDestroyed)
                        mResultHandler.sendEmptyMessage(GENERATE_SUCCESS);
                }
            } catch (Exception e) {
                DLog.e(TAGClass, "FileMaker.run", "Exception", e);
            }
        }

        private void addCopyFileList(File file) {
            if (mCopyFileList == null) {
                mCopyFileList = new ArrayList<File>();
            }
            mCopyFileList.add(file);
        }

        private void addVCardUriList(Uri uri) {
            if (mVCardUriList == null) {
                mVCardUriList = new ArrayList<Uri>();
            }
            mVCardUriList.add(uri);
        }

        private void addMemoUriList(Uri uri) {
            if (mMemoUriList == null) {
                mMemoUriList = new ArrayList<Uri>();
            }
            mMemoUriList.add(uri);
        }

        /**
         * Counts the item even after destroy, so the count still matches getTotalCount. The file
         * is then deleted instead of being listed.
         */
        private void updateSuccess(File file) {
            mCompleteCount++;
            if (file != null) {
                if (!mbDestroyed) {
                    DLog.d(TAGClass, "FileMaker.updateSuccess", file.toString());
                    mFileList.add(file);
                    mTempFileList.add(file);
                } else {
                    if (!file.delete())
                        DLog.e(TAGClass, "FileMaker.updateSuccess", "delete fail ");
                    DLog.e(TAGClass, "FileMaker.updateSuccess", "updateSuccess > deleted");
                }
            }
        }

        /**
         * Sums the sizes of the three queues; a queue that was never created counts as zero.
         */
        private int getTotalCount() {
            int jobCount = 0;
            if (mVCardUriList != null)
                jobCount += mVCardUriList.size();
            if (mCopyFileList != null)
                jobCount += mCopyFileList.size();
            if (mMemoUriList != null)
                jobCount += mMemoUriList.size();

            return jobCount;
        }

        /**
         * Compares the running count with the full job total, so only the phase that finishes the
         * last item reports success.
         */
        private boolean isCompleted() {
            boolean completed = false;
            if (mCompleteCount == getTotalCount()) {
                completed = true;
                DLog.e(TAGClass, "FileMaker.isCompleted", "true");
            }

            return completed;
        }
    }
}
