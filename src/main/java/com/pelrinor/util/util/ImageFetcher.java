/*
 * Holds loading settings (target size, a placeholder bitmap decoded from a resource, pause and
 * early-exit flags) and owns an optional ImageCache created by addImageCache. flushCache and
 * closeCache do nothing before a cache is added, and closeCache drops the reference, so another
 * addImageCache is needed to cache again.
 */
package com.pelrinor.util.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 缩略图加载的设置: 目标尺寸、加载中的占位图、缓存(ImageCache), 以及滚动时暂停、退出时提前结束的开关
 */
public class ImageFetcher {

	private Context mContext;
	private int mImageSize;
	private Bitmap mLoadingBitmap;
	private ImageCache mImageCache;
	private boolean mPauseWork = false;
	private boolean mExitTasksEarly = false;

	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	public void setImageSize(int size) {
		mImageSize = size;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/** 暂停/恢复加载(列表快速滚动时暂停) */
	public void setPauseWork(boolean pauseWork) {
		mPauseWork = pauseWork;
	}

	/** 页面暂停时让进行中的加载提前结束 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Setting the flag either way also clears the pause flag.
		setPauseWork(false);
	}

	public void flushCache() {
		if (mImageCache != null)
			mImageCache.flush();
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
			mImageCache = null;
		}
	}
}
