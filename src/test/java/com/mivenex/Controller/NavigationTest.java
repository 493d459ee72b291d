package com.mivenex.Controller;

import com.mivenex.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivenex.Activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screens pushed and popped, tabs, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    MainActivity main;
    View root;

    @Before
    public void login() throws Exception {
        AppHarness.startServer();
        main = AppHarness.launchLoggedIn();
        root = main.getWindow().getDecorView();
    }

    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void pushPopTabsAndTheDrawer() {
        AppHarness.click(root, "Me");
        int before = ConfigActivity._ctrls.size();
        AppHarness.click(root, "Settings");
        assertEquals(before + 1, ConfigActivity._ctrls.size());
        assertNotNull(AppHarness.findText(root, "Nickname"));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.idle(1000);
        assertEquals(before, ConfigActivity._ctrls.size());
        assertNull(AppHarness.findText(root, "Nickname"));

        AppHarness.click(root, "Car");
        View content = ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        AppHarness.click(root, "Menu");
        AppHarness.idle(1000);
        assertTrue(content.getTranslationX() > 0);
        AppHarness.click(root, "My page");
        AppHarness.idle(1000);
        assertEquals(0, content.getTranslationX(), 0);
        assertNotNull(AppHarness.findText(root, "Unlock pattern"));
    }
}
