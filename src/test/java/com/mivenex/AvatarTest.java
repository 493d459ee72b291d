package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import evan.wang.ClipImageActivity;
import trackserver.TrackServer;

/** A photo from the album, cut to a square and sent as the user's avatar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void anAlbumPhotoBecomesTheAvatar() throws Exception {
        TrackServer server = AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AppHarness.click(root, "Me");
        AppHarness.click(root, "My photo");
        AppHarness.click(shadowOf(MyApplication.getInstance()).getLatestPopupWindow().getContentView(),
                main.getString(com.mivenex.core.R.string.photo));

        // the album hands back a 300 x 200 picture
        File photo = new File(main.getCacheDir(), "photo.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(photo.toPath(), png.toByteArray());
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppHarness.idle(100);

        ShadowActivity.IntentForResult clip = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ClipImageActivity.class.getName(), clip.intent.getComponent().getClassName());
        Activity clipper = Robolectric.buildActivity(ClipImageActivity.class, clip.intent).setup().get();
        shadowOf(main).receiveResult(clip.intent, shadowOf(clipper).getResultCode(), shadowOf(clipper).getResultIntent());

        assertTrue(AppHarness.waitFor(() -> server.data().has("avatars.u1001")));
        byte[] sent = Base64.getMimeDecoder().decode(server.data().get("avatars.u1001"));
        Bitmap avatar = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(200, avatar.getWidth());
        assertEquals(200, avatar.getHeight());
    }
}
