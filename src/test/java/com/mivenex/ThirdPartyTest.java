package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** QQ and WeChat sign-in and sharing, with no such app on the phone. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void signInAndShareReportThatTheyCannot() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launch();
        View root = main.getWindow().getDecorView();
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Log in with QQ") != null));
        AppHarness.click(root, "Log in with QQ");
        assertTrue(AppHarness.waitFor(() -> "Sign-in was not completed".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", UtilsField.uid());
        assertNotNull(AppHarness.findEdit(root, "User name"));

        AppHarness.login(main, "demo", "demo123");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Blue sedan") != null));
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Share the app");
        assertTrue(AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("QQ share onError")));
    }
}
