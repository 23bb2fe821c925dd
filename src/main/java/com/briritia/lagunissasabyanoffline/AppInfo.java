package com.briritia.lagunissasabyanoffline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app read from the package manager.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The versionName of the manifest, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The theme the screen runs with: its own, else the app's.
     */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: fall back to the app's theme
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The name shown for the screens themed with themeId: the label of the first such screen,
     * which is the app's label unless the screen has its own.
     */
    public static String getAppName(Context context, int themeId) {
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo[] activities =
                    pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null) {
                for (ActivityInfo info : activities) {
                    if (info.getThemeResource() == themeId) {
                        return info.loadLabel(pm).toString();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // fall back to the app's label
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
