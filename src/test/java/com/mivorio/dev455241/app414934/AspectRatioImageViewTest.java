/*
 * Measures an AspectRatioImageView that holds a 200 by 100 drawable under AT_MOST limits, and
 * checks that each fitMode keeps the 2:1 ratio.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView measure(String fitMode, int width, int height) {
        // fitMode is passed as its flag text, so the view reads it the same way it would from a
        // layout file.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable drawable = new GradientDrawable();
        // An intrinsic size of 200 by 100 gives the 2:1 ratio that both tests derive their numbers
        // from.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        // AT_MOST on both sides lets the view pick any size up to the limits.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void fitsBothSidesKeepingTheDrawablesRatio() {
        // With both sides fitted, the width fills the 300 limit and the height follows as 300 ×
        // 100 / 200 = 150, which is inside its own 300 limit.
        AspectRatioImageView view = measure("width|height", 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fitsTheHeightAloneFromTheWidthRatio() {
        // Only the height is fitted: it takes the 60 limit, and the width becomes 60 × 200 / 100 =
        // 120, well under 1000.
        AspectRatioImageView view = measure("height", 1000, 60);
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());
    }
}
