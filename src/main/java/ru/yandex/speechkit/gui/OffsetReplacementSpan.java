package ru.yandex.speechkit.gui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Draws its text shifted by offsetX and offsetY without changing the measured width. offsetY is
 * the "translationY" that WaveTextView animates; offsetX stays 0.
 */
class OffsetReplacementSpan extends ReplacementSpan {

    private float offsetX;

    private float offsetY;

    public void setTranslationY(float translationY) {
        offsetY = translationY;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x + offsetX, y + offsetY, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return (int) paint.measureText(text, start, end);
    }
}
