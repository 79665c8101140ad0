package com.prirero.android.helpers;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class ExternalStorageHelper {

	private ExternalStorageHelper() {}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static File getCacheDir(Context context) {
		// Picks the external cache only while external storage is mounted, so the directory
		// returned can change between calls.
		return isExternalStorageMounted() ? getExternalCacheDir(context) : getInternalCacheDir(context);
	}

	private static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();

	}

	private static File getInternalCacheDir(Context context) {
		// Should use internal storage
		return context.getCacheDir();
	}

	/**
	 * Get free disk space of external or internal storage if external is not
	 * available
	 * 
	 * @return free memory space in MB
	 */
	public static int getFreeMemory() {
		// Free space is measured on external storage when mounted, else on the system root
		// directory rather than the app's internal cache partition.
		String path = isExternalStorageMounted() ? Environment.getExternalStorageDirectory().getAbsolutePath() : Environment.getRootDirectory()
				.getAbsolutePath();
		StatFs stat = new StatFs(path);
		// The cast to long before multiplying keeps block count times block size from overflowing
		// int; e.g. 2,000,000 blocks of 4096 bytes gives 7812 MB.
		return (int) (((long) stat.getAvailableBlocks() * stat.getBlockSize()) / (1024 * 1024));
	}

}
