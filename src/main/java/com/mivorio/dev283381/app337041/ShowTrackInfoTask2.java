/*
 * Shows track info from the item alone: closes dialog 3, clears the pending task and item, takes
 * title and description from the item, blanks the other fields and opens dialog 2.
 */
package com.mivorio.dev283381.app337041;

final class ShowTrackInfoTask2 implements Runnable {
  @Override
  public void run() {
    radio.removeDialog(3);

    radio.pendingTask = null;

    radio.trackInfoItem = null;

    radio.trackTitle = item.getTitle();
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.getDescription();

    radio.trackInfoScrollY = 0;

    radio.showingTrackInfo = true;

    radio.showDialog(2);
  }

  ShowTrackInfoTask2(
    final Radio56365 radio, final AudioItem item){
    this.radio = radio;this.item = item;}
  final AudioItem item;
  final Radio56365 radio;
}
