/*
 * Reorders app entries by weighted usage history: each entry's weight is reset, matching history
 * weights are added with decay, and the list is then sorted in place by AppRank's own ordering.
 */
package com.mivorio.dev283381.app337041;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Ranks apps by a decaying historical measure
final class DecayingAppRanker implements TrackListsListener
{
	private final ChooserDataModel context;
	private final Map scores;
	
	private DecayingAppRanker(ChooserDataModel context)
	{
		this.context = context;
		scores = new HashMap();
	}
	
	/**
	 * The byte argument is ignored.
	 */
	DecayingAppRanker(ChooserDataModel context, byte b)
	{
		this(context);
	}
	
	@Override
	public final void onTrackListsChanged(List highlightedList, List historyList)
	{
		Map scores = this.scores;
		scores.clear();
		int numApps = highlightedList.size();
		for(int i=0; i<numApps; ++i) {
			AppRank appRank = (AppRank)highlightedList.get(i);
			appRank.weight = 0.0F;
			// If two entries share a package name, the later one replaces the earlier in the map,
			// so the earlier keeps weight 0.
			scores.put(appRank.resolveInfo.activityInfo.packageName, appRank);
		}

		float decayRate = 1.0F;
		int numHistory = historyList.size();
		// History is read from its end; each match adds its weight times a factor that shrinks by
		// 0.95 per match, e.g. three matches of weight 1 give 1 + 0.95 + 0.9025 = 2.8525. Unknown
		// packages add nothing and leave the factor unchanged.
		for(int i=numHistory-1; i>=0; --i) {
			ActivityTimeWeight aw = (ActivityTimeWeight)historyList.get(i);
			AppRank appRank = (AppRank)scores.get(aw.activity.getPackageName());
			if(appRank != null) {
				appRank.weight += decayRate*aw.weight;
				decayRate *= 0.95F;
			}
		}

		Collections.sort(highlightedList);
	}
}
