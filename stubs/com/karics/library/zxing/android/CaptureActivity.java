/*
 * Stand-in for the camera QR scanner (the camera is a device): it decodes, with zxing core, the
 * picture file named by the system property "capture.picture" and returns its text under
 * "codedContent"; with no readable picture it returns cancelled.
 */
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureActivity extends Activity {
    public static final String PICTURE = "capture.picture";
    public static final String DECODED_CONTENT_KEY = "codedContent";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String text = decode(System.getProperty(PICTURE, ""));
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(DECODED_CONTENT_KEY, text));
        }
        finish();
    }

    static String decode(String path) {
        Bitmap b = path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        if (b == null)
            return null;
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
