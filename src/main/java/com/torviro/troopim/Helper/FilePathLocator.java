/*
 * Turns a picked Uri into a filesystem path where one can be worked out, and otherwise copies its
 * content into a cache file. getPath branches on the kind of URI: document URIs by provider
 * authority, plain content URIs, then file URIs. The downloads branch, the media branch and plain
 * content URIs end in getDataColumn, which reads the MediaStore _data column. Errors in getPath,
 * getDataColumn or the copy are printed and become null, so callers get null both for unhandled
 * providers and for failures.
 */
package com.torviro.troopim.Helper;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds the file behind a picked content URI, or copies the content into the app's external cache
 * when no file can be found (cloud providers, newer storage).
 */
public class FilePathLocator {

    public static String getPath(Context context, Uri uri) {
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // The document id is split on ':', so "primary:DCIM/a.jpg" gives ["primary",
                // "DCIM/a.jpg"]: a volume or media type, then a relative path or row id.
                String[] split = docId.split(":");
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    // Only the primary volume is mapped to a path; any other volume falls through
                    // to the final null.
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                        // For example "primary:Download/a.pdf" becomes the external storage
                        // directory plus "/Download/a.pdf".
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // A "raw:" id carries the absolute path after its 4-character prefix, so
                    // "raw:/x/a.pdf" returns "/x/a.pdf".
                    if (docId.startsWith("raw:")) return docId.substring(4);
                    // Any other downloads id is parsed as a numeric row id; a non-numeric id
                    // throws, is caught below and yields null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    Uri contentUri = null;
                    // Media ids are "type:rowId"; the type picks which MediaStore collection is
                    // queried.
                    if ("image".equals(split[0])) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    else if ("video".equals(split[0])) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    else if ("audio".equals(split[0])) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    // Unrecognised media types are looked up in the generic external files
                    // collection.
                    if (contentUri == null) contentUri = MediaStore.Files.getContentUri("external");
                    // The row is selected by its _id, taken from the part after the colon.
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // For this authority no query is made; the URI's last path segment is returned as
                // the path.
                if (isGooglePhotosUri(uri)) return uri.getLastPathSegment();
                return getDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        } catch (Exception e) {
            // Any exception, including a bad index into split, ends here and the method returns
            // null.
            e.printStackTrace();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // try-with-resources closes the cursor; query can return null, which the next check
        // handles, and only the first row is read.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider has no _data column; that is
                // caught and gives null.
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the content into the external cache. nameOrExtension is a file name ("/a.pdf", "a.pdf")
     * or an extension ("/jpeg", "pdf"), which gets a time-stamped name. Returns null when the copy fails.
     */
    public static File saveFileIntoExternalStorageByUri(Context context, Uri uri, String nameOrExtension) {
        // Slashes are stripped, so "/a.pdf" becomes "a.pdf" and "/jpeg" becomes "jpeg"; null
        // becomes "".
        String suffix = nameOrExtension == null ? "" : nameOrExtension.replace("/", "");
        // A dot marks a full file name, used as is; otherwise the current millis is the name, plus
        // "." and the extension when there is one, e.g. "jpeg" gives "<millis>.jpeg".
        String name = suffix.contains(".") ? suffix : System.currentTimeMillis() + (suffix.isEmpty() ? "" : "." + suffix);
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache is used then.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(dir, name);
        // Both streams are closed on every exit from the block.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The constant is compared first, so a URI with no authority gives false.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUris(Uri uri) {
        return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
    }

    public static boolean isGoogleDrive(Uri uri) {
        return "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }

    public static boolean isGoogleDocumentUri(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }
}
