/*
 * Relays data-set events to the adapter held by the given view: onChanged becomes
 * notifyDataSetChanged and onInvalidated becomes notifyDataSetInvalidated, so that adapter's own
 * listeners refresh too.
 */
package com.mivorio.dev283381.app337041;

import android.database.DataSetObserver;

final class ActivityChooserDataObserver extends DataSetObserver {
    final ActivityChooserView view;

    ActivityChooserDataObserver(ActivityChooserView view) {
        super();
        this.view = view;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        view.adapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        view.adapter.notifyDataSetInvalidated();
    }
}
