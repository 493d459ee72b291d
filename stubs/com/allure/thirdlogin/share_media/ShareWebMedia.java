/* Stand-in for the third-party sign-in and share SDK (QQ, WeChat): no such app can be reached here, so sign-in and share report an error to the caller. */
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

public class ShareWebMedia {
    String title = "", description = "", webPageUrl = "";
    Bitmap thumb;

    public void setTitle(String t) { title = t; }
    public void setDescription(String d) { description = d; }
    public void setWebPageUrl(String u) { webPageUrl = u; }
    public void setThumb(Bitmap b) { thumb = b; }
}
