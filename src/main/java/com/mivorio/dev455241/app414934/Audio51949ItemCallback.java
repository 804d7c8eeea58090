/*
 * Passes a selection dialog's outcome for one AudioItem back to its Audio51949. A chosen selection
 * goes to showTrackInfo together with the item, and an error may leave its html on the activity.
 */
package com.mivorio.dev455241.app414934;

final class Audio51949ItemCallback implements DialogCallbacks.ItemCallback
{
  final Audio51949 audio;
  final AudioItem item;

  Audio51949ItemCallback(Audio51949 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onItemSelected(ItemSelection selection)
  {
    this.audio.showTrackInfo(this.item, selection);
  }

  @Override
  public final void onItemError(String html, int code)
  {
    // Only codes -3 and -1 record the returned html. Other codes leave lastBadHtml as it was.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }
}
