/*
 * Takes track info for one item, closes dialog 3, fills the activity's track fields from the item
 * and the info, and opens dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class MetadataDialogCallback implements TrackInfoListener {
  @Override
  public void onTrackInfo(final TrackInfo info) {
    radio.removeDialog(3);

    radio.pendingTask = null;

    radio.trackTitle = item.getTitle();
    // A null info leaves artist, album and year as empty strings rather than null.
    if (info != null) {
      radio.trackArtist = info.getArtist();
      radio.trackAlbum = info.getAlbum();
      radio.trackYear = info.getYear();
    } else {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.getDescription();

    radio.trackInfoScrollY = 0;

    radio.showingTrackInfo = true;
    radio.trackInfoItem = null;

    radio.showDialog(2);
  }

  MetadataDialogCallback(
    final Radio56365 radio, final AudioItem item){
    this.radio = radio;this.item = item;}
  final AudioItem item;
  final Radio56365 radio;
}
