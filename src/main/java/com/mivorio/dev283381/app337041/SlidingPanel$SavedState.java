/*
 * Stores a SlidingPanel's open flag during view state saving. The int is written after the
 * parent's state and read back in the same order.
 */
package com.mivorio.dev283381.app337041;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {

	/**
	 * 1 means open and 0 means closed, as written by SlidingPanel.
	 */
	int state;

	SlidingPanel$SavedState(Parcelable superState) {
		super(superState);
	}

	private SlidingPanel$SavedState(Parcel in) {
		super(in);
		state = in.readInt();
	}

	/**
	 * The marker is ignored. This constructor gives non-private access to the private Parcel
	 * constructor.
	 */
	SlidingPanel$SavedState(Parcel in, byte marker) {
		this(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(state);
	}

	/**
	 * Parcelable requires this static CREATOR field for rebuilding instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();

}
