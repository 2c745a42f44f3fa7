/*
 * ImageView that clears its drawable before it is detached from the window, so it holds no
 * reference to the bitmap once it leaves the screen.
 */
package com.pelrinor.util.util;

import android.content.Context;
import android.widget.ImageView;

/**
 * 网格里显示缩略图的ImageView: 离开窗口时放开图片, 位图便可回收
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
}
