/*
 * Picks a launcher entry by matching the -Dscreen suffix, starts the Host, and builds that
 * activity through its whole startup. It then pumps until the list has an adapter and prints the
 * title, the rows, the control row and the playing title. Host.stop runs in finally, so the
 * station server is shut down even when a step throws.
 */
package com.mivorio.dev283381.app337041;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in its host, as the README says: resolves the manifest's launcher entries, starts
 * the one named by -Dscreen (default: the first) as Android would, and prints what it shows.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentActivities(main, 0);
        // With the empty default, the suffix is ".", which no activity name ends with, so the
        // first entry is kept. If several entries match, the last one wins.
        String wanted = System.getProperty("screen", "");
        // Throws if the manifest has no launcher entry for the package.
        ResolveInfo entry = entries.get(0);
        for (ResolveInfo e : entries)
            if (e.activityInfo.name.endsWith("." + wanted))
                entry = e;

        Host.start();
        try {
            Class<? extends Activity> screenClass = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // Every launcher screen must be a SherlockListActivity, or this cast fails.
            SherlockListActivity screen = (SherlockListActivity) Robolectric
                .buildActivity(screenClass, new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name))
                .setup().get();
            // The result of pumpUntil is ignored. After 10 s it gives up, the adapter may still be
            // null, and the loop below allows for that.
            Host.pumpUntil(() -> screen.getListAdapter() != null);

            System.out.println("Screen:   " + screen.getSupportActionBar().getTitle());
            ListAdapter rows = screen.getListAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++)
                System.out.println("Row " + i + ":    " + texts(rows.getView(i, null, screen.getListView())));
            // The play button's parent is the row of controls.
            System.out.println("Controls: " + texts(screen.findViewById(R.id.play).getParent()));
            System.out.println("Playing:  " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        } finally {
            Host.stop();
        }
    }

    /** The visible texts and control names of a view tree. */
    private static String texts(Object view) {
        StringBuilder out = new StringBuilder();
        // Takes Object because getParent returns a ViewParent. Hidden views are skipped along with
        // all their children.
        View v = (View) view;
        if (v.getVisibility() != View.VISIBLE)
            return "";
        // TextViews print their text, other leaf views print their content description, and groups
        // only recurse.
        if (v instanceof TextView)
            out.append('[').append(((TextView) v).getText()).append("] ");
        else if (!(v instanceof ViewGroup) && v.getContentDescription() != null)
            out.append('[').append(v.getContentDescription()).append("] ");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
