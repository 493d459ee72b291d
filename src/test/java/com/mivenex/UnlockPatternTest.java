package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LockPatternView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An unlock pattern set from the Me page, then asked for when the app starts again. */
@RunWith(RobolectricTestRunner.class)
public class UnlockPatternTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    /** Draws through the dots (0-8, row by row) of the shown pattern view. */
    static void draw(View root, int... dots) {
        LockPatternView v = AppHarness.find(root, LockPatternView.class);
        float size = Math.min(v.getWidth(), v.getHeight()) / 3f;
        float left = (v.getWidth() - size * 3) / 2, top = (v.getHeight() - size * 3) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
                    left + (dots[i] % 3 + 0.5f) * size, top + (dots[i] / 3 + 0.5f) * size, 0));
        }
        AppHarness.idle(100);
    }

    @Test
    public void aSetPatternUnlocksAndAnotherIsRefused() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "Me");
        AppHarness.click(root, "Unlock pattern");
        assertNotNull(AppHarness.findText(root, "Set a pattern"));
        draw(root, 0, 1, 2, 5);
        draw(root, 0, 1, 2, 5);
        assertEquals("Pattern saved", ShadowToast.getTextOfLatestToast());

        UtilsField.gsLogin = 0; // the app starts again: nobody has unlocked it yet
        MainActivity again = AppHarness.launch();
        View root2 = again.getWindow().getDecorView();
        assertNotNull(AppHarness.findText(root2, "Draw your pattern"));
        draw(root2, 0, 3, 6, 7);
        assertEquals("Wrong pattern, 4 tries left", ShadowToast.getTextOfLatestToast());
        draw(root2, 0, 1, 2, 5);
        assertNull(AppHarness.findText(root2, "Draw your pattern"));
        assertEquals(1, UtilsField.login());
    }
}
