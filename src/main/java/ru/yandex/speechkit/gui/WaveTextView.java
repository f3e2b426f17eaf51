/*
 * Animates its own text as a wave: each character gets its own span, which an animator moves up
 * and down, with start delays staggered along the text. All animators sit in one AnimatorSet,
 * which starts when the view becomes visible and is cancelled when it becomes invisible or gone.
 */
package ru.yandex.speechkit.gui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.speechkit.DimensionIds;

public final class WaveTextView extends TextView {

	private AnimatorSet animatorSet;
	private int cycleDuration;
	private int animationDuration;
	private int amplitude;

	public WaveTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		initAnimation(attrs);
	}

	private ObjectAnimator createCharAnimator(OffsetReplacementSpan span, long start) {

		// Each pass moves from 0 up to -amplitude pixels, and REVERSE repeating brings it back
		// down without end.
		final ObjectAnimator result =
				ObjectAnimator.ofFloat(span,
				"translationY", 0, -amplitude);
		result.setDuration(animationDuration);
		result.setStartDelay(start);
		result.setRepeatCount(ValueAnimator.INFINITE);
		result.setRepeatMode(ValueAnimator.REVERSE);

		return result;
	}

	private void initAnimation(AttributeSet attrs) {
		animatorSet = new AnimatorSet();
		// Without attributes, the durations and amplitude stay 0.
		if (attrs != null) {
			cycleDuration = 487;
			animationDuration = 325;
			amplitude = getResources().getDimensionPixelSize(DimensionIds.waveAmplitude);
		}
		String text = getText().toString();
		if (TextUtils.isEmpty(text)) return;

		// A trailing space is appended; the loop below stops before it, so it gets no span or
		// animator.
		String modifiedText = text + " ";

		// This is the per-character stagger: 487 / 9 is 54 ms in integer division, so the
		// character at index 3 starts 162 ms after the first.
		long offset = cycleDuration / 9;

		SpannableString spannable = new SpannableString(modifiedText);
		List<Animator> animators = new ArrayList<>();
        int startPos = 0;
		while (startPos < modifiedText.length() - 1) {
			OffsetReplacementSpan span = new OffsetReplacementSpan();

			spannable.setSpan(span, startPos, startPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            animators.add(createCharAnimator(span, startPos * offset));
			startPos += 1;
		}

		animatorSet.playTogether(animators);
		setText(spannable, BufferType.SPANNABLE);

		// All animators run together, so one update listener on the first is enough to redraw each
		// frame; empty text returned earlier, so index 0 exists.
		ValueAnimator mainAnimation = (ValueAnimator) animators.get(0);

		mainAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(final ValueAnimator animation) {
				invalidate();
			}
		});
	}

	public void startWave() {
		animatorSet.start();
	}

	public void stopWave() {
		animatorSet.cancel();
	}

	@Override
	public void setVisibility(final int visibility) {
		super.setVisibility(visibility);

		switch (visibility) {
			case VISIBLE:
				startWave();
				break;
			case INVISIBLE:
			case GONE:
				stopWave();
				break;
		}
	}
}
