package com.mivorio.dev455241.app414934;

/** Stand-in for the ad service's slot settings (an outside service that is not rebuilt here). */
public final class Ads {
    public enum AdConfig { CONTENT }
}
