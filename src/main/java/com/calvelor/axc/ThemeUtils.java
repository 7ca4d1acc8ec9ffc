package com.calvelor.axc;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app theme and from the toolbar theme.
 */
public class ThemeUtils {

    /**
     * Resolves a reference attribute of the context's theme.
     * @param context the themed context.
     * @param attr the attribute.
     * @return the resource id it names, 0 if the theme lacks it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * @param context the base context.
     * @param styleResId a theme style.
     * @return a context themed with that style.
     */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /**
     * @param themed a themed context.
     * @return the theme's primary text colour.
     */
    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * @param themed a themed context.
     * @param fallback the colour to return if the theme lacks one.
     * @return the theme's secondary text colour.
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Resolves a colour attribute of the context's theme.
     * @param context the themed context.
     * @param attr the attribute.
     * @return the colour, 0 if the theme lacks it.
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
