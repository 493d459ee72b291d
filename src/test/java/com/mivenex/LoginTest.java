package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login with user and password, a refused password, and logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void server() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void wrongPasswordIsRefusedThenLoginShowsTheCarAndLogoutAsksAgain() {
        MainActivity main = AppHarness.launch();
        View root = main.getWindow().getDecorView();
        AppHarness.login(main, "demo", "nottheone");
        assertTrue(AppHarness.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", UtilsField.uid());

        AppHarness.login(main, "demo", "demo123");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Blue sedan") != null));
        assertEquals("u1001", UtilsField.uid());

        AppHarness.click(root, "Me");
        AppHarness.click(root, "Log out");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppHarness.click(dialog, "Log out");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findEdit(root, "User name") != null));
        assertEquals("", UtilsField.uid());
    }
}
