package com.mivorio.dev283381.app337041;

import android.widget.ScrollView;

/**
 * Scroll to offset runnable.
 */
final class ScrollToOffsetRunnableAlt implements Runnable {
	/** Radio. */
	final Radio56345 radio;

	/** The scroll view. */
	final ScrollView scrollView;

	/**
	 * Instantiates a new scroll to offset runnable.
	 * 
	 * @param parentRadio
	 *            the parent radio
	 * @param parentScrollView
	 *            the parent scroll view
	 */
	ScrollToOffsetRunnableAlt(final Radio56345 parentRadio,
			final ScrollView parentScrollView) {
		super();
		this.radio = parentRadio;
		this.scrollView = parentScrollView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Reads trackInfoScrollY when run rather than when built, so the latest saved offset is
		// used. The horizontal position is always set to zero.
		this.scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
