/*
 * Carries a stream's fixed name and its listener and bitrate counters; the counters are mutable
 * package fields, and the shared empty instance has an empty name.
 */
package com.mivorio.dev455241.app414934;

/** A live stream's status as its server reports it; empty() stands for "no stream info". */
class ItemSelection
{
    private static final ItemSelection EMPTY = new ItemSelection("");

    private final String name;
    int streamingStatus, currentListeners, adjustedCurrentListeners, peakListeners, maxListeners, bitRate;

    ItemSelection(String name)
    {
        this.name = name;
    }

    static ItemSelection empty()
    {
        return EMPTY;
    }

    /** What the stream is playing now. */
    String getName()
    {
        return name;
    }
}
