package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.karics.library.zxing.android.CaptureActivity;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.scancode.QRCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import trackserver.TrackServer;

/** This phone's QR code shown, and a vehicle's QR code scanned to add the vehicle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    static String read(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** The shown image whose background is a bitmap: the phone's QR code. */
    static Bitmap qr(View v) {
        if (v instanceof ImageView && v.isShown() && v.getBackground() instanceof BitmapDrawable)
            return ((BitmapDrawable) v.getBackground()).getBitmap();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Bitmap b = qr(((ViewGroup) v).getChildAt(i));
                if (b != null)
                    return b;
            }
        return null;
    }

    @Test
    public void showAndScan() throws Exception {
        TrackServer server = AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Add a vehicle");

        assertEquals("module:awatch:" + UtilsField.imie(), read(qr(root)));

        // the vehicle's code, as the camera would see it
        File picture = new File(main.getCacheDir(), "code.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        QRCode.createQRCodeBitmap("T1003", 300, 300, "UTF-8", "M", "", 0xFF000000, 0xFFFFFFFF)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(picture.toPath(), png.toByteArray());
        System.setProperty(CaptureActivity.PICTURE, picture.getPath());
        AppHarness.click(root, "Scan");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        AppHarness.idle(100);
        assertEquals("T1003", AppHarness.findEdit(root, "Scan or type the code").getText().toString());

        AppHarness.click(root, "Add vehicle");
        assertTrue(AppHarness.waitFor(() -> "The vehicle is added".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(server.data().get("users.demo.devices.2").equals("T1003"));
    }
}
