/*
 * Single-method callback, so a lambda or a method reference can receive the tags.
 */
package com.mivorio.dev455241.app414934;

/** Receives the tags read from a track, or null when there are none. */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
