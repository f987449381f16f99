/*
 * Tests ShareActionProvider's submenu and the ActivityChooserView it creates, against five share
 * targets registered with the package manager for text/plain sends. Each test first points the
 * provider at its own history file and sets a share intent; choosing an app starts it and records
 * the choice in that file, and the ranking of later lists follows from what was recorded. The menu
 * test also checks that the ranking is read back from the file itself.
 */
package com.mivorio.dev283381.app337041;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {
    private Activity activity;
    private ShareActionProvider provider;

    /** Five apps take text/plain shares: app1 … app5, listed in that order until chosen. */
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        for (int i = 1; i <= 5; i++) {
            // No label is registered, so the titles asserted below are the component class names.
            ComponentName app = new ComponentName("com.example.app" + i, "com.example.app" + i + ".Share");
            packageManager.addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(app, filter);
        }
        provider = new ShareActionProvider(activity);
    }

    /**
     * Each test passes its own history file name, so one test's choices do not rank apps in
     * another.
     */
    private void share(String historyFileName) {
        provider.setShareHistoryFileName(historyFileName);
        provider.setShareIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listening to"));
    }

    private static String packageOf(Intent intent) {
        return intent.getComponent().getPackageName();
    }

    @Test
    public void shareMenuListsTheAppsAndRanksTheChosenFirst() throws Exception {
        share("share_history_menu.xml");
        // Preparing fills the submenu with four rows: the first three apps, then a "see all" item
        // whose own submenu holds all five.
        SubMenu menu = new MenuBuilder(activity).addSubMenu("Share");
        provider.onPrepareSubMenu(menu);

        assertEquals(5, menu.size());
        assertEquals("com.example.app1.Share", menu.getItem(0).getTitle().toString());
        SubMenu seeAll = menu.getItem(4).getSubMenu();
        assertEquals(activity.getString(R.string.activity_chooser_view_see_all), menu.getItem(4).getTitle().toString());
        assertEquals(5, seeAll.size());

        ((MenuItemImpl) seeAll.getItem(4)).invoke();
        assertEquals("com.example.app5", packageOf(shadowOf(activity).getNextStartedActivity()));
        provider.onPrepareSubMenu(menu);
        assertEquals("com.example.app5.Share", menu.getItem(0).getTitle().toString());

        // The choice is in the history file: another model read from it ranks app5 first too.
        File history = activity.getFileStreamPath("share_history_menu.xml");
        // Files.copy throws if the copy already exists, so the target name must be unused.
        Files.copy(history.toPath(), activity.getFileStreamPath("share_history_copy.xml").toPath());
        share("share_history_copy.xml");
        provider.onPrepareSubMenu(menu);
        assertEquals("com.example.app5.Share", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void actionViewOffersTheChosenAppAndSeeAllShowsTheRest() {
        share("share_history_view.xml");
        // With an empty history, no app is the default yet, so the default button is gone.
        ActivityChooserView view = (ActivityChooserView) provider.onCreateActionView();
        activity.setContentView(view);
        View defaultButton = view.findViewById(R.id.abs__default_activity_button);
        assertEquals(View.GONE, defaultButton.getVisibility());

        // The collapsed popup has four rows, the last of which expands the list to all five apps;
        // row 2 of the expanded list is app3.
        view.findViewById(R.id.abs__expand_activities_button).performClick();
        ListView list = view.getListPopupWindow().getListView();
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 3, 3);
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals("com.example.app3", packageOf(shadowOf(activity).getNextStartedActivity()));

        // app3 is now the default button's, and the list leaves it out.
        assertEquals(View.VISIBLE, defaultButton.getVisibility());
        defaultButton.performClick();
        assertEquals("com.example.app3", packageOf(shadowOf(activity).getNextStartedActivity()));
        view.findViewById(R.id.abs__expand_activities_button).performClick();
        list = view.getListPopupWindow().getListView();
        // With app3 on the default button, the four collapsed rows leave it out, so row 0 is app1.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("com.example.app1", packageOf(shadowOf(activity).getNextStartedActivity()));
        // Three choices were recorded: app3 from the list, app3 from the default button and app1,
        // so the history size is 3.
        assertEquals(3, view.adapter.getDataModel().getHistorySize());
    }
}
