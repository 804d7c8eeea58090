/*
 * Groups the callback interfaces of the track info dialog; the private constructor keeps the
 * holder from being instantiated.
 */
package com.mivorio.dev455241.app414934;

/** Callbacks of the track info dialog's fetches. */
final class DialogCallbacks
{
    private DialogCallbacks()
    {
    }

    /** Receives a live stream's status, or the page and an error code when it could not be read. */
    interface ItemCallback
    {
        void onItemSelected(ItemSelection selection);

        void onItemError(String html, int code);
    }
}
