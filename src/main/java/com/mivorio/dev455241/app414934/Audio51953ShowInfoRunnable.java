/*
 * On the thread it is posted to, closes dialog 3, stops refresh progress, refreshes the list,
 * fills the owner's track-info fields from the item alone with artist, album, year and shoutcast
 * blanked, then shows dialog 2.
 */
package com.mivorio.dev455241.app414934;

final class Audio51953ShowInfoRunnable implements Runnable {
	Audio51953ShowInfoRunnable(Audio51953 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshProgress();
		owner.refreshList();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.desc;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio51953 owner;
	final AudioItem item;
}
