/*
 * A Runnable that ends the wait on dialog 3 of an Audio51950: it stops the refresh progress,
 * refreshes the list, and opens dialog 2 for the item with only its title and description filled
 * in.
 */
package com.mivorio.dev455241.app414934;

final class Audio51950ShowInfoRunnable implements Runnable
{
  final Audio51950 audio;
  final AudioItem item;

  Audio51950ShowInfoRunnable(Audio51950 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopRefreshProgress();
    this.audio.refreshList();
    // Shows the same dialog as a track info result with no info. Only title and description come
    // from the item, and every other field is cleared.
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.desc;
    // The fields and the flag are all set before showDialog(2), so the dialog opens with them
    // already in place.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
