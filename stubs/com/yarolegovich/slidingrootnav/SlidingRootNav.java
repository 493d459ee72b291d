/* Replacement for the SlidingRootNav drawer library (not served here): the menu behind the content, the content moved aside to open it. */
package com.yarolegovich.slidingrootnav;

import android.view.View;
import android.widget.FrameLayout;

public class SlidingRootNav {
    final View root;
    final View shield;
    final int dragDistance;
    final float scale;
    final boolean contentClickable;
    boolean opened, locked;

    SlidingRootNav(View root, FrameLayout layout, int dragDistance, float scale, boolean contentClickable) {
        this.root = root;
        this.dragDistance = dragDistance;
        this.scale = scale;
        this.contentClickable = contentClickable;
        shield = new View(root.getContext());
        shield.setVisibility(View.GONE);
        shield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu(true);
            }
        });
        layout.addView(shield, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void move(boolean open, boolean animated) {
        opened = open;
        float x = open ? dragDistance : 0, s = open ? scale : 1;
        if (animated) {
            root.animate().translationX(x).scaleX(s).scaleY(s).setDuration(250).start();
        } else {
            root.setTranslationX(x);
            root.setScaleX(s);
            root.setScaleY(s);
        }
        shield.setTranslationX(x);
        shield.setVisibility(open && !contentClickable ? View.VISIBLE : View.GONE);
    }

    /** Moves the content aside to show the menu, unless locked. */
    public void openMenu(boolean animated) {
        if (!locked)
            move(true, animated);
    }

    public void closeMenu(boolean animated) {
        move(false, animated);
    }

    public boolean isMenuOpened() {
        return opened;
    }

    public boolean isMenuClosed() {
        return !opened;
    }

    /** A locked menu stays closed. */
    public void setMenuLocked(boolean locked) {
        this.locked = locked;
        if (locked && opened)
            closeMenu(false);
    }
}
