/* Replacement for the update-app library (not served here): asks the update URL through the caller's HTTP manager and tells the caller's callback whether there is a new app. */
package com.vector.update_app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class UpdateAppManager {
    final Activity activity;
    final String appKey, updateUrl;
    final HttpManager http;

    UpdateAppManager(Builder b) {
        activity = b.activity;
        appKey = b.appKey;
        updateUrl = b.updateUrl;
        http = b.http;
    }

    public static class Builder {
        Activity activity;
        String appKey = "", updateUrl = "";
        HttpManager http;

        public Builder setActivity(Activity a) { activity = a; return this; }
        public Builder setAppKey(String k) { appKey = k; return this; }
        public Builder setUpdateUrl(String u) { updateUrl = u; return this; }
        public Builder setHttpManager(HttpManager h) { http = h; return this; }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }

    /** Asks the update URL (with the app key) and tells the callback what it found. */
    public void checkNewAppDownload(final UpdateCallback callback) {
        callback.onBefore();
        Map<String, String> params = new HashMap<>();
        params.put("appKey", appKey);
        http.asyncGet(updateUrl, params, new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                UpdateAppBean bean = callback.parseJson(result);
                if (bean != null && bean.isUpdate())
                    callback.hasNewApp(bean, UpdateAppManager.this);
                else
                    callback.noNewApp("no new version");
                callback.onAfter();
            }

            @Override
            public void onError(String error) {
                callback.noNewApp(error);
                callback.onAfter();
            }
        });
    }
}
