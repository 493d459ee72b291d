package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import trackserver.TrackServer;

/**
 * A service that ends within a week is announced; its tip opens the payment, and an
 * Alipay payment that cannot be made leaves the service as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @After
    public void stop() {
        AppHarness.stopServer();
    }

    @Test
    public void expiryTipAndUnpaidPayment() throws Exception {
        TrackServer server = AppHarness.startServer();
        String ends = "" + (System.currentTimeMillis() / 1000 + 5 * 86400 + 3600);
        server.data().set("devices.T1001.expire_date", ends);
        MainActivity main = AppHarness.launchLoggedIn();
        View root = main.getWindow().getDecorView();

        // the app is left and opened again twice
        for (int i = 0; i < 2; i++)
            AppHarness.controller.pause().resume();
        AppHarness.idle(500);
        TextView tip = AppHarness.findText(root, "Blue sedan: the service ends in 5 days");
        assertTrue(tip != null);
        AppHarness.click(root, "Blue sedan: the service ends in 5 days");
        assertTrue(AppHarness.waitFor(() -> AppHarness.findText(root, "Pay with Alipay") != null));

        AppHarness.click(root, "Pay with Alipay");
        // the Alipay SDK cannot reach Alipay here: its answer is a failed payment
        assertTrue(AppHarness.waitFor(() -> "支付错误".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, UtilsVar.payJump());
        assertEquals(ends, server.data().get("devices.T1001.expire_date"));
    }
}
