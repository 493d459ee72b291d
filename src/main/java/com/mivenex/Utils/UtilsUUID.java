package com.mivenex.Utils;

import android.provider.Settings;

import com.mivenex.export.UtilsVar;

import java.util.UUID;

/**
 * Identities of this phone: the Android id, or a random id kept in the app's variables where the
 * phone gives none; the other ids are derived from it.
 */
public class UtilsUUID {
    /** A new unique id, e.g. for a geofence. */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getClientSSN() {
        String id = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = UtilsVar.getString("client.uuid");
            if (id.isEmpty()) {
                id = getUUID();
                UtilsVar.setString("client.uuid", id);
            }
        }
        return id;
    }

    /** The key the app's local files are encrypted with. */
    public static String getClientPaswd() {
        return Password.encode("file:" + getClientSSN()).substring(0, 16);
    }

    /** This phone as a Bluetooth key: six bytes, as 12 hex digits. */
    public static String getClientBtMac() {
        return Password.encode("bt:" + getClientSSN()).substring(0, 12);
    }
}
