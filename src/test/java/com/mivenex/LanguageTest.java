package com.mivenex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Lang;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The language chosen in the settings takes over the texts. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void chineseReplacesEnglish() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Settings");
        AppHarness.findEdit(root, "Your name").setText("Al");
        AppHarness.click(root, "English");
        AppHarness.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "中文");
        AppHarness.click(root, "Save");
        assertTrue(AppHarness.waitFor(() -> "设置已保存".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(AppHarness.findText(root, "昵称"));
        assertNotNull(AppHarness.findText(root, "保存"));
        assertTrue(Lang.getMsg("SE1003").equals("密码错误"));
    }
}
