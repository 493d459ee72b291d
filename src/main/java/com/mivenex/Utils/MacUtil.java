package com.mivenex.Utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The request signature: HMAC-SHA1 of the text with the key, as 40 hex digits. */
public class MacUtil {
    public static String hmac_sha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // An empty key is allowed by HMAC but not by SecretKeySpec: a single zero byte pads
            // to the same block.
            byte[] k = key.isEmpty() ? new byte[1] : key.getBytes(StandardCharsets.UTF_8);
            mac.init(new SecretKeySpec(k, "HmacSHA1"));
            return Hex.encodeHexStr(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
