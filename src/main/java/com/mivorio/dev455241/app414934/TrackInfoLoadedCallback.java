/*
 * Takes fetched TrackInfo for one item, copies it into the Audio51952 track info fields and shows
 * dialog 2; the list is refreshed after the fields are set.
 */
package com.mivorio.dev455241.app414934;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio51952 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio51952 audio51952, AudioItem audioItem) {
        super();
        outer = audio51952;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        outer.removeDialog(3);
        outer.stopRefreshProgress();
        outer.  trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year empty.
        if (ti != null) {
            outer.  trackInfoArtist = ti.artist;
            outer.  trackInfoAlbum = ti.album;
            outer.  trackInfoYear = ti.year;
        } else {
            outer.  trackInfoArtist = "";
            outer.  trackInfoAlbum = "";
            outer.  trackInfoYear = "";
        }
        // Shoutcast is always empty here, and the description comes from the item rather than from
        // TrackInfo.
        outer. trackInfoShoutcast = "";
        outer. trackInfoDescription = item.desc;
        outer.showingTrackInfo = true;
        outer.refreshList();
        outer.showDialog(2);
    }

}
