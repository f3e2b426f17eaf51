/*
 * Drives a CircleView's radius and alpha from incoming audio levels. updateLevel maps each level
 * to a radius between a third of the max height and the max height, relative to the largest level
 * seen so far. When the radius reaches the minimum, a slow fade is chained after the resize; a
 * later positive level cancels that fade and restores full opacity. finish runs once, and either
 * waits for a running fade or shrinks and fades the circle before calling back. setMaxHeight sets
 * both height bounds, which stay zero until it is called.
 */
package ru.yandex.speechkit.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;

import ru.yandex.speechkit.internal.SKLog;

class CircleViewAnimator {
    /**
     * True while the size-then-fade chain from animateLevel is pending; only animateToOpaque
     * clears it, so only one fade chain is started per quiet period.
     */
    private boolean pulsing;
    /**
     * Set once by finish; after that, level updates are ignored and further finish calls return at
     * once.
     */
    private boolean stopped;
    private int maxHeight;
    private int minHeight;
    /**
     * Largest level seen so far and never reset, so later levels are scaled against the loudest
     * peak of the whole session.
     */
    private float maxLevel;
    private CircleView view;
    /**
     * Fade chain kept so animateToOpaque can cancel it and finish can wait for its end.
     */
    private AnimatorSet animatorSet;

    public CircleViewAnimator(CircleView view) {
        this.view = view;
    }

    /**
     * Shrinks to the minimum radius in 100 ms, then fades to alpha 0.1 in 600 ms; the callback
     * fires only after both finish.
     */
    private void animateHide(final AnimationEndCallback callback) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(
            sizeAnimator(view.getRadius(), minHeight, 100),
            alphaAnimator(view.getAlpha(), 0.1f, 600)
        );
        animatorSet.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onFinished();
            }
        });
        animatorSet.start();
    }

    private void animateToOpaque(float level) {
        // A positive level always yields a radius above the minimum in animateLevel, so this is
        // where a pending fade is undone.
        if(level > 0 && pulsing) {
            SKLog.d("Animate to opaque");
            if (animatorSet != null) {
                animatorSet.cancel();
                animatorSet = null;
            }
            pulsing = false;
            alphaAnimator(view.getAlpha(), 1, 100).start();
        }
    }

    /**
     * Example with maxHeight 300 (minHeight 100): peak 0.8 and level 0.4 give relLevel 0.5 and
     * height 100 + 200 * 0.5 = 200; a level of 0 gives height 100 and starts the fade chain unless
     * one is already pending.
     */
    private void animateLevel(float level) {
        maxLevel = Math.max(level, maxLevel);
        // Guards the division while no positive level has been seen; relLevel 0 then keeps the
        // circle at its minimum.
        float relLevel = maxLevel != 0 ? level / maxLevel : 0;
        float height = minHeight + (maxHeight - minHeight) * Math.min(relLevel, 1);

        ValueAnimator valueAnimator = sizeAnimator(view.getRadius(), height, 100);
        // At the smallest size the circle starts fading out until the level rises again
        if(height == minHeight && !pulsing) {
            pulsing = true;
            animatorSet = new AnimatorSet();
            animatorSet.playSequentially(
                valueAnimator,
                alphaAnimator(view.getAlpha(), 0.1f, 1200)
            );
            animatorSet.start();
        } else {
            valueAnimator.start();
        }
    }

    private ValueAnimator alphaAnimator(float fromValue, float toValue, long duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(fromValue, toValue);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        return valueAnimator;
    }

    private ValueAnimator sizeAnimator(float fromValue, float toValue, long duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(fromValue, toValue);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setRadius((Float) animation.getAnimatedValue());
            }
        });
        return valueAnimator;
    }

    /**
     * Alpha exactly 0.1 is the end value of every fade here, so the circle counts as already
     * hidden and the callback runs at once.
     */
    public void finish(final AnimationEndCallback callback) {
        if (stopped) {
            return;
        }
        stopped = true;
        if(view.getVisibility() != View.VISIBLE || view.getAlpha() == 0.1f) {
            callback.onFinished();
        } else {
            // A running fade chain already ends hidden, so the callback is hooked onto its end
            // instead of starting a second animation.
            if(animatorSet != null && animatorSet.isRunning()) {
                animatorSet.addListener(new AnimatorListenerAdapter(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callback.onFinished();
                    }
                });
            } else {
                animateHide(callback);
            }
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // Integer division: 300 gives 100, and 200 gives 66.
        this.minHeight = maxHeight / 3;
        view.getLayoutParams().height = maxHeight;
        view.setRadius(minHeight);
        view.requestLayout();
    }

    public void updateLevel(float level) {
        // animateLevel runs first so the new resize is started before animateToOpaque cancels the
        // old fade chain.
        if(view.getVisibility() == View.VISIBLE && !stopped) {
            animateLevel(level);
            animateToOpaque(level);
        }
    }

    public void setViewVisibility(int visibility) {
        view.setVisibility(visibility);
    }

    interface AnimationEndCallback {
        void onFinished();
    }
}
