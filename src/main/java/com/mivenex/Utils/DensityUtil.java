package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Screen units, colours and the drawn backgrounds ("layers") of the configuration. A layer node
 * holds "color" (fill), "border" (border colour), "width" (border width, dp) and "radius" (corner
 * radius, dp); its "press" and "disable" children describe the pressed and disabled states.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /** "rrggbb" (or "#rrggbb") as an opaque colour; "aarrggbb" keeps its alpha. */
    public static int getRgb(String color) {
        String c = color.trim();
        if (c.startsWith("#"))
            c = c.substring(1);
        try {
            long v = Long.parseLong(c, 16);
            return c.length() > 6 ? (int) v : (int) (0xFF000000L | v);
        } catch (NumberFormatException e) {
            return Color.BLACK;
        }
    }

    /** "aarrggbb" with its alpha; six digits are opaque. */
    public static int getArgb(String color) {
        return getRgb(color);
    }

    public static Drawable getLayer(TreeNode layer) {
        GradientDrawable d = new GradientDrawable();
        Context ctx = MyApplication.getInstance();
        if (!layer.get("color").isEmpty())
            d.setColor(getRgb(layer.get("color")));
        else
            d.setColor(Color.TRANSPARENT);
        if (!layer.get("border").isEmpty())
            d.setStroke(dip2px(ctx, Math.max(layer.getFloat("width"), 1)), getRgb(layer.get("border")));
        d.setCornerRadius(dip2px(ctx, layer.getFloat("radius")));
        return d;
    }

    /** The pressed look: the "press" child where given, else the layer darkened. */
    public static Drawable getLayerPress(TreeNode layer) {
        if (layer.has("press"))
            return getLayer(merged(layer, "press"));
        TreeNode dark = new TreeNode();
        dark.copy(layer);
        if (!layer.get("color").isEmpty()) {
            int c = getRgb(layer.get("color"));
            dark.set("color", String.format("%08X", Color.argb(Color.alpha(c),
                    Color.red(c) * 3 / 4, Color.green(c) * 3 / 4, Color.blue(c) * 3 / 4)));
        }
        return getLayer(dark);
    }

    private static TreeNode merged(TreeNode layer, String state) {
        TreeNode n = new TreeNode();
        n.copy(layer);
        n.copy(layer.node(state));
        return n;
    }

    /** Normal, pressed and disabled looks of a button. */
    public static Drawable getLayerStatus(TreeNode layer) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[] {android.R.attr.state_pressed}, getLayerPress(layer));
        if (layer.has("disable"))
            d.addState(new int[] {-android.R.attr.state_enabled}, getLayer(merged(layer, "disable")));
        d.addState(new int[] {}, getLayer(layer));
        return d;
    }

    /** A number's text without trailing zeros or a trailing dot: "12.50" gives "12.5". */
    public static String subZeroAndDot(String s) {
        if (s.indexOf('.') > 0) {
            s = s.replaceAll("0+$", "");
            s = s.replaceAll("\\.$", "");
        }
        return s;
    }
}
