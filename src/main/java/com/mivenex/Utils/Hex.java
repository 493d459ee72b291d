package com.mivenex.Utils;

/**
 * Hex text and bytes both ways. Bytes held in a char[] carry one byte (0-255) per char, as the
 * protocol and field code read them. Hex text is written in upper case.
 */
public class Hex {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Two hex digits a byte; odd or non-hex input throws IllegalArgumentException. */
    public static char[] decodeHex(char[] data) {
        if ((data.length & 1) != 0)
            throw new IllegalArgumentException("odd number of hex digits");
        char[] out = new char[data.length / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (char) ((digit(data[2 * i]) << 4) | digit(data[2 * i + 1]));
        return out;
    }

    private static int digit(char c) {
        int d = Character.digit(c, 16);
        if (d < 0)
            throw new IllegalArgumentException("not a hex digit: " + c);
        return d;
    }

    public static char[] hex2char(String hex) {
        return decodeHex(hex.toCharArray());
    }

    public static byte[] hexToBytes(String hex) {
        return getBytes(hex2char(hex));
    }

    public static byte[] getBytes(char[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            out[i] = (byte) data[i];
        return out;
    }

    public static String encodeHexStr(byte[] data) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        return sb.toString();
    }

    public static String bytesToHex(byte[] data) {
        return encodeHexStr(data);
    }

    public static String bytesToHexString(byte[] data) {
        return encodeHexStr(data);
    }

    public static String printHexString(byte[] data) {
        return encodeHexStr(data);
    }
}
