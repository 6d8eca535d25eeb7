/*
 * Each helper is static and stands alone, but copyUriToInternal and detectType both use
 * getFileName for the picked Uri's name. copyUriToInternal cleans the category and file name,
 * streams the content into a file prefixed with a timestamp under the attachments tree, and
 * deletes the partial file on failure. detectType classifies by MIME type first and by file
 * extension second. I/O failures are logged and turned into null or a fallback value.
 */
package meltetor.ework.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import meltetor.ework.common.AppDatabase;

/**
 * File helpers for attachments: size labels, deletion, and copying picked content into app
 * storage (filesDir/attachments/&lt;category&gt;/, covered by the FileProvider's filesDir path).
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final String ATTACHMENTS_DIR = "attachments";

    private FileUtils() { }

    /** Human-readable size of a file: "512 B", "1.5 KB", "2.3 MB". A missing file gives "0 B". */
    public static String getFileSize(File file) {
        // For example, 512 gives "512 B"; 1536 / 1024 = 1.5 gives "1.5 KB"; 3145728 gives 3072 KB,
        // then "3.0 MB".
        long bytes = (file != null && file.exists()) ? file.length() : 0L;
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        // Locale.getDefault() may print a comma as the decimal separator, as in "1,5 KB".
        if (kb < 1024) return String.format(Locale.getDefault(), "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.getDefault(), "%.1f MB", mb);
        return String.format(Locale.getDefault(), "%.1f GB", mb / 1024.0);
    }

    /** Deletes the file at path if there is one; null or empty paths are ignored. */
    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) return;
        File file = new File(path);
        // A failed delete is only logged, and the caller gets no signal.
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Could not delete " + path);
        }
    }

    /**
     * Display name of a picked Uri (OpenableColumns.DISPLAY_NAME for content Uris, else the last
     * path segment). Null when there is none.
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) return null;
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // try-with-resources closes the cursor; any failure leaves name null, so the path
            // segment is used.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // getColumnIndex returns -1 when the provider omits the column.
                    if (idx >= 0) name = cursor.getString(idx);
                }
            } catch (Exception e) {
                Log.w(TAG, "Name query failed for " + uri + ": " + e.getMessage());
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
            // getLastPathSegment returns the decoded segment, which can still hold '/', so only
            // the part after the last one is kept.
            if (name != null && name.contains("/")) {
                name = name.substring(name.lastIndexOf('/') + 1);
            }
        }
        // An empty name becomes null, so callers need only a null check.
        return TextUtils.isEmpty(name) ? null : name;
    }

    /**
     * Copies the content behind uri into filesDir/attachments/&lt;category&gt;/ under a unique name
     * and returns the new file, or null if the copy failed.
     */
    public static File copyUriToInternal(Context context, Uri uri, String category) {
        if (context == null || uri == null) return null;
        // Characters other than ASCII letters, digits, '_' and '-' become '_'; for example, "class
        // notes/2" becomes "class_notes_2", so the category stays one directory level.
        String folder = TextUtils.isEmpty(category) ? AppDatabase.Attachment.TYPE_OTHER
                : category.replaceAll("[^a-zA-Z0-9_-]", "_");
        File dir = new File(new File(context.getFilesDir(), ATTACHMENTS_DIR), folder);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create " + dir);
            return null;
        }

        String name = getFileName(context, uri);
        // With no name, the file is named after its folder plus an extension from the MIME type;
        // for example, "image/png" gives folder + ".png".
        if (TextUtils.isEmpty(name)) {
            String ext = extensionFromMime(context.getContentResolver().getType(uri));
            name = folder + (ext != null ? "." + ext : "");
        }
        // Here '.' is also kept; "report (1).pdf" becomes "report__1_.pdf".
        String safeName = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        // The millisecond prefix keeps two copies of the same name apart unless both are made in
        // the same millisecond.
        File out = new File(dir, System.currentTimeMillis() + "_" + safeName);

        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            // Both streams are open before the body runs, so a null input has already created an
            // empty output file; throwing routes it through the catch, which deletes it.
            if (in == null) throw new IOException("No stream for " + uri);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Copy failed for " + uri + ": " + e.getMessage());
            // Removes the partial or empty file so a failed copy leaves nothing behind; the delete
            // result is not checked.
            out.delete();
            return null;
        }
        return out;
    }

    /**
     * Attachment type of a picked Uri, one of AppDatabase.Attachment.TYPE_*: from its MIME type,
     * else from its file extension.
     */
    public static String detectType(Context context, Uri uri) {
        String mime = null;
        try {
            // A resolver failure is swallowed and treated as an unknown MIME type.
            mime = context.getContentResolver().getType(uri);
        } catch (Exception ignored) {
        }
        String ext = extensionOf(getFileName(context, uri));
        // The extension lookup fills in only when the resolver gave no MIME type.
        if (mime == null && ext != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }

        if (mime != null) {
            mime = mime.toLowerCase(Locale.ROOT);
            if (mime.startsWith("image/")) return AppDatabase.Attachment.TYPE_IMAGE;
            if (mime.equals("application/pdf")) return AppDatabase.Attachment.TYPE_PDF;
            if (mime.startsWith("audio/")) return AppDatabase.Attachment.TYPE_VOICE;
            if (mime.startsWith("text/") || mime.equals("application/msword")
                    || mime.equals("application/rtf")
                    || mime.startsWith("application/vnd.openxmlformats-officedocument")
                    || mime.startsWith("application/vnd.ms-")
                    || mime.startsWith("application/vnd.oasis.opendocument")) {
                return AppDatabase.Attachment.TYPE_DOC;
            }
        }

        // The extension table is also reached when a MIME type matched none of the checks above;
        // for example, "application/octet-stream" for "scan.JPG" ends as an image, since
        // extensionOf lowercases it to "jpg".
        if (ext != null) {
            switch (ext) {
                case "jpg": case "jpeg": case "png": case "gif": case "webp": case "bmp": case "heic":
                    return AppDatabase.Attachment.TYPE_IMAGE;
                case "pdf":
                    return AppDatabase.Attachment.TYPE_PDF;
                case "mp3": case "m4a": case "aac": case "wav": case "ogg": case "amr": case "3gp":
                    return AppDatabase.Attachment.TYPE_VOICE;
                case "doc": case "docx": case "txt": case "rtf": case "odt":
                case "xls": case "xlsx": case "ppt": case "pptx":
                    return AppDatabase.Attachment.TYPE_DOC;
            }
        }
        // Also reached when there is no usable name and no MIME type.
        return AppDatabase.Attachment.TYPE_OTHER;
    }

    private static String extensionOf(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        // "archive." and names with no dot give null; ".hidden" gives "hidden"; "a.tar.gz" gives
        // "gz".
        if (dot < 0 || dot == name.length() - 1) return null;
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String extensionFromMime(String mime) {
        if (mime == null) return null;
        // MimeTypeMap returns null for a type it does not know, and the caller then adds no
        // extension.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    }
}
