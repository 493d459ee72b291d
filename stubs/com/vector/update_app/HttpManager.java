/* Replacement for the update-app library (not served here): asks the update URL through the caller's HTTP manager and tells the caller's callback whether there is a new app. */
package com.vector.update_app;

import java.util.Map;

public interface HttpManager {
    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }

    void asyncGet(String url, Map<String, String> params, Callback callback);
}
