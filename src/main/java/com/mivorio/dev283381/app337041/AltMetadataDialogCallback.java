/*
 * Takes track info for one item, closes dialog 3, fills the activity's track-info fields from the
 * item and the info, and opens dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class AltMetadataDialogCallback implements TrackInfoListener {
  @Override
  public void onTrackInfo(final TrackInfo info) {
    radio.removeDialog(3);

    radio.currentTask = null;

    radio.trackInfoTitle = item.getTitle();
    // A null info leaves artist, album and year as empty strings rather than null.
    if (info != null) {
      radio.trackInfoArtist = info.getArtist();
      radio.trackInfoAlbum = info.getAlbum();
      radio.trackInfoYear = info.getYear();
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();

    // Offset 0 makes AltScrollToPositionTask show the new info from the top.
    radio.trackInfoScrollY = 0;

    radio.showingTrackInfo = true;
    radio.trackInfoItem = null;

    radio.showDialog(2);
  }

  AltMetadataDialogCallback(
    final Radio56366 radio, final AudioItem item){
    this.radio = radio;this.item = item;}
  final AudioItem item;
  final Radio56366 radio;
}
