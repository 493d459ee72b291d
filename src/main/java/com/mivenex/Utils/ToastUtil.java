package com.mivenex.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    /** A short toast at the given gravity, shown from any thread. */
    public static void makeText(final String text, final int gravity) {
        makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT, gravity);
    }

    /** gravity -1 keeps the system's place. */
    public static void makeText(final Context context, final String text, final int duration, final int gravity) {
        if (text == null || text.isEmpty() || context == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast t = Toast.makeText(context, text, duration);
                if (gravity != -1)
                    t.setGravity(gravity, 0, 0);
                t.show();
            }
        });
    }
}
