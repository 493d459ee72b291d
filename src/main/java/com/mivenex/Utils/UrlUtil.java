package com.mivenex.Utils;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;

public class UrlUtil {
    /** Hands a map app's route link from a web page to that app. */
    public static void parse(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            ConfigActivity.topActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
