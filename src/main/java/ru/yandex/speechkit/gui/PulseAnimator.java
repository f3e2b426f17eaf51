/*
 * Pulses a text view by fading its alpha between 1 and 0.4 over 500 ms, reversing each cycle,
 * until stopped.
 */
package ru.yandex.speechkit.gui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.widget.TextView;

final class PulseAnimator {

    private final TextView target;

    private ObjectAnimator animator;

    PulseAnimator(TextView target) {
        this.target = target;
    }

    void startPulse() {
        // A second start while pulsing does nothing, so one animator drives the view.
        if (animator == null) {
            animator = ObjectAnimator.ofFloat(target, "Alpha", 1f, 0.4f);
            animator.setDuration(500);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.start();
        }
    }

    void stopPulse() {
        if (animator != null) {
            animator.end();
            // Clearing the field lets a later startPulse build a new animator.
            animator = null;
        }
    }
}
