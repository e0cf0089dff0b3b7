/*
 * Resolves a Uri to a readable local file path and measures its size. getPath uses the Uri's own
 * path for file or scheme-less Uris, then the media store DATA column of a content Uri if that
 * file can be read, and otherwise copies the content into the cache directory. getSize prefers the
 * provider's SIZE column and falls back to the length of the file getPath resolves. Column lookups
 * go through queryColumn, which answers null instead of throwing.
 */
package ec.unomas.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file's Uri into a path on this device: a file Uri's own path, the media
 * store's path of a content Uri, or else a copy of the content in the app's cache.
 */
public class FilePath {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        // The DATA column can name a file the app cannot read, so it is used only when canRead()
        // holds.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    /** Size of the file behind the Uri in megabytes. */
    public static double getSize(Context context, Uri uri) {
        String size = queryColumn(context, uri, OpenableColumns.SIZE);
        long bytes;
        if (size != null) {
            // The provider's size is taken as bytes; e.g. 3145728 gives 3.0 below.
            bytes = Long.parseLong(size);
        } else {
            String path = getPath(context, uri);
            // This fallback may copy the whole content into the cache just to measure it; a null
            // path counts as 0 bytes.
            bytes = path == null ? 0 : new File(path).length();
        }
        return bytes / (1024.0 * 1024.0);
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        // Only content Uris have provider columns; any other scheme gets null without a query.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            // Without a display name, the hash of the Uri string names the copy; a given name is
            // cut to its last segment so the copy lands directly in the cache directory.
            name = String.valueOf(uri.toString().hashCode());
        } else {
            name = new File(name).getName();
        }
        // A later copy with the same name overwrites the earlier file.
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }
}
