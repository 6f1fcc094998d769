package com.mivorio.dev455392.app969479;

/**
 * A null TrackInfo leaves artist, album and year blank. Shoutcast is always blank. Fields are
 * filled before the dialog is refreshed and shown.
 */
final class Audio529126TrackInfoCallback implements TrackInfoCallback
{

 Audio529126TrackInfoCallback(final com.mivorio.dev455392.app969479.Audio529126 mainActivity, 
   final AudioItem audioItem)
 {
  applicationObj = mainActivity;
  item = audioItem;
 }

 @Override
 public void onInfoReceived(TrackInfo i)
 {
  // Dialog 3 is replaced by the track info dialog 2
  applicationObj.removeDialog(3);
  applicationObj.endTrackInfoRequest();
  applicationObj.trackInfoTitle = item.title;
  if (i != null) {
   applicationObj.trackInfoArtist = i.artist;
   applicationObj.trackInfoAlbum = i.album;
   applicationObj.trackInfoYear = i.year;
  }
  else {
	  applicationObj.trackInfoArtist = "";
	  applicationObj.trackInfoAlbum = "";
	  applicationObj.trackInfoYear = "";	  
  }
  applicationObj.trackInfoShoutcast = "";
  applicationObj.trackInfoDescription = item.description;
  applicationObj.refreshTrackInfoDialog();
  applicationObj.showingTrackInfo = true;
  applicationObj.prepareTrackInfoDialog();
  applicationObj.showDialog(2);
 }

 private final com.mivorio.dev455392.app969479.Audio529126 applicationObj;
 private final AudioItem item;
}
