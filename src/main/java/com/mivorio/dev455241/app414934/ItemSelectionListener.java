/*
 * Passes dialog callbacks to the Audio51952 it was built with: a selection shows track info for
 * the stored item, and some errors record the returned HTML.
 */
package com.mivorio.dev455241.app414934;

final class ItemSelectionListener implements DialogCallbacks.ItemCallback {
    final Audio51952 outer;
    final AudioItem item;

    ItemSelectionListener(Audio51952 audio51952, AudioItem audioItem) {
        super();
        outer = audio51952;
        item = audioItem;
    }

    @Override
    public final void onItemSelected(ItemSelection selection) {
        outer.showTrackInfo(item, selection);
    }

    /**
     * Any other error code leaves lastBadHtml holding its previous value.
     */
    @Override
    public final void onItemError(String lastHtml, int errorCode) {
        // Keep the response text only for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            outer. lastBadHtml = lastHtml;
        }
    }
}
