package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.view.View;

import com.mivenex.Activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** With commands going by SMS, a confirmed lock is a text to the car's SIM. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void aLockByText() throws Exception {
        AppHarness.startServer();
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, "By SMS");
        AppHarness.click(root, "Lock");
        AppHarness.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Lock");
        assertTrue(AppHarness.waitFor(() -> "The car is locked".equals(ShadowToast.getTextOfLatestToast())));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13900000001", sms.getDestinationAddress());
        assertEquals("LOCK", sms.getText());
    }
}
