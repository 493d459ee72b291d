package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A web page of the configuration opens with the user's session. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void theHelpPageOpens() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Help center");
        WebView web = AppHarness.find(root, WebView.class);
        assertEquals("http://127.0.0.1:8081/help?uid=u1001&rid=&iid=&ssk=" + UtilsField.ssk(),
                shadowOf(web).getLastLoadedUrl());
    }
}
