/*
 * Callback contract that receives two untyped lists together: artist items and track items.
 */
package com.mivorio.dev283381.app337041;

import java.util.List;

public interface TrackListsListener {
	void onTrackListsChanged(List artistItems, List trackItems);
}
