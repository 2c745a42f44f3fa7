/*
 * Holds a bitmap LruCache whose budget is counted in kilobytes and a cache directory that it
 * creates up front. flush keeps files newest first until their running total passes 10 MB and
 * deletes every later file. close empties the memory cache. ImageCacheParams carries the budget
 * and the directory into the constructor.
 */
package com.pelrinor.util.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 缩略图缓存: 内存中按KB计大小的LruCache, 磁盘上应用缓存目录下的一个子目录(超过上限时删最旧的文件)
 */
public class ImageCache {

	private static final long DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

	private LruCache<String, Bitmap> mMemoryCache;
	private File mDiskCacheDir;

	public ImageCache(ImageCacheParams cacheParams) {
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are in KB to match memCacheSize, so a bitmap under 1 KB counts as 0.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		mDiskCacheDir = cacheParams.diskCacheDir;
		mDiskCacheDir.mkdirs();
	}

	/** 把磁盘缓存压回上限以内, 从最旧的文件删起 */
	public void flush() {
		File[] files = mDiskCacheDir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing b with a sorts the newest file first.
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});
		long size = 0;
		for (File file : files) {
			size += file.length();
			// Example: files of 6, 3 and 4 MB, newest first, give totals 6, 9 and 13, so only the
			// 4 MB file is deleted; once the limit is passed, every later file goes.
			if (size > DISK_CACHE_SIZE)
				file.delete();
		}
	}

	/** 清空内存缓存 */
	public void close() {
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		public int memCacheSize = 1024 * 5; // KB
		public File diskCacheDir;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/** 内存缓存占可用内存的比例(0.01-0.8) */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f)
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
			// Example: 0.125 of a 64 MB maximum heap gives 8192 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
