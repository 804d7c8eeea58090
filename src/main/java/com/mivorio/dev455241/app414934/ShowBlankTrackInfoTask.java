/*
 * Runnable that shows track info for an item without fetched details: it removes dialog 3, stops
 * the refresh progress, refreshes the list, then fills the fields from the item.
 */
package com.mivorio.dev455241.app414934;

final class ShowBlankTrackInfoTask implements Runnable {
    final Audio51952 outer;
    final AudioItem item;

    ShowBlankTrackInfoTask(Audio51952 audio51952, AudioItem audioItem) {
        super();
        outer = audio51952;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopRefreshProgress();
        outer.refreshList();
        outer.trackInfoTitle = item.title;
        // These fields are set to empty strings so values left from a previously shown track do
        // not appear.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.desc;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
