/*
 * Player backends; streaming is the only one.
 */
package com.mivorio.dev455241.app414934;

/** The player backend configured for audio. */
enum PlayerType
{
    STREAM
}
