/*
 * Forwards each chosen activity from the chooser data model to the provider's history observer,
 * and returns the observer's answer to the model.
 */
package com.mivorio.dev283381.app337041;

import android.content.Intent;

/**
 * Passes the model's choices on to the provider's history observer.
 */
final class ShareModelObserver implements ModelListener {
    final ShareActionProvider provider;

    ShareModelObserver(ShareActionProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean onChooseActivity(ChooserDataModel host, Intent intent) {
        // The observer is read on each call, so later changes to it apply.
        if (provider.historyObserver != null) {
            return provider.historyObserver.onShareTargetSelected(provider, intent);
        }
        return false;
    }
}
