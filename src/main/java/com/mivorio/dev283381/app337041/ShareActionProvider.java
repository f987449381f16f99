/*
 * An ActionBarSherlock action provider for sharing. Its action view is an ActivityChooserView
 * bound to the ChooserDataModel for historyFileName, and its submenu lists share targets from the
 * same model. Each method looks the model up again with ChooserDataModel.get(context,
 * historyFileName), so changing the file name switches which model later calls use. Clicks on
 * submenu items go to a single ShareHistoryListener.
 */
package com.mivorio.dev283381.app337041;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.SubMenu;

public class ShareActionProvider extends ActionProvider
{

	/**
	 * The default maximum number of activities shown in the sub-menu.
	 */
	private static final int DEFAULT_MAX_VISIBLE_ACTIVITIES = 4;

	/**
	 * Set outside this class; setShareHistoryFileName attaches the model listener only when this
	 * is non-null.
	 */
	HistoryObserver historyObserver;

	private ModelListener modelListener;

	private int maxVisibleActivities;

	private final ShareHistoryListener defaultListener;

	/**
	 * Starts as share_history.xml and selects which ChooserDataModel every lookup returns.
	 */
	String historyFileName;

	final Context context;

	/**
	 * Creates a new instance.
	 * @param context
	 *            Context for accessing resources.
	 */
	public ShareActionProvider(final Context context)
	{
		super(context);

		this.maxVisibleActivities = DEFAULT_MAX_VISIBLE_ACTIVITIES;
		this.defaultListener = new ShareHistoryListener(this);
		this.historyFileName = "share_history.xml";

		this.context = context;
	}

	/**
	 * The intent goes to the model for the current file name, so changing the file name afterwards
	 * leaves it on the old model.
	 */
	public final void setShareIntent(final Intent shareIntent)
	{
		final ChooserDataModel dataModel = ChooserDataModel.get(context, historyFileName);
		dataModel.setIntent(shareIntent);
	}

	public final void setShareHistoryFileName(final String shareHistoryFileName)
	{
		this.historyFileName = shareHistoryFileName;

		// The model listener is only attached once an observer exists.
		if (historyObserver != null)
		{
			// One ShareModelObserver is created lazily and reused for every later model.
			if (modelListener == null)
			{
				modelListener = new ShareModelObserver(this);
			}
			final ChooserDataModel dataModel = ChooserDataModel.get(context, historyFileName);
			dataModel.setModelListener(modelListener);
		}
	}

	@Override
	public boolean hasSubMenu()
	{
		// We always have a submenu to show the rest of the activities.
		return true;
	}

	@Override
	public View onCreateActionView()
	{
		final ChooserDataModel dataModel = ChooserDataModel.get(context, historyFileName);

		final ActivityChooserView chooserView = new ActivityChooserView(context);

		chooserView.setDataModel(dataModel);

		TypedValue outTypedValue = new TypedValue();
		// Resolves the theme attribute to a drawable resource ID for the overflow button.
		context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, outTypedValue, true);
		chooserView.setExpandActivityOverflowButtonDrawable(context.getResources().getDrawable(outTypedValue.resourceId));
		chooserView.setProvider(this);
		chooserView.setDefaultActionButtonContentDescription(R.string.abs__shareactionprovider_share_with_application);
		chooserView.setExpandActivityOverflowButtonContentDescription(R.string.abs__shareactionprovider_share_with);

		return chooserView;
	}

	@Override
	public void onPrepareSubMenu(final SubMenu subMenu)
	{
		// Remove the previously added items.
		subMenu.clear();

		final ChooserDataModel dataModel = ChooserDataModel.get(context, historyFileName);
		final PackageManager packageManager = context.getPackageManager();

		final int listItemCount = dataModel.getActivityCount();
		// For example, with 6 activities and the maximum of 4, the first 4 are shown directly and
		// all 6 go into a "see all" submenu.
		final int maxListItemCount = Math.min(listItemCount, maxVisibleActivities);

		// Populate the sub-menu with "shown" activities.
		for (int i = 0; i < maxListItemCount; i++)
		{
			final ResolveInfo resolveInfo = dataModel.getActivity(i);
			subMenu.add(0, i, i, resolveInfo.loadLabel(packageManager)).setIcon(resolveInfo.loadIcon(packageManager)).setOnMenuItemClickListener(defaultListener);
		}

		// If not all activities are shown create an "all" sub-menu.
		if (maxListItemCount < listItemCount)
		{
			// Its item ID and order equal maxListItemCount (4 in that example), placing it after
			// the directly shown items.
			final SubMenu allSubMenu = subMenu.addSubMenu(0, maxListItemCount, maxListItemCount, context.getString(R.string.activity_chooser_view_see_all));

			// The full list repeats the activities already shown, with IDs starting again at 0, so
			// in both menus an item's ID is its index in the model.
			for (int i = 0; i < listItemCount; i++)
			{
				final ResolveInfo resolveInfo = dataModel.getActivity(i);
				allSubMenu.add(0, i, i, resolveInfo.loadLabel(packageManager)).setIcon(resolveInfo.loadIcon(packageManager)).setOnMenuItemClickListener(defaultListener);
			}
		}
	}
}
