package com.mivorio.dev283381.app337041;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

/**
 * Starts the activity of a clicked share sub-menu item (the item id is its index in the model),
 * which the model records in the share history.
 */
final class ShareHistoryListener implements MenuItem.OnMenuItemClickListener {
    final ShareActionProvider provider;

    ShareHistoryListener(ShareActionProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final ChooserDataModel dataModel = ChooserDataModel.get(provider.context, provider.historyFileName);
        final Intent launchIntent = dataModel.chooseActivity(item.getItemId());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            provider.context.startActivity(launchIntent);
        }
        return true;
    }
}
