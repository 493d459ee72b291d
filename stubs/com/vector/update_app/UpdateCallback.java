/* Replacement for the update-app library (not served here): asks the update URL through the caller's HTTP manager and tells the caller's callback whether there is a new app. */
package com.vector.update_app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class UpdateCallback {
    protected UpdateAppBean parseJson(String json) {
        return new UpdateAppBean();
    }

    /** Offers the new version; accepting opens its download. */
    protected void hasNewApp(final UpdateAppBean bean, final UpdateAppManager manager) {
        AlertDialog.Builder b = new AlertDialog.Builder(manager.activity)
                .setTitle("V" + bean.getNewVersion())
                .setMessage(bean.getUpdateLog())
                .setCancelable(!bean.isConstraint())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        manager.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bean.getApkFileUrl())));
                    }
                });
        if (!bean.isConstraint())
            b.setNegativeButton(android.R.string.cancel, null);
        b.show();
    }

    public void noNewApp(String error) {
    }

    public void onBefore() {
    }

    public void onAfter() {
    }
}
