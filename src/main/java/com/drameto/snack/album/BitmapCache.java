package com.drameto.snack.album;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Thumbnail cache of the album grid; made on the UI thread.
 */
public class BitmapCache {

	/** called with the loaded thumbnail; params[0] is the picture's path */
	public interface ImageCallback {
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}
}
