package com.mivenex.scancode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QRCode {
    /**
     * A QR code of the text drawn in the two colours; charset, error correction ("L", "M", "Q"
     * or "H") and quiet-zone margin as zxing takes them (an empty margin keeps zxing's own).
     * Returns null for empty text or a bad size.
     */
    public static Bitmap createQRCodeBitmap(String text, int width, int height, String charset,
                                            String level, String margin, int black, int white) {
        if (text == null || text.isEmpty() || width <= 0 || height <= 0)
            return null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            if (!charset.isEmpty())
                hints.put(EncodeHintType.CHARACTER_SET, charset);
            if (!level.isEmpty())
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(level));
            if (!margin.isEmpty())
                hints.put(EncodeHintType.MARGIN, margin);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    pixels[y * width + x] = m.get(x, y) ? black : white;
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
