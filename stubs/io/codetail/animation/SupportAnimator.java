// Stands in for CircularReveal's io.codetail.animation.SupportAnimator (the library is not
// served): the calls the tag editor makes, on a framework android.animation.Animator.
package io.codetail.animation;

import android.animation.Animator;
import android.view.animation.Interpolator;

/**
 * Not abstract in this stub, unlike the library's SupportAnimator, and without its addListener,
 * cancel and reverse.
 */
public class SupportAnimator {
    private final Animator mAnimator;

    SupportAnimator(Animator animator) {
        mAnimator = animator;
    }

    /** Always true: the framework's reveal is used, so get() is an android.animation.Animator. */
    public boolean isNativeAnimator() {
        return true;
    }

    public Object get() {
        return mAnimator;
    }

    public void setInterpolator(Interpolator interpolator) {
        mAnimator.setInterpolator(interpolator);
    }

    public void setDuration(int duration) {
        mAnimator.setDuration(duration);
    }

    public void start() {
        mAnimator.start();
    }
}
