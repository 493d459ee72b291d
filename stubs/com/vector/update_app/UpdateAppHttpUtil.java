/* Replacement for the update-app library (not served here): asks the update URL through the caller's HTTP manager and tells the caller's callback whether there is a new app. */
package com.vector.update_app;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** GETs over okhttp; the answer comes back on the main thread. */
public class UpdateAppHttpUtil implements HttpManager {
    static final OkHttpClient client = new OkHttpClient();

    @Override
    public void asyncGet(String url, Map<String, String> params, final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        HttpUrl base = HttpUrl.parse(url);
        if (base == null) {
            callback.onError("bad url " + url);
            return;
        }
        HttpUrl.Builder u = base.newBuilder();
        for (Map.Entry<String, String> p : params.entrySet())
            u.addQueryParameter(p.getKey(), p.getValue());
        client.newCall(new Request.Builder().url(u.build()).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                main.post(new Runnable() {
                    public void run() { callback.onError(e.toString()); }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                final String body = response.body().string();
                final boolean ok = response.isSuccessful();
                main.post(new Runnable() {
                    public void run() {
                        if (ok)
                            callback.onResponse(body);
                        else
                            callback.onError("HTTP " + body);
                    }
                });
            }
        });
    }
}
