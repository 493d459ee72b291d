/* Replacement for the image clipper's file helper (not served here). */
package evan.wang.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtil {
    /** Makes the folder when it is missing and returns its path. */
    public static String checkDirPath(String path) {
        new File(path).mkdirs();
        return path;
    }

    /** The file behind a file: or media content: URI, or null. */
    public static String getRealFilePathFromUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (uri.getScheme() == null || "file".equals(uri.getScheme()))
            return uri.getPath();
        try (Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst())
                return c.getString(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
