/* Replacement for the okhttputils helper (not served here), over okhttp3: a GET whose answer comes back on the main thread. */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    static final OkHttpClient client = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        String url;

        public GetBuilder url(String u) {
            url = u;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(url);
        }
    }

    public static class RequestCall {
        final String url;

        RequestCall(String url) {
            this.url = url;
        }

        public void execute(final StringCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            client.newCall(new Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    main.post(new Runnable() {
                        public void run() { callback.onError(call, null, e, 0); }
                    });
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    final String body = response.body().string();
                    main.post(new Runnable() {
                        public void run() {
                            if (response.isSuccessful())
                                callback.onResponse(body, 0);
                            else
                                callback.onError(call, response, new IOException("HTTP " + response.code()), 0);
                        }
                    });
                }
            });
        }
    }
}
