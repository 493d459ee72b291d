package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's shared preferences; it keeps the saved configuration when its file cannot be written. */
public class SpUtil {
    private static SpUtil _inst;
    private SharedPreferences _sp;

    public static synchronized SpUtil getInstance() {
        if (_inst == null)
            _inst = new SpUtil();
        return _inst;
    }

    public void init(Context context) {
        _sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    private SharedPreferences sp() {
        if (_sp == null)
            init(MyApplication.getInstance());
        return _sp;
    }

    public void setConfig(String value) {
        sp().edit().putString("config", value).apply();
    }

    public String getConfig() {
        return sp().getString("config", "");
    }
}
