package com.calvelor.axc;

import android.content.Context;

/**
 * The app name that the share texts fall back to.
 */
public class AppSettings {

    /**
     * @param context a context.
     * @return the string id of the app name.
     */
    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    /**
     * @param context a context.
     * @param appNameId the id from {@link #getAppNameId(Context)}.
     * @return the app name.
     */
    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
