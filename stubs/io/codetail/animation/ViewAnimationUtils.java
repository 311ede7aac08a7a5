// Stands in for CircularReveal's io.codetail.animation.ViewAnimationUtils (the library is not
// served): only createCircularReveal, handing on to the framework's reveal (API 21+).
package io.codetail.animation;

import android.view.View;

public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        // Below API 21 this fails in this stub, where the library draws its own reveal.
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(
                view, centerX, centerY, startRadius, endRadius));
    }
}
