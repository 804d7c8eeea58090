/*
 * Receives fetched track info, closes dialog 3 and stops refresh progress, then fills the owner's
 * track-info fields: artist, album and year come from ti, title and description from the item, and
 * shoutcast is blanked, before refreshing the list and showing dialog 2.
 */
package com.mivorio.dev455241.app414934;

final class Audio51953TrackInfoCallback implements TrackInfoCallback {
	Audio51953TrackInfoCallback(Audio51953 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.stopRefreshProgress();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the three fields set to empty strings.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.desc;
		owner.showingTrackInfo = true;
		owner.refreshList();
		owner.showDialog(2);
	}

	final Audio51953 owner;
	final AudioItem item;
}
