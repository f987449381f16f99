/*
 * Shows track info from the item alone: closes dialog 3, clears the current task and item, takes
 * title and description from the item, blanks the other fields and opens dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class AltShowTrackInfoTask implements Runnable {
  @Override
  public void run() {
    radio.removeDialog(3);

    radio.currentTask = null;

    radio.trackInfoItem = null;

    radio.trackInfoTitle = item.getTitle();
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();

    radio.trackInfoScrollY = 0;

    radio.showingTrackInfo = true;

    radio.showDialog(2);
  }

  AltShowTrackInfoTask(
    final Radio56366 radio, final AudioItem item){
    this.radio = radio;this.item = item;}
  final AudioItem item;
  final Radio56366 radio;
}
