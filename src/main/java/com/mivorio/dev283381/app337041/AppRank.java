package com.mivorio.dev283381.app337041;

import android.content.pm.ResolveInfo;

/**
 * An activity that takes the chooser's intent, with the weight its history gives it. Sorting
 * puts the heaviest first.
 */
final class AppRank implements Comparable<AppRank> {
    final ResolveInfo resolveInfo;
    float weight;

    AppRank(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    @Override
    public int compareTo(AppRank other) {
        return Float.compare(other.weight, weight);
    }
}
