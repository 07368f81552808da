/*
 * Maps a file path to a MIME type. The JDK's name-based guess from URLConnection is tried first.
 * Only when that yields nothing does the code fall back to a local table keyed by upper-case
 * extension, returning null when neither knows the name.
 */
package com.sap.sbo.common;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @describe: 常用mimetype
 */
public class MimeTypeUtils {

    /**
     * Keys keep the leading dot and are upper case, matching the postfix built in getMimeType; the
     * map is filled once when the class loads.
     */
    private static Map<String, String> MIMETYPES = new HashMap<String, String>();
    static {
        // DOC/PPT/EXCEL
        MIMETYPES.put(".DOC", "application/msword");
        MIMETYPES.put(".DOCX", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIMETYPES.put(".PPT", "application/vnd.ms-powerpoint");
        MIMETYPES.put(".PPS", "application/vnd.ms-powerpoint");
        MIMETYPES.put(".PPTX", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIMETYPES.put(".XLS", "application/vnd.ms-excel");
        MIMETYPES.put(".XLT", "application/vnd.ms-excel");
        MIMETYPES.put(".XLW", "application/vnd.ms-excel");
        MIMETYPES.put(".XLSX", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIMETYPES.put(".CSV", "text/csv");
        MIMETYPES.put(".RTF", "application/rtf");
        // IMAGE
        MIMETYPES.put(".BMP", "image/bmp");
        MIMETYPES.put(".JPG", "image/jpeg");
        MIMETYPES.put(".JPEG", "image/jpeg");
        MIMETYPES.put(".GIF", "image/gif");
        // PDF
        MIMETYPES.put(".PDF", "application/pdf");
        // VIDEO/AUDIO
        MIMETYPES.put(".AVI", "video/x-msvideo");
        MIMETYPES.put(".MP3", "audio/mpeg");
        MIMETYPES.put(".MPA", "audio/mpeg");
        MIMETYPES.put(".MP4", "video/mp4");
        MIMETYPES.put(".MPE", "video/mpeg");
        MIMETYPES.put(".MPEG", "video/mpeg");
        MIMETYPES.put(".MPG", "video/mpeg");
        // TEXT
        MIMETYPES.put(".TXT", "text/plain");
        MIMETYPES.put(".TEXT", "text/plain");
        MIMETYPES.put(".XML", "application/xml");
        // COMPRESS
        MIMETYPES.put(".ZIP", "application/zip");
        MIMETYPES.put(".RAR", "application/x-rar-compressed");
    }

    public static String getMimeType(String filePath) {
        String contentType = URLConnection.guessContentTypeFromName(filePath);
        // An empty result is treated like null and sends the lookup to the table.
        if (contentType == null || contentType.isEmpty()) {
            // use default
            int index = filePath.lastIndexOf(".");
            // The last dot anywhere in the path is used, so "dir.v2/readme" yields the postfix
            // ".v2/readme", which the table lacks, giving null.
            if (index == -1) {
                return null;
            } else {
                String postfix = filePath.substring(index);
                // Upper-casing makes the match ignore case, so "Report.xlsx" and "REPORT.XLSX"
                // both find the ".XLSX" entry; an unlisted extension returns null.
                contentType = MIMETYPES.get(postfix.toUpperCase());
                return contentType;
            }
        }
        return contentType;
    }
}
