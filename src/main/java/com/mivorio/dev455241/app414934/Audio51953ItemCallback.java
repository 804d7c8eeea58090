/*
 * Passes an item selection from a dialog to owner.showTrackInfo for the item it was built with;
 * for error codes -3 and -1 it stores the reason in owner.lastBadHtml and ignores every other
 * code.
 */
package com.mivorio.dev455241.app414934;

final class Audio51953ItemCallback implements DialogCallbacks.ItemCallback {
	Audio51953ItemCallback(Audio51953 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onItemSelected(ItemSelection selection) {
		owner.showTrackInfo(item, selection);
	}

	@Override
	public final void onItemError(String reason, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = reason;
				break;
			default:
		}
	}

	final Audio51953 owner;
	final AudioItem item;
}
