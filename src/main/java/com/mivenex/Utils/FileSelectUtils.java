package com.mivenex.Utils;

import android.net.Uri;

public class FileSelectUtils {
    /** Receives the file the user picked, or null. */
    public interface Call {
        void onFileSelect(Uri uri);
    }
}
