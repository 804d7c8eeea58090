package com.mivorio.dev455241.app414934;

/** The custom views' attribute sets, as declared in res/values/attrs.xml. */
final class Styleables {
    static final class Styleable {
        /** fitMode, heightRatio, relativeTo, widthRatio: the indexes AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
