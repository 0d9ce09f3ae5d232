/*
 * Maps upper-cased file extensions to a numeric type code, a MIME type, a display description and
 * a drawable icon, all loaded once by the static initializer through addFileType. Every public
 * query first takes the text after a path's last dot via getExtension and looks it up in
 * sFileTypeMap. It then returns one field of the entry, or tests the type code against the video
 * or image number range. For container extensions that may hold only audio, getIcon with a
 * ContentResolver and isVideoFileType also check the MediaStore audio table, so such a file can be
 * treated as music instead of video. The maps are static and filled during class loading, and
 * nothing in the class removes entries.
 */
package com.samsung.android.app.FileShareClient;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemProperties;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Locale;

/*
 * FileType Manager
 * Manage File type and mime type
 */
public class FileTypeManager {
    
    /**
     * Log tag passed to every DLog call in this class.
     */
    private static final String TAGClass = "FileTypeManager";
    
    // Audio file types
    private static final int FILE_TYPE_MP3   = 1;
    /**
     * Type codes sit in numeric bands: audio 1 to 21, MIDI 22 to 24, video 31 to 51, image 61 to
     * 66, and higher bands for playlists, documents and the rest. Only the video and image bands
     * are tested as ranges, so those numbers are the ones that change behaviour.
     */
    private static final int FILE_TYPE_M4A   = 2;
    private static final int FILE_TYPE_WAV   = 3;
    private static final int FILE_TYPE_AMR   = 4;
    private static final int FILE_TYPE_AWB   = 5;
    private static final int FILE_TYPE_WMA   = 6;
    private static final int FILE_TYPE_OGG   = 7;
    private static final int FILE_TYPE_AAC   = 8;
    private static final int FILE_TYPE_3GA   = 9;
    private static final int FILE_TYPE_FLAC  = 10;
    private static final int FILE_TYPE_M4B   = 11;
    private static final int FILE_TYPE_PYA   = 12;
    private static final int FILE_TYPE_ISMA = 13;
    private static final int FILE_TYPE_3GP_AUDIO   = 17;
    private static final int FILE_TYPE_3G2_AUDIO   = 18;
    private static final int FILE_TYPE_ASF_AUDIO   = 19;
    private static final int FILE_TYPE_3GPP_AUDIO   = 20;
    private static final int FILE_TYPE_QCP = 21;
    /**
     * Declared last but valued 16, so it still falls in the audio band; only the value counts in
     * range checks.
     */
    private static final int FILE_TYPE_MP4_AUDIO = 16;

    // MIDI file types
    private static final int FILE_TYPE_MID   = 22;
    private static final int FILE_TYPE_SMF   = 23;
    private static final int FILE_TYPE_IMY   = 24;

    // Video file types
    private static final int FILE_TYPE_MP4 = 31;
    /**
     * Every video code must stay between FILE_TYPE_MP4 (31) and FILE_TYPE_ISMV (51) inclusive,
     * because video is recognised by that range rather than by listing codes.
     */
    private static final int FILE_TYPE_M4V = 32;
    private static final int FILE_TYPE_3GPP = 33;
    private static final int FILE_TYPE_3GPP2 = 34;
    private static final int FILE_TYPE_WMV = 35;
    private static final int FILE_TYPE_MPG = 36;
    private static final int FILE_TYPE_ASF = 37;
    private static final int FILE_TYPE_AVI = 38;
    private static final int FILE_TYPE_DIVX = 39;
    private static final int FILE_TYPE_FLV = 40;
    private static final int FILE_TYPE_MKV = 41;
    private static final int FILE_TYPE_MOV = 42;
    private static final int FILE_TYPE_PYV = 43;
    private static final int FILE_TYPE_SKM = 44;
    private static final int FILE_TYPE_K3G = 45;
    private static final int FILE_TYPE_AK3G = 46;
    private static final int FILE_TYPE_WEBM = 47;
    private static final int FILE_TYPE_RM = 48;
    private static final int FILE_TYPE_RMVB = 49;
    private static final int FILE_TYPE_SDP = 50;
    private static final int FILE_TYPE_ISMV = 51;
    /**
     * A new video type numbered outside 31..51 would be reported as non-video unless
     * LAST_VIDEO_FILE_TYPE is moved with it.
     */
    private static final int FIRST_VIDEO_FILE_TYPE = FILE_TYPE_MP4;
    private static final int LAST_VIDEO_FILE_TYPE = FILE_TYPE_ISMV;

    // Image file types
    private static final int FILE_TYPE_JPEG   = 61;
    private static final int FILE_TYPE_GIF    = 62;
    private static final int FILE_TYPE_PNG    = 63;
    private static final int FILE_TYPE_BMP    = 64;
    private static final int FILE_TYPE_WBMP   = 65;
    private static final int FILE_TYPE_WEBP   = 66;
    /**
     * The image range is 61..66. FILE_TYPE_SVG (91) lies outside it, so an .svg path is not an
     * image here even though its MIME type starts with image/.
     */
    private static final int FIRST_IMAGE_FILE_TYPE = FILE_TYPE_JPEG;
    private static final int LAST_IMAGE_FILE_TYPE  = FILE_TYPE_WEBP;

    // Playlist file types
    private static final int FILE_TYPE_M3U       = 71;
    private static final int FILE_TYPE_PLS       = 72;
    private static final int FILE_TYPE_WPL       = 73;

    // Document File Types
    private static final int FILE_TYPE_ASC   = 78;
    private static final int FILE_TYPE_PPS   = 79;
    private static final int FILE_TYPE_CSV   = 80;
    private static final int FILE_TYPE_PDF   = 81;
    private static final int FILE_TYPE_DOC   = 82;
    private static final int FILE_TYPE_XLS   = 83;
    private static final int FILE_TYPE_PPT   = 84;
    private static final int FILE_TYPE_TXT   = 85;
    private static final int FILE_TYPE_GUL   = 86;
    private static final int FILE_TYPE_DCF   = 87;
    private static final int FILE_TYPE_ODF   = 88;
    private static final int FILE_TYPE_EBOOK = 89;
    private static final int FILE_TYPE_SWF   = 90;
    private static final int FILE_TYPE_SVG   = 91;

    // Install types
    private static final int FILE_TYPE_JAD    = 110;
    private static final int FILE_TYPE_JAR    = 111;

    // Schedule types
    private static final int FILE_TYPE_VCS    = 120;
    private static final int FILE_TYPE_VCF    = 121;
    private static final int FILE_TYPE_VNT    = 122;
    private static final int FILE_TYPE_VTS    = 123;

    // Html types
    private static final int FILE_TYPE_HTML   = 126;
    /**
     * XHTML is 128 and XML is 127; declaration order does not follow the numbers, and nothing here
     * relies on it.
     */
    private static final int FILE_TYPE_XHTML  = 128;
    private static final int FILE_TYPE_XML   = 127;

    // Apk types
    private static final int FILE_TYPE_APK    = 100;
    // Widget
    private static final int FILE_TYPE_WGT    = 101;

    private static final int FILE_TYPE_HWP   = 141;
    // Email
    private static final int FILE_TYPE_EML = 142;
    private static final int FILE_TYPE_ZIP = 143;
    private static final int FILE_TYPE_SNB = 144;
    private static final int FILE_TYPE_SASF = 145;
    private static final int FILE_TYPE_SSF = 146;
    private static final int FILE_TYPE_TRC = 147;
    private static final int FILE_TYPE_SPD = 148;
    private static final int FILE_TYPE_SCC = 149;
    // Memo
    private static final int FILE_TYPE_MEMO = 150;
    private static final int FILE_TYPE_MMF = 151;

    /**
     * Per-extension record built once in addFileType. getFileType returns that same instance to
     * every caller, and its fields are package-visible and not final, so writing to them changes
     * later lookups everywhere.
     */
    static class MediaFileType {
        int fileType;
        String mimeType;
        String description;
        int icon;
        
        MediaFileType(int fileType, String mimeType, String description, int icon) {
            this.fileType = fileType;
            this.mimeType = mimeType;
            this.description = description;
            this.icon = icon;
        }
    }
    
    /**
     * Main lookup table keyed by upper-case extension. A second registration of the same key
     * replaces the first. These maps are declared above the static block because Java runs static
     * initializers in textual order; moved below it, the addFileType calls would find null maps.
     */
    private static HashMap<String, MediaFileType> sFileTypeMap
        = new HashMap<String, MediaFileType>();
    /**
     * Keyed by MIME type, so when several extensions share one MIME type the last registration
     * wins. For example, "audio/mp4" is put by M4A (2), MP4_A (16) and then M4B (11), ending at
     * 11, and "text/plain" ends at TXT's 85 rather than ASC's 78.
     */
    private static HashMap<String, Integer> sMimeTypeMap
        = new HashMap<String, Integer>();
    /**
     * Extension to MIME type, holding the same value as the mimeType field of the matching
     * sFileTypeMap entry.
     */
    private static HashMap<String, String> sMimeType
        = new HashMap<String, String>();
    
    // Icon used when the extension is not known
    static final private int FILE_ICON_DEFAULT = R.drawable.fileshare_etc_thumb;

    static {
        // EML is registered first; addFileType may swap its icon depending on a system property.
        addFileType("EML",  FILE_TYPE_EML, "message/rfc822", "EML", R.drawable.fileshare_eml_thumb);  
        
        /* -------------- Music File Type start -------------- */
        addFileType("MP3",  FILE_TYPE_MP3, "audio/mpeg", "Mpeg",  R.drawable.fileshare_music_thumb);
        // M4A gets the AMR thumbnail rather than the music one used by the neighbouring audio
        // entries; getIcon returns it unchanged.
        addFileType("M4A",  FILE_TYPE_M4A, "audio/mp4", "M4A",  R.drawable.fileshare_amr_thumb);
        addFileType("WAV",  FILE_TYPE_WAV, "audio/x-wav", "WAVE",  R.drawable.fileshare_music_thumb);
        addFileType("AMR",  FILE_TYPE_AMR, "audio/amr", "AMR",  R.drawable.fileshare_music_thumb);
        addFileType("AWB",  FILE_TYPE_AWB, "audio/amr-wb", "AWB",  R.drawable.fileshare_music_thumb);
        addFileType("WMA",  FILE_TYPE_WMA, "audio/x-ms-wma", "WMA",  R.drawable.fileshare_music_thumb);
        addFileType("OGG",  FILE_TYPE_OGG, "audio/ogg", "OGG",  R.drawable.fileshare_music_thumb);
        // OGA shares OGG's code, and MPGA below shares MP3's. Checks on the type code cannot tell
        // them apart; only the map key and description differ.
        addFileType("OGA",  FILE_TYPE_OGG, "audio/ogg", "OGA",  R.drawable.fileshare_music_thumb);
        addFileType("AAC",  FILE_TYPE_AAC, "audio/aac", "AAC",  R.drawable.fileshare_music_thumb);
        addFileType("3GA",  FILE_TYPE_3GA, "audio/3gpp", "3GA",  R.drawable.fileshare_music_thumb);
        addFileType("FLAC", FILE_TYPE_FLAC, "audio/flac", "FLAC",  R.drawable.fileshare_music_thumb);
        addFileType("MPGA", FILE_TYPE_MP3, "audio/mpeg", "MPGA",  R.drawable.fileshare_music_thumb);
        // Keys with an _A suffix match only when the text after a path's last dot is literally
        // that, such as "x.mp4_a". An ordinary "song.mp4" resolves to the MP4 video entry at code
        // 31.
        addFileType("MP4_A",  FILE_TYPE_MP4_AUDIO, "audio/mp4", "MP4 Audio",  R.drawable.fileshare_music_thumb);
        addFileType("3GP_A",  FILE_TYPE_3GP_AUDIO, "audio/3gpp", "3GP Audio",  R.drawable.fileshare_music_thumb);
        addFileType("3G2_A",  FILE_TYPE_3G2_AUDIO, "audio/3gpp2", "3G2 Audio",  R.drawable.fileshare_music_thumb);
        addFileType("ASF_A",  FILE_TYPE_ASF_AUDIO, "audio/x-ms-asf", "ASF Audio",  R.drawable.fileshare_music_thumb);
        addFileType("3GPP_A",  FILE_TYPE_3GPP_AUDIO, "audio/3gpp", "3GPP",  R.drawable.fileshare_music_thumb);
        
        // midi and else
        addFileType("MID",  FILE_TYPE_MID, "audio/midi", "MIDI",  R.drawable.fileshare_music_thumb);
        addFileType("XMF",  FILE_TYPE_MID, "audio/midi", "XMF",  R.drawable.fileshare_music_thumb);
        addFileType("MXMF", FILE_TYPE_MID, "audio/midi", "MXMF",  R.drawable.fileshare_music_thumb);
        addFileType("RTTTL", FILE_TYPE_MID, "audio/midi", "RTTTL",  R.drawable.fileshare_music_thumb);
        addFileType("SMF",  FILE_TYPE_SMF, "audio/sp-midi", "SMF",  R.drawable.fileshare_music_thumb);
        addFileType("IMY",  FILE_TYPE_IMY, "audio/imelody", "IMY",  R.drawable.fileshare_music_thumb);
        
        // MIDI, RTX and OTA reuse FILE_TYPE_MID as extra keys for one type code.
        addFileType("MIDI",  FILE_TYPE_MID, "audio/midi", "MIDI",  R.drawable.fileshare_music_thumb);
        addFileType("RTX",  FILE_TYPE_MID, "audio/midi", "MIDI",  R.drawable.fileshare_music_thumb);
        addFileType("OTA",  FILE_TYPE_MID, "audio/midi", "MIDI",  R.drawable.fileshare_music_thumb);
        
        addFileType("PYA",  FILE_TYPE_PYA, "audio/vnd.ms-playready.media.pya", "PYA",  R.drawable.fileshare_music_thumb);
        addFileType("M4B",  FILE_TYPE_M4B, "audio/mp4", "M4B",  R.drawable.fileshare_music_thumb);
        addFileType("ISMA",  FILE_TYPE_ISMA, "audio/isma", "ISMA",  R.drawable.fileshare_music_thumb);
        
        addFileType("QCP",  FILE_TYPE_QCP, "audio/qcelp", "QCP",  R.drawable.fileshare_music_thumb);
        // The playlist codes M3U (71) and PLS (72) get the music thumbnail, but their codes fall
        // outside both the video and image ranges.
        addFileType("M3U",  FILE_TYPE_M3U, "audio/x-mpegurl", "M3U",  R.drawable.fileshare_music_thumb);
        addFileType("PLS",  FILE_TYPE_PLS, "audio/x-scpls", "PLS",  R.drawable.fileshare_music_thumb);
        // MMF has an application/ MIME type yet the music icon, because icons come only from the
        // argument given here.
        addFileType("MMF", FILE_TYPE_MMF, "application/vnd.smaf", "MMF", R.drawable.fileshare_music_thumb);
        /* -------------- Music File Type end -------------- */
        
        /* -------------- Video File Type start -------------- */
        addFileType("MPEG", FILE_TYPE_MPG, "video/mpeg", "MPEG",  R.drawable.fileshare_video_thumb);
        // MPEG and MPG both map to FILE_TYPE_MPG (36), inside the video range.
        addFileType("MPG",  FILE_TYPE_MPG, "video/mpeg", "MPEG",  R.drawable.fileshare_video_thumb);
        addFileType("MP4",  FILE_TYPE_MP4, "video/mp4", "MP4",  R.drawable.fileshare_video_thumb);
        addFileType("M4V",  FILE_TYPE_M4V, "video/mp4", "M4V",  R.drawable.fileshare_video_thumb);
        addFileType("3GP",  FILE_TYPE_3GPP, "video/3gpp", "3GP",  R.drawable.fileshare_video_thumb);
        addFileType("3GPP",  FILE_TYPE_3GPP, "video/3gpp", "3GPP",  R.drawable.fileshare_video_thumb);
        addFileType("3G2",  FILE_TYPE_3GPP2, "video/3gpp2", "3G2",  R.drawable.fileshare_video_thumb);
        addFileType("3GPP2",  FILE_TYPE_3GPP2, "video/3gpp2", "3GPP2",  R.drawable.fileshare_video_thumb);
        addFileType("WMV",  FILE_TYPE_WMV, "video/x-ms-wmv", "WMV",  R.drawable.fileshare_video_thumb);
        addFileType("ASF",  FILE_TYPE_ASF, "video/x-ms-asf", "ASF",  R.drawable.fileshare_video_thumb);
        addFileType("AVI",  FILE_TYPE_AVI, "video/avi", "AVI",  R.drawable.fileshare_video_thumb);
        addFileType("DIVX", FILE_TYPE_DIVX, "video/divx", "DIVX",  R.drawable.fileshare_video_thumb);
        addFileType("FLV",  FILE_TYPE_FLV, "video/flv", "FLV",  R.drawable.fileshare_video_thumb);
        addFileType("MKV",  FILE_TYPE_MKV, "video/mkv", "MKV",  R.drawable.fileshare_video_thumb);
        // SDP has an application/ MIME type but code 50, so isVideoFileType still returns true for
        // it.
        addFileType("SDP",  FILE_TYPE_SDP, "application/sdp", "SDP",  R.drawable.fileshare_video_thumb);
        // RM and RMVB register "video/mp4", so the "video/mp4" entry of sMimeTypeMap ends at
        // RMVB's 49, not MP4's 31.
        addFileType("RM",  FILE_TYPE_RM, "video/mp4", "RM",  R.drawable.fileshare_video_thumb);
        addFileType("RMVB",  FILE_TYPE_RMVB, "video/mp4", "RMVB",  R.drawable.fileshare_video_thumb);
        addFileType("MOV",  FILE_TYPE_MOV, "video/quicktime", "MOV",  R.drawable.fileshare_video_thumb);
        addFileType("PYV",  FILE_TYPE_PYV, "video/vnd.ms-playready.media.pyv", "PYV",  R.drawable.fileshare_video_thumb);
        addFileType("ISMV",  FILE_TYPE_ISMV,"video/ismv", "ISMV",  R.drawable.fileshare_video_thumb);
        addFileType("SKM",  FILE_TYPE_SKM, "video/skm", "SKM",  R.drawable.fileshare_video_thumb);
        addFileType("K3G",  FILE_TYPE_K3G, "video/k3g", "K3G",  R.drawable.fileshare_video_thumb);
        addFileType("AK3G",  FILE_TYPE_AK3G, "video/ak3g", "AK3G",  R.drawable.fileshare_video_thumb);
        addFileType("WEBM",  FILE_TYPE_WEBM, "video/webm", "WEBM",  R.drawable.fileshare_video_thumb);
        /* -------------- Video File Type end -------------- */
        
        /* -------------- Image File Type start -------------- */
        addFileType("JPG", FILE_TYPE_JPEG, "image/jpeg", "JPEG",  R.drawable.fileshare_image_thumb);
        addFileType("JPEG", FILE_TYPE_JPEG, "image/jpeg", "JPEG",  R.drawable.fileshare_image_thumb);
        // MY5 shares FILE_TYPE_JPEG, so it counts as an image although its MIME type differs from
        // the JPG entry.
        addFileType("MY5", FILE_TYPE_JPEG, "image/vnd.tmo.my5", "JPEG",  R.drawable.fileshare_image_thumb);
        addFileType("GIF", FILE_TYPE_GIF, "image/gif", "GIF",  R.drawable.fileshare_image_thumb);
        addFileType("PNG", FILE_TYPE_PNG, "image/png", "PNG",  R.drawable.fileshare_image_thumb);
        addFileType("BMP", FILE_TYPE_BMP, "image/x-ms-bmp", "Microsoft BMP",  R.drawable.fileshare_image_thumb);
        addFileType("WBMP", FILE_TYPE_WBMP, "image/vnd.wap.wbmp", "Wireless BMP",  R.drawable.fileshare_image_thumb);
        addFileType("WEBP", FILE_TYPE_WEBP, "image/webp", "WEBP",  R.drawable.fileshare_image_thumb);
        /* -------------- Image File Type end -------------- */
        
        addFileType("WPL", FILE_TYPE_WPL, "application/vnd.ms-wpl", "WPL",  R.drawable.fileshare_etc_thumb);

        // Document entries from here use codes 78 to 91, so none of them is video or image for the
        // range checks.
        addFileType("PDF", FILE_TYPE_PDF, "application/pdf", "Acrobat PDF",  R.drawable.fileshare_doc_thumb);
        // RTF, DOT and DOCX reuse FILE_TYPE_DOC, so getFileTypeInt returns 82 for each;
        // getMimeType is what separates DOCX from the others.
        addFileType("RTF", FILE_TYPE_DOC, "application/msword", "Microsoft Office WORD",  R.drawable.fileshare_doc_thumb);
        addFileType("DOC", FILE_TYPE_DOC, "application/msword", "Microsoft Office WORD",  R.drawable.fileshare_doc_thumb);
        addFileType("DOCX", FILE_TYPE_DOC, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "Microsoft Office WORD",  R.drawable.fileshare_doc_thumb);
        addFileType("DOT", FILE_TYPE_DOC, "application/msword", "Microsoft Office WORD",  R.drawable.fileshare_doc_thumb);
        addFileType("DOTX", FILE_TYPE_DOC, "application/vnd.openxmlformats-officedocument.wordprocessingml.template", "Microsoft Office WORD",  R.drawable.fileshare_doc_thumb);
        addFileType("CSV", FILE_TYPE_CSV, "text/comma-separated-values", "Microsoft Office Excel",  R.drawable.fileshare_doc_thumb);
        addFileType("XLS", FILE_TYPE_XLS, "application/vnd.ms-excel", "Microsoft Office Excel",  R.drawable.fileshare_doc_thumb);
        addFileType("XLSX", FILE_TYPE_XLS, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Microsoft Office Excel",  R.drawable.fileshare_doc_thumb);
        addFileType("XLT", FILE_TYPE_XLS, "application/vnd.ms-excel", "Microsoft Office Excel",  R.drawable.fileshare_doc_thumb);
        addFileType("XLTX", FILE_TYPE_XLS, "application/vnd.openxmlformats-officedocument.spreadsheetml.template", "Microsoft Office Excel",  R.drawable.fileshare_doc_thumb);
        addFileType("PPS", FILE_TYPE_PPS, "application/vnd.ms-powerpoint", "Microsoft Office PowerPoint",  R.drawable.fileshare_doc_thumb);
        addFileType("PPT", FILE_TYPE_PPT, "application/vnd.ms-powerpoint", "Microsoft Office PowerPoint",  R.drawable.fileshare_doc_thumb);
        addFileType("PPTX", FILE_TYPE_PPT, "application/vnd.openxmlformats-officedocument.presentationml.presentation", "Microsoft Office PowerPoint",  R.drawable.fileshare_doc_thumb);
        addFileType("POT", FILE_TYPE_PPT, "application/vnd.ms-powerpoint", "Microsoft Office PowerPoint",  R.drawable.fileshare_doc_thumb);
        addFileType("POTX", FILE_TYPE_PPT, "application/vnd.openxmlformats-officedocument.presentationml.template", "Microsoft Office PowerPoint",  R.drawable.fileshare_doc_thumb);
        addFileType("ASC", FILE_TYPE_ASC, "text/plain", "Text Document",  R.drawable.fileshare_doc_thumb);
        addFileType("TXT", FILE_TYPE_TXT, "text/plain", "Text Document",  R.drawable.fileshare_doc_thumb);
        addFileType("GUL", FILE_TYPE_GUL, "application/jungumword", "Jungum Word",  R.drawable.fileshare_doc_thumb);
        addFileType("EPUB", FILE_TYPE_EBOOK, "application/epub+zip", "eBookReader",  R.drawable.fileshare_doc_thumb);
        addFileType("ACSM", FILE_TYPE_EBOOK, "application/vnd.adobe.adept+xml", "eBookReader",  R.drawable.fileshare_doc_thumb);
        addFileType("SWF", FILE_TYPE_SWF, "application/x-shockwave-flash", "SWF",  R.drawable.fileshare_doc_thumb);
        addFileType("SVG", FILE_TYPE_SVG, "image/svg+xml", "SVG",  R.drawable.fileshare_doc_thumb);

        // DRM content
        addFileType("DCF", FILE_TYPE_DCF, "application/vnd.oma.drm.content", "DRM Content",  R.drawable.fileshare_etc_thumb);
        // DCF and ODF share code, MIME type and description, so either key gives identical
        // results.
        addFileType("ODF", FILE_TYPE_ODF, "application/vnd.oma.drm.content", "DRM Content",  R.drawable.fileshare_etc_thumb);

        // Apk installfile
        addFileType("APK", FILE_TYPE_APK, "application/apk", "Android package install file",  R.drawable.fileshare_etc_thumb);

        addFileType("JAD", FILE_TYPE_JAD, "text/vnd.sun.j2me.app-descriptor", "JAD",  R.drawable.fileshare_etc_thumb);
        addFileType("JAR", FILE_TYPE_JAR, "application/java-archive", "JAR",  R.drawable.fileshare_etc_thumb);
        
        // ICS reuses FILE_TYPE_VCS and its MIME type, so .ics and .vcs lookups differ only in
        // description.
        addFileType("VCS", FILE_TYPE_VCS, "text/x-vCalendar", "VCS",  R.drawable.fileshare_vcalender_thumb);
        addFileType("ICS", FILE_TYPE_VCS, "text/x-vCalendar", "ICS",  R.drawable.fileshare_vcalender_thumb);
        addFileType("VTS", FILE_TYPE_VTS, "text/x-vtodo", "VTS",  R.drawable.fileshare_vcalender_thumb);
        addFileType("VCF", FILE_TYPE_VCF, "text/x-vcard", "VCF",  R.drawable.fileshare_vcard_thumb);
        addFileType("VNT", FILE_TYPE_VNT, "text/x-vnote", "VNT",  R.drawable.fileshare_doc_thumb);

        addFileType("HTML", FILE_TYPE_HTML, "text/html", "HTML",  R.drawable.fileshare_doc_thumb);
        addFileType("HTM", FILE_TYPE_HTML, "text/html", "HTML",  R.drawable.fileshare_doc_thumb);
        addFileType("XHTML", FILE_TYPE_XHTML, "text/html", "XHTML",  R.drawable.fileshare_doc_thumb);
        addFileType("XML", FILE_TYPE_XML, "application/xhtml+xml", "XML",  R.drawable.fileshare_doc_thumb);

        addFileType("WGT", FILE_TYPE_WGT, "application/vnd.samsung.widget", "WGT",  R.drawable.fileshare_doc_thumb);

        addFileType("HWP", FILE_TYPE_HWP, "application/x-hwp", "HWP",  R.drawable.fileshare_doc_thumb);
        addFileType("ZIP", FILE_TYPE_ZIP, "application/zip", "ZIP",  R.drawable.fileshare_etc_thumb);
        
        addFileType("SNB", FILE_TYPE_SNB, "application/snb", "SNB",  R.drawable.fileshare_etc_thumb);
        addFileType("SASF", FILE_TYPE_SASF, "application/x-sasf", "SASF",  R.drawable.fileshare_etc_thumb);
        addFileType("SSF", FILE_TYPE_SSF, "application/ssf", "SSF",  R.drawable.fileshare_etc_thumb);
        addFileType("TRC", FILE_TYPE_TRC, "application/x-toruca", "TRC",  R.drawable.fileshare_etc_thumb);
        addFileType("TRCS", FILE_TYPE_TRC, "application/x-storuca", "TRC",  R.drawable.fileshare_etc_thumb);
        addFileType("SPD", FILE_TYPE_SPD, "application/spd", "SPD",  R.drawable.fileshare_etc_thumb);
        addFileType("SCC", FILE_TYPE_SCC, "application/vnd.samsung.scc.storyalbum", "SCC",  R.drawable.fileshare_etc_thumb);
        addFileType("MEMO", FILE_TYPE_MEMO, "application/vnd.samsung.android.memo", "MEMO",  R.drawable.fileshare_doc_thumb);
    }

    /* package */ static void addFileType(String extension, int fileType, String mimeType
            , String description, int fileIconResID) {
        // Local copy so the EML case can replace the icon while other keys keep the one passed in.
        int mFileIconResID = fileIconResID;
        
        // The sales-code property is read only when the key is exactly "EML", each time it is
        // registered. The static block does this once per class load, so a later change to the
        // property does not reach the stored icon.
        if("EML".equals(extension)){
        	// Any property value other than the exact literal compared below keeps the icon that
        	// was passed in.
        	String salesCode = SystemProperties.get("ro.csc.sales_code");
             if("ATT".equals(salesCode)) {
                 DLog.d(TAGClass, "addFileType", "ATT && EML - change icon");
                 mFileIconResID = R.drawable.fileshare_eml_thumb_att;
             }
        }
        
        // The key must already be upper-case: getExtension upper-cases before lookup, so a
        // lower-case key would never match. An existing entry for the same key is replaced.
        sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType
                , description, mFileIconResID));
        // Last write wins for a MIME type shared by several extensions.
        sMimeTypeMap.put(mimeType, Integer.valueOf(fileType));
        sMimeType.put(extension, mimeType);
    }

    /**
     * Classifies by the video code range, with one exception: a .3gp path that the MediaStore
     * audio table lists is reported as not video. For example, "clip.3gp" absent from that table
     * gives code 33 and true, while a listed "voice.3gp" gives false.
     */
    static public boolean isVideoFileType(String path, Context context) {
        final String extension = getExtension(path);
        // Because of the && short-circuit, context is dereferenced only for 3GP extensions, so
        // other paths never touch it. This goes through Utils.isAudioInMediaStore, not this
        // class's own method, and only 3GP is checked, so an audio-only .mp4 or .3g2 still counts
        // as video.
        if("3GP".equals(extension) && Utils.isAudioInMediaStore(path, context.getContentResolver())){
            // Audio 3gp case only
            DLog.d(TAGClass, "isVideoFileType", "this is audio: " + path );
            return false;
        }

        MediaFileType type = getFileType(path);
        if(type != null){
            int fileType = type.fileType;
            // Both bounds are inclusive: 31 and 51 themselves are video.
            if(fileType >= FIRST_VIDEO_FILE_TYPE && 
                    fileType <= LAST_VIDEO_FILE_TYPE){
                return true;
            }
        }
        return false;
    }

    /**
     * Range check only, with no MediaStore lookup. "photo.JPG" gives "JPG" and code 61, so true;
     * "x.svg" gives 91, so false.
     */
    static public boolean isImageFileType(String path) {
        MediaFileType type = getFileType(path);
        if(type != null){
            int fileType = type.fileType;
            if(fileType >= FIRST_IMAGE_FILE_TYPE && 
                    fileType <= LAST_IMAGE_FILE_TYPE){
                return true;
            }
        }
        return false;
    }

    /**
     * True for video or image and false for audio, so "song.mp3" (code 1) gives false. Unlike
     * isVideoFileType this has no 3GP audio check, so a listed audio "voice.3gp" still returns
     * true here.
     */
    static public boolean isMediaFileType(String path) {
        MediaFileType type = getFileType(path);
        if(type != null){
            int fileType = type.fileType;
            if((fileType >= FIRST_VIDEO_FILE_TYPE && 
                    fileType <= LAST_VIDEO_FILE_TYPE) ||
                    (fileType >= FIRST_IMAGE_FILE_TYPE && 
                    fileType <= LAST_IMAGE_FILE_TYPE)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the path is null, has no dot, or has an extension with no entry. A
     * trailing dot yields an empty extension, which has no entry either.
     */
    static public MediaFileType getFileType(String path) {
        String extension = getExtension(path);
        if (extension == null) {
            return null;
        }
        return sFileTypeMap.get(extension);
    }
    
    /**
     * Returns 0 for an unregistered path. No registered code is 0, so the value never collides
     * with a real type.
     */
    static public int getFileTypeInt(String path) {
        MediaFileType type = getFileType(path);
        if(type == null){
            return 0;
        }
        return type.fileType;
    }

    /**
     * Null for any unregistered or dotless path, so callers must handle null.
     */
    static public String getMimeType(String path) {
        MediaFileType type = getFileType(path);
        return (type == null ? null : type.mimeType);
    }

    /**
     * Falls back to FILE_ICON_DEFAULT, so a drawable id is returned even for unknown or dotless
     * paths.
     */
    static public int getIcon(String path) {
        MediaFileType type = getFileType(path);
        return (type == null ? FILE_ICON_DEFAULT : type.icon);
    }
    
    /**
     * Starts from the extension's icon, then switches to the music thumbnail when the extension is
     * an ambiguous container and MediaStore lists the path as audio. For example, a listed
     * "song.mp4" gets the music icon instead of the video one.
     */
    static public int getIcon(String path, ContentResolver resolver) {
        int iconId = getIcon(path);
        // Because of the && short-circuit, the MediaStore query runs only for the five extensions
        // named in needToCheckMimeType, which keeps other paths from touching the resolver.
        if(needToCheckMimeType(path)        
                && isAudioInMediaStore(path, resolver)){
            iconId = R.drawable.fileshare_music_thumb;
        }
        return iconId;
    }

    /**
     * Falls back to the upper-cased extension itself, so "notes.abc" yields "ABC", while a null or
     * dotless path yields null.
     */
    static public String getDescription(String path) {
        MediaFileType type = getFileType(path);
        // The description of a registered entry can differ from its key; "BMP", for example,
        // yields "Microsoft BMP".
        return (type == null) ? getExtension(path) : type.description;
    }
    
    /**
     * Lists container formats that can carry audio alone, whose registered video type may be wrong
     * for a given file. The comparisons use upper-case literals, which match because getExtension
     * upper-cases; a path without an extension returns false.
     */
    static public boolean needToCheckMimeType(String path) {
        final String extension = getExtension(path);
        if(extension == null) {
            return false;
        }
        
        return "MP4".equals(extension)
                || "3GP".equals(extension)
                || "3G2".equals(extension)
                || "ASF".equals(extension)
                || "3GPP".equals(extension);
    }
    
    /**
     * True when the external audio collection has at least one row whose DATA column equals the
     * path; false when there is no match or the cursor is null, the latter with a warning. If
     * query throws, the exception propagates to the caller.
     */
    static public boolean isAudioInMediaStore(String path, ContentResolver resolver) {
        final String COLLATE_LOCALIZED = "COLLATE LOCALIZED";
        boolean rtn = false;
        // The path is bound as a selection argument rather than joined into the SQL text. The
        // projection is null, so all columns are requested although only the row count is read.
        Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null
                , MediaStore.Audio.Media.DATA + "= ? " + COLLATE_LOCALIZED, new String[] {path}, null);
        if (c != null) {
            if (c.getCount() > 0) {
                rtn = true;
            }

            // Closed right after counting; the cursor is not kept beyond this method.
            c.close();
        } else {
            DLog.w(TAGClass, "isAudioInMediaStore", "MediaFile : isAudioInMediaStore : c is null");
        }

        return rtn;
    }

    /**
     * Upper-cases with Locale.ENGLISH so the result does not depend on device locale; in a Turkish
     * locale, "i" would become a dotted capital and "midi" would miss "MIDI".
     */
    private static String getExtension(String path) {
        String extension = null;
        if (path != null) {
            // Only the last dot counts: "archive.tar.gz" gives "GZ". A dot in a directory with
            // none in the file name, as in "/sdcard/dir.v2/readme", gives "V2/README", which has
            // no entry.
            int lastDot = path.lastIndexOf('.');
            if (lastDot >= 0) {
                // When the dot is the last character, lastDot + 1 equals the length and substring
                // returns an empty string rather than throwing.
                extension = path.substring(lastDot + 1).toUpperCase(Locale.ENGLISH);
            }
        }

        return extension;
    }
}
