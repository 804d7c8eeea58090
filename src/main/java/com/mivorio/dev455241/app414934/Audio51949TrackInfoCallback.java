/*
 * Takes the TrackInfo fetched for one AudioItem and shows it in dialog 2 of its Audio51949. The
 * item always supplies the title and description, the result supplies the artist, album and year
 * when it is not null, and the shoutcast field is blanked. The progress is stopped first, and the
 * list is refreshed just before the dialog opens.
 */
package com.mivorio.dev455241.app414934;

final class Audio51949TrackInfoCallback implements TrackInfoCallback
{
  final Audio51949 audio;
  final AudioItem item;

  Audio51949TrackInfoCallback(Audio51949 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the results are shown in dialog 2 at the end.
    this.audio.removeDialog(3);
    this.audio.stopRefreshProgress();
    this.audio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year so values from an earlier track are not shown.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.desc;
    // The display is refreshed after every field is set, and before showingTrackInfo is raised and
    // the list is refreshed.
    this.audio.updateTrackInfoDisplay();
    this.audio.showingTrackInfo = true;
    this.audio.refreshList();
    this.audio.showDialog(2);
  }
}
