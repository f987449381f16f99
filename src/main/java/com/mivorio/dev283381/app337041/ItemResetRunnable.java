/*
 * After closing dialog 3, fills the track-info fields from the item alone, with artist, album,
 * year and shoutcast text left empty, then opens dialog 2 at scroll position 0.
 */
package com.mivorio.dev283381.app337041;

final class ItemResetRunnable implements Runnable {
    final AudioItem item;
    final Radio56361 activity;

    ItemResetRunnable(final Radio56361 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        // Here the task is cleared before the fields are set and before the flag is raised.
        activity.currentTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        // The offset is reset to 0 so the newly shown dialog starts at the top rather than at an
        // earlier offset.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
