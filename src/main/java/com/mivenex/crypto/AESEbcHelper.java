package com.mivenex.crypto;

import com.mivenex.Utils.Hex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode over hex text, as the Bluetooth protocols frame it: the data is hex, padded
 * with zero bytes to whole 16-byte blocks; the key is 32 hex digits (other text keys are taken
 * as UTF-8, cut or zero-padded to 16 bytes). Results are upper-case hex; "" on a bad input.
 */
public class AESEbcHelper {

    public static String encrypt(String hexData, String key) {
        return run(Cipher.ENCRYPT_MODE, hexData, key);
    }

    public static String decrypt(String hexData, String key) {
        return run(Cipher.DECRYPT_MODE, hexData, key);
    }

    private static String run(int mode, String hexData, String key) {
        try {
            byte[] data = Hex.hexToBytes(hexData);
            int len = (data.length + 15) / 16 * 16;
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(keyBytes(key), "AES"));
            return Hex.encodeHexStr(c.doFinal(Arrays.copyOf(data, Math.max(len, 16))));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    static byte[] keyBytes(String key) {
        if (key == null)
            key = "";
        if (key.length() == 32 && key.matches("[0-9A-Fa-f]+"))
            return Hex.hexToBytes(key);
        return Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
    }
}
