/*
 * Lets the user drag a result panel up and down with a finger. On release, the panel either
 * animates back to its open position or asks the activity to finish recognition. onTouch routes
 * events: the gesture detector turns taps into performClick, ACTION_DOWN records the raw Y and
 * sets touchActive, each ACTION_MOVE goes to drag, and ACTION_UP goes to settle. drag and settle
 * share currentHeight, lastTouchY and movingUp, and settle sets lastTouchY to -1 and resets
 * currentHeight to peekHeight.
 */
package ru.yandex.speechkit.gui;

import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Перетаскивание панели результата
 */
class DragTouchListener implements View.OnTouchListener {
    final int peekHeight;
    final int maxHeight;
    final ViewGroup panel;
    private final RecognizerActivity activity;
    GestureDetector gestureDetector;
    /**
     * Visible height in pixels. The panel is moved down by maxHeight minus this value, so a value
     * equal to maxHeight means no offset.
     */
    int currentHeight;
    /**
     * Последняя Y координата пальца
     */
    protected float lastTouchY;

    boolean touchActive;
    boolean movingUp;

    DragTouchListener(RecognizerActivity activity, ViewGroup panel, int maxHeight, int peekHeight) {
        this.activity = activity;
        this.panel = panel;
        this.maxHeight = maxHeight;
        this.peekHeight = peekHeight;
        this.currentHeight = panel.getLayoutParams().height;

        // Only onSingleTapUp returns true, so the ACTION_UP of a tap is consumed before the switch
        // and settle does not run for it.
        gestureDetector = new GestureDetector(
                activity,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return true;
                    }
                }
        );
    }

    static DragTouchListener create(RecognizerActivity activity, ViewGroup panel, int maxHeight, int peekHeight) {
        return new DragTouchListener(activity, panel, maxHeight, peekHeight);
    }

    /**
     * Example: lastTouchY 500 and raw Y 480 give dy 20 and movingUp true. currentHeight 300
     * becomes 320, is capped to a peekHeight of 310, and the translation becomes maxHeight 600
     * minus 310, that is 290.
     */
    private void drag(MotionEvent event) {
        // After settle the value is -1. Taking the current Y here makes the first move's dy 0
        // instead of a jump from -1.
        if (lastTouchY == -1) {
            lastTouchY = event.getRawY();
        }
        float dy = lastTouchY - event.getRawY();
        movingUp = dy > 0;
        lastTouchY = event.getRawY();
        currentHeight += (int) dy;
        // Capped at peekHeight only; there is no lower bound.
        currentHeight = currentHeight > peekHeight ? peekHeight : currentHeight;
        panel.setTranslationY(maxHeight - currentHeight);
    }

    private void settle() {
        lastTouchY = -1;
        // The panel snaps open if the last move was upward or it is within 50px of peekHeight;
        // otherwise recognition finishes.
        if (movingUp || currentHeight >= peekHeight - 50) {
            float start = panel.getTranslationY();
            final float end = maxHeight - peekHeight;
            ValueAnimator animator = ValueAnimator.ofFloat(start, end);
            animator.setInterpolator(new DecelerateInterpolator());
            // Duration scales with the distance left: start 400, end 100 and maxHeight 600 give
            // 150 * 300 / 600 = 75 ms.
            animator.setDuration((long) (150 * (Math.abs(start - end) / maxHeight)));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    panel.setTranslationY((float) animation.getAnimatedValue());
                }
            });
            animator.start();
        } else {
            activity.finishRecognition();
        }
        // Reset to peekHeight, where the panel rests once snapped open, so the next drag starts
        // from there.
        currentHeight = peekHeight;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            v.performClick();
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchActive = true;
                lastTouchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!touchActive) {
                    return false;
                }
                drag(event);
                break;
            case MotionEvent.ACTION_UP:
                touchActive = false;
                settle();
                break;
        }
        return true;
    }
}
