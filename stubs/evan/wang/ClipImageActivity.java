/*
 * Replacement for the image clipper (not served here): it cuts the picture it is given to the
 * centred square and returns the new picture's file.
 */
package evan.wang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ClipImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Uri src = getIntent().getData();
        try (InputStream in = getContentResolver().openInputStream(src)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            int side = Math.min(b.getWidth(), b.getHeight());
            Bitmap sq = Bitmap.createBitmap(b, (b.getWidth() - side) / 2, (b.getHeight() - side) / 2, side, side);
            File out = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream os = new FileOutputStream(out)) {
                sq.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
