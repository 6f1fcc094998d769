/*
 * Callback that fills the activity's track info fields from a received TrackInfo and the audio
 * item, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev455392.app969479;

final class Audio529126TrackInfoCallback implements TrackInfoCallback
{

 Audio529126TrackInfoCallback(final Audio529126 mainActivity, 
   final AudioItem audioItem)
 {
  activity = mainActivity;
  item = audioItem;
 }

 @Override
 public void onInfoReceived(TrackInfo trackInfo)
 {
  // Dialog 3 is replaced by the track info dialog 2
  activity.removeDialog(3);
  activity.endTrackInfoRequest();
  activity.trackInfoTitle = item.title;
  // A null TrackInfo still shows the dialog, with artist, album and year set to empty strings so
  // no values from an earlier request remain.
  if (trackInfo != null) {
   activity.trackInfoArtist = trackInfo.artist;
   activity.trackInfoAlbum = trackInfo.album;
   activity.trackInfoYear = trackInfo.year;
  }
  else {
	  activity.trackInfoArtist = "";
	  activity.trackInfoAlbum = "";
	  activity.trackInfoYear = "";	  
  }
  activity.trackInfoShoutcast = "";
  activity.trackInfoDescription = item.description;
  activity.refreshTrackInfoDialog();
  activity.showingTrackInfo = true;
  activity.prepareTrackInfoDialog();
  activity.showDialog(2);
 }

 private final Audio529126 activity;
 private final AudioItem item;
}
