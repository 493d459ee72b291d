package com.mivenex.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Password {
    /** A password as it is sent and stored: its SHA-1, 40 upper-case hex digits. */
    public static String encode(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return Hex.encodeHexStr(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
