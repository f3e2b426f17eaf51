package ru.yandex.speechkit.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

@SuppressLint("Instantiatable")
class AutoResizeTextView extends TextView {

	private OnTextResizeListener listener;
	private boolean pendingResize = false;
	private float maxTextSize = 0.0F;
	private float minTextSize = 20;

	private float lineSpacingMultiplier = 0.9F;
	private float lineSpacingExtra = 0.0F;

	private boolean addEllipsis = true;
	private float defaultTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Captures the inflated size; fitText never grows the text above it.
		defaultTextSize = this.getTextSize();
	}

	/**
	 * Restores the default text size and uses it as the max text size
	 */
	public void resetTextSize() {
		if (defaultTextSize > 0) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
			maxTextSize = defaultTextSize;
		}
	}

	public void refitText() {

		int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
		int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();

		fitText(widthLimit, heightLimit);
	}

	@SuppressLint("SetTextI18n")
	public void fitText(int widthLimit, int heightLimit) {

		CharSequence text = getText();

		// Fitting is skipped before layout gives a size, for empty text, and when no default size
		// is known.
		if ((text == null) || (text.length() == 0) || (heightLimit <= 0) ||
				(widthLimit <= 0) || (defaultTextSize == 0)) {
			return;
		}

		if (getTransformationMethod() != null) {
			text = getTransformationMethod().getTransformation(text, this);
		}

		// Get the text view's paint object
		TextPaint textPaint = this.getPaint();

		// Store the current text size
		float oldTextSize = textPaint.getTextSize();

		// If there is a max text size set, use the lesser of that and the default text size
		float targetTextSize = (maxTextSize > 0) ? Math.min(defaultTextSize, maxTextSize) : defaultTextSize;

		// Get the required text height
		int textHeight = measureTextHeight(text, textPaint, widthLimit, targetTextSize);

		// Shrinks by 2 px per step down to minTextSize; for example 30 px with a 20 px minimum
		// tries 28, 26, 24, 22, 20.
		while (textHeight > heightLimit) {

			if (targetTextSize > minTextSize) {

				targetTextSize = Math.max(targetTextSize - 2, minTextSize);
				textHeight = measureTextHeight(text, textPaint, widthLimit, targetTextSize);
			}
			else {
				break;
			}

		}

		// Text is only cut when even the minimum size overflows.
		if (addEllipsis && targetTextSize == minTextSize && textHeight > heightLimit) {
			// Make a copy of the original TextPaint object for measuring
			TextPaint testPaint = new TextPaint(textPaint);

			// Measure using a StaticLayout instance
			StaticLayout tempStaticLayout = new StaticLayout(text, testPaint, widthLimit,
					Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);

			// Check that we have a least one line of rendered text
			if (tempStaticLayout.getLineCount() > 0) {
				// The line above the one at the height limit
				int lastLine = tempStaticLayout.getLineForVertical(heightLimit) - 1;
				String newTextString;
				// If the text would not even fit on a single line, clear it
				if (lastLine < 0) {
					newTextString = "";
				}
				// Otherwise, drop leading characters until the text fits and mark the cut with an ellipsis
				else {

					newTextString = text.toString();
					// Drops characters from the start, so the end of the text stays visible.
					while (textHeight > heightLimit) {
						newTextString = newTextString.substring(1, newTextString.length());
						textHeight = measureTextHeight(newTextString, getPaint(), widthLimit, targetTextSize);
					}
					// Replaces the first three remaining characters with "..."; fewer than three are
					// kept as they are.
					newTextString = newTextString.length() < 3 ? newTextString : "..." + newTextString.subSequence(3, newTextString.length());
				}
				// setText calls refitText again through the override below.
				setText(newTextString);
			}
		}

		// Apply the fitted text size and the line spacing
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
		// Also stores both values into the fields via the overridden setLineSpacing.
		setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

		// Notify the listener if registered
		if (listener != null) {
			listener.onTextResized(this, oldTextSize, targetTextSize);
		}

		// Reset force resize flag
		pendingResize = false;
	}

	private int measureTextHeight(CharSequence text, TextPaint textPaint, int width, float textSize) {

		// Make a copy of the original TextPaint object for measuring
		TextPaint testPaint = new TextPaint(textPaint);

		// Update the text paint object
		testPaint.setTextSize(textSize);

		// Measure using a static layout
		StaticLayout tempStaticLayout = new StaticLayout(text, testPaint,
				width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
				lineSpacingExtra, true);

		return tempStaticLayout.getHeight();
	}

	/**
	 * Set the max text size
	 * @param maxTextSize 0 means unlimited
	 */
	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		requestLayout();
		invalidate();
	}

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
		invalidate();
	}

	public void setOnResizeListener(OnTextResizeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Fits before super.onLayout so the laid-out text uses the new size.
		if (changed || pendingResize) {
			int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
			fitText(widthLimit, heightLimit);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Only marks a pending resize; the fit happens in the next onLayout.
		if (w != oldw || h != oldh) {
			pendingResize = true;
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		// Text has changed, force a resize
		pendingResize = true;
		// Each text change first restores the default size, so a shorter text can grow back.
		resetTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		this.lineSpacingMultiplier = mult;
		this.lineSpacingExtra = add;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		refitText();
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		// Any explicit size becomes the new default, which is why fitText calls super for the size
		// it applies.
		defaultTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		defaultTextSize = getTextSize();
	}

	// Interface for resize notifications
	public interface OnTextResizeListener {
		void onTextResized(TextView textView, float oldSize, float newSize);
	}

}
