/* Replacement for the SlidingRootNav drawer library (not served here): the menu behind the content, the content moved aside to open it. */
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingRootNavBuilder {
    final Activity activity;
    View menu;
    int dragDistanceDp = 180;
    float scale = 1;
    boolean contentClickable = true;

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withMenuView(View menu) { this.menu = menu; return this; }
    public SlidingRootNavBuilder withContentClickableWhenMenuOpened(boolean c) { contentClickable = c; return this; }
    public SlidingRootNavBuilder withDragDistance(int dp) { dragDistanceDp = dp; return this; }
    public SlidingRootNavBuilder withRootViewScale(float s) { scale = s; return this; }
    public SlidingRootNavBuilder withRootViewYTranslation(int dp) { return this; }

    /** Puts the menu behind the activity's content. */
    public SlidingRootNav inject() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        content.removeView(root);
        FrameLayout layout = new FrameLayout(activity);
        FrameLayout.LayoutParams match = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        if (menu != null)
            layout.addView(menu, match);
        layout.addView(root, new FrameLayout.LayoutParams(match));
        content.addView(layout, new FrameLayout.LayoutParams(match));
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dragDistanceDp,
                activity.getResources().getDisplayMetrics());
        return new SlidingRootNav(root, layout, px, scale, contentClickable);
    }
}
