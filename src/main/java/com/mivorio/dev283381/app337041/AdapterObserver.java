/*
 * Forwards each data-set change notification to the ActivityChooserView it was built with, after
 * the base class handling, by calling its onDataSetChanged.
 */
package com.mivorio.dev283381.app337041;

import android.database.DataSetObserver;

final class AdapterObserver extends DataSetObserver {
	final ActivityChooserView view;

	AdapterObserver(ActivityChooserView activity) {
		super();
		this.view = activity;
	}

	public final void onChanged() {
		super.onChanged();

		this.view.onDataSetChanged();
	}
}
