package com.mivorio.dev283381.app337041;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/** The screens' shared action-bar set-up and menu fallback. */
public final class ActionBarHelper {
    private ActionBarHelper() {
    }

    /** The screen's theme resource as the manifest gives it, or 0. */
    public static int getThemeStyle(Activity activity) {
        try {
            return activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Shows the screen's title on the bar; the theme gives the bar its look. */
    public static void applyTheme(ActionBar actionBar, int themeStyle) {
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(true);
    }

    public static void setHomeEnabled(ActionBar actionBar, boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** The screen's label, the station's name. */
    public static String getActivityTitle(Activity activity, int themeStyle) {
        CharSequence title = activity.getTitle();
        return title == null ? "" : title.toString();
    }

    /** Handles what a screen left: Home closes the screen. */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return false;

        activity.finish();
        return true;
    }
}
