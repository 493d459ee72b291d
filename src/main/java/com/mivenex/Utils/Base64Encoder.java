package com.mivenex.Utils;

import android.util.Base64;

public class Base64Encoder {
    /** Base64 text on one line, as uploaded files are sent. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
