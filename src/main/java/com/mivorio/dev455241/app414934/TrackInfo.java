/*
 * Plain holder for four tag strings; any field left unset stays null.
 */
package com.mivorio.dev455241.app414934;

/** Tags read from an audio file. */
class TrackInfo
{
    String title, artist, album, year;
}
