/*
 * ImageSpan that adds a gap on each side of its drawable and can centre it on the font's
 * ascent-to-descent band. getSize reports the width with both gaps and widens the line's metrics
 * so a tall drawable fits. draw picks the vertical offset by alignment and shifts right by one
 * gap.
 */
package com.pelrinor.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Emoticon in a text: drawn centred on the line (alignment 2) or on the bottom
 * (ALIGN_BOTTOM), with a small gap scaled to the screen width (720 wide design).
 */
public class CustomImageSpan extends ImageSpan {

	public static final int ALIGN_FONTCENTER = 2;

	private int gap;

	public CustomImageSpan(Drawable drawable, int verticalAlignment, int screenWidth) {
		super(drawable, verticalAlignment);
		// Example: a 1080 px wide screen gives 2 * 1.5 = 3 px; a 720 px screen gives 2.
		gap = (int) (2 * (screenWidth / 720.0f));
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Rect rect = getDrawable().getBounds();
		if (fm != null) {
			Paint.FontMetricsInt font = paint.getFontMetricsInt();
			int fontHeight = font.descent - font.ascent;
			// Top of the centred drawable: ascent -30, descent 10 and a drawable 50 tall give -30
			// + (40 - 50) / 2 = -35, so the line's ascent becomes -35 and its descent 15.
			int top = font.ascent + (fontHeight - rect.height()) / 2;
			fm.ascent = fm.top = Math.min(font.ascent, top);
			fm.descent = fm.bottom = Math.max(font.descent, top + rect.height());
		}
		// The width is the bounds' right edge plus both gaps.
		return rect.right + 2 * gap;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		Drawable drawable = getDrawable();
		canvas.save();
		int transY;
		if (mVerticalAlignment == ALIGN_FONTCENTER) {
			Paint.FontMetricsInt font = paint.getFontMetricsInt();
			transY = y + font.ascent + (font.descent - font.ascent - drawable.getBounds().height()) / 2;
		} else if (mVerticalAlignment == ALIGN_BASELINE) {
			// Baseline alignment puts the drawable's bottom on the baseline y.
			transY = y - drawable.getBounds().bottom;
		} else {
			transY = bottom - drawable.getBounds().bottom;
		}
		canvas.translate(x + gap, transY);
		drawable.draw(canvas);
		canvas.restore();
	}
}
