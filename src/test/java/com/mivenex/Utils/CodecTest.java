package com.mivenex.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mivenex.crypto.AESEbcHelper;

import org.junit.Test;

public class CodecTest {

    @Test
    public void hexBothWays() {
        byte[] b = {0x00, 0x7F, (byte) 0x80, (byte) 0xFF};
        assertEquals("007F80FF", Hex.encodeHexStr(b));
        assertArrayEquals(b, Hex.hexToBytes("007f80ff"));
        assertArrayEquals(new char[] {0xFF, 0x12}, Hex.hex2char("FF12"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void hexRejectsOddLength() {
        Hex.hex2char("ABC");
    }

    @Test
    public void aesEcbKnownVectorAndRoundTrip() {
        String key = "000102030405060708090A0B0C0D0E0F";
        String plain = "00112233445566778899AABBCCDDEEFF";
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", AESEbcHelper.encrypt(plain, key));
        assertEquals(plain, AESEbcHelper.decrypt("69C4E0D86A7B0430D8CDB78070B4C55A", key));
        // short data is padded with zero bytes to a whole block
        assertEquals("303300000000000000000000000000FF".length(),
                AESEbcHelper.encrypt("3033", key).length());
        assertEquals("30330000000000000000000000000000",
                AESEbcHelper.decrypt(AESEbcHelper.encrypt("3033", key), key));
    }

    @Test
    public void hmacSha1KnownVector() {
        assertEquals("EFFCDF6AE5EB2FA2D27416D5F184DF9C259A7C79",
                MacUtil.hmac_sha1("Jefe", "what do ya want for nothing?"));
        // the empty key of pre-login requests
        assertEquals("FBDB1D1B18AA6C08324B7D64B71FB76370690E1D", MacUtil.hmac_sha1("", ""));
    }

    @Test
    public void passwordIsSha1Hex() {
        assertEquals("A94A8FE5CCB19BA61C4C0873D391E987982FBBD3", Password.encode("test"));
    }

    @Test
    public void configColours() {
        assertEquals(0xFF33CCFF, DensityUtil.getRgb("33ccff"));
        assertEquals(0xFF33CCFF, DensityUtil.getRgb("#33CCFF"));
        assertEquals(0x8033CCFF, DensityUtil.getRgb("8033CCFF"));
        assertEquals(0xFF000000, DensityUtil.getRgb(""));
    }
}
