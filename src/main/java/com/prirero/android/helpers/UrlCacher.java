/*
 * Provides local file copies of http, https and file URIs through the app's disk cache, together
 * with progress dispatch and ETag bookkeeping for those copies. getCachedFile first tries the
 * cached file. If FileHelper or validateETag rejects it, it opens a stream by URI scheme and saves
 * that stream into the cache through a copy listener. It then records the response ETag in
 * UrlETags under the cache file's name. UrlETags moves its static Properties to and from an "eTag"
 * file in the cache directory. LoadingStatusDispatcher forwards copy progress to a weakly held
 * receiver and lets that receiver cancel, and CacheTaskTracker keeps one dispatcher per URL.
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.patched.RemoteBufferedInputStream;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class UrlCacher {

	protected static final String TAG = PrireRoApplication.class.getSimpleName();
	/**
	 * Always answers true, so copies made with this listener run to the end; it is the shared
	 * default of the overloads without a listener.
	 */
	private static final FullCopyListener fullCopyListener = new FullCopyListener();

	private static class FullCopyListener implements IoUtils.CopyListener {
		@Override
		public boolean onBytesCopied(int current, int total) {
			return true;
		}
	}

	/**
	 * Only checks that the cache's file for this key exists; unlike getCachedFile it makes no ETag
	 * check.
	 */
	public static boolean isFileCached(String videoUrlString, DiskCache diskCache) {
		File locallyCachedFile = diskCache.get(videoUrlString);
		return locallyCachedFile.exists();
	}

	public static File getCachedFile(String videoUrlString) throws IOException {
		return getCachedFile(videoUrlString, fullCopyListener, null);
	}

	public static File getCachedFile(String uri, IoUtils.CopyListener copyListener) throws IOException {
		return getCachedFile(uri, copyListener, null);
	}

	public static File getCachedFile(String uri, Map<String, String> headers) throws IOException {
		return getCachedFile(uri, fullCopyListener, headers);
	}

	/**
	 * Every overload lands here, and a null headers map is passed through to UrlLoader unchanged.
	 */
	public static File getCachedFile(String videoUrlString, IoUtils.CopyListener copyListener, Map<String, String> headers) throws IOException {
		DiskCache diskCache = PrireRoApplication.getInstance().getDiskCache();
		File locallyCachedFile;

		try {
			locallyCachedFile = diskCache.get(videoUrlString);
			// Only FileNotFoundException or IllegalStateException from these checks triggers a
			// fresh download; any other IOException propagates to the caller.
			FileHelper.validate(locallyCachedFile);
			validateETag(locallyCachedFile, videoUrlString, headers);
		} catch (FileNotFoundException | IllegalStateException exception) {
			UriScheme fileUriScheme = UriScheme.fromUriString(videoUrlString);
			InputStream is;
			// Each scheme that is not HTTP, HTTPS or FILE ends in MalformedURLException before
			// anything is written to the cache.
			switch (fileUriScheme) {
				case HTTPS:
				case HTTP:
					UrlLoader urlDocumentLoader = new UrlLoader(videoUrlString, headers);
					is = urlDocumentLoader.getInputStream();
					break;
				case FILE:
					is = new FileInputStream(Uri.parse(videoUrlString).getPath());
					break;
				default:
					throw new MalformedURLException("Unable to parse URI's scheme : " + videoUrlString);
			}

			try {
				// The copy listener can stop the save by returning false. The file is then read
				// back from the cache, because the earlier reference may not point to the saved
				// copy.
				diskCache.save(videoUrlString, is, copyListener);

				locallyCachedFile = diskCache.get(videoUrlString);
				// Only remote streams carry an ETag, so local file copies get no entry.
				if (is instanceof RemoteBufferedInputStream) {
					UrlETags.add(locallyCachedFile.getName(), ((RemoteBufferedInputStream)is).getETag());
				}
			} finally {
				// The stream is closed whether the save succeeds or throws.
				IoUtils.closeSilently(is);
			}
		}

		return locallyCachedFile;
	}

	/**
	 * Asks the server for the URL's current ETag. If the request fails or returns no ETag, the
	 * failure is only logged and the cached file is kept. Otherwise, any difference from the
	 * recorded ETag, including no recorded ETag at all, throws and forces a refetch.
	 */
	private static void validateETag(File locallyCachedFile, String videoUrlString,  Map<String, String> headers) throws IllegalStateException {
		String eTag = "";

		try {
			eTag = new UrlLoader(videoUrlString, headers).head("ETag");
		} catch (IOException exception) {
			PrireRoLog.w(TAG, "unable to get Etag for url: " + videoUrlString);
		}

		String fileName = locallyCachedFile.getName();
		if (!Strings.isNullOrEmpty(eTag) && !eTag.equals(UrlETags.get(fileName))) {
			throw new IllegalStateException("Cached file has different ETag");
		}
	}

	/**
	 * Callback target for download progress; it also receives the tracker it can set to cancel the
	 * download.
	 */
	public interface LoadingStatusReceiver {
		public void onBytesLoaded(int loadedBytesCount, int totalBytesCount);
		public void setCancellationTracker(AtomicBoolean cancellationTracker);
	}

	/**
	 * Holds the receiver weakly, so a discarded screen can be garbage-collected mid-download;
	 * progress is then dropped until another receiver is attached. attach must be called before
	 * copying starts or getLoadingStatusReceiver is used.
	 */
	public static class LoadingStatusDispatcher<T extends LoadingStatusReceiver> implements IoUtils.CopyListener {
		private WeakReference<T> uiFeedbackerRef;
		private AtomicBoolean cancellationTracker = new AtomicBoolean();


		@Override
		public boolean onBytesCopied(int current, int total) {
			LoadingStatusReceiver uiFeedbacker = uiFeedbackerRef.get();
			if (uiFeedbacker != null) {
				uiFeedbacker.onBytesLoaded(current, total);
			}
			// Returning false makes the copy stop, so setting the shared tracker to true cancels
			// the download.
			return !isCancellationRequested();
		}

		public boolean isCancellationRequested() {
			return cancellationTracker.get();
		}

		/**
		 * Replaces any earlier receiver and hands the new one this dispatcher's tracker, so only
		 * the current receiver is notified but any holder of the tracker can cancel.
		 */
		public void attach(T newUiFeedBacker) {
			uiFeedbackerRef = new WeakReference<T>(newUiFeedBacker);
			newUiFeedBacker.setCancellationTracker(cancellationTracker);
		}

		public T getLoadingStatusReceiver() {
			return uiFeedbackerRef.get();
		}
	}

	public static class CacheTaskTracker {
		/**
		 * Keyed by URL; an entry stays until removeDispatcher is called, so a later request for
		 * the same URL reuses the dispatcher and its cancellation state.
		 */
		private static ConcurrentHashMap<String, LoadingStatusDispatcher> mActiveDispatchers = new ConcurrentHashMap<>();

		//Hide constructor in order to prevent class instance creation.
		private CacheTaskTracker() {
		}

		/**
		 * Synchronized so the lookup and insert happen as one step, and two callers for one URL
		 * share one dispatcher.
		 */
		public static synchronized LoadingStatusDispatcher getLoadingDispatcher(String urlToLoad, LoadingStatusReceiver loadingFragment) {
			LoadingStatusDispatcher loadingStatusDispatcher = mActiveDispatchers.get(urlToLoad);

			// One dispatcher per url; a new receiver is attached to the existing one.
			if (loadingStatusDispatcher == null) {
				loadingStatusDispatcher = new LoadingStatusDispatcher();
				mActiveDispatchers.put(urlToLoad, loadingStatusDispatcher);
			}
			loadingStatusDispatcher.attach(loadingFragment);
			return loadingStatusDispatcher;
		}

		public static synchronized void removeDispatcher(String loadedUrl) {
			mActiveDispatchers.remove(loadedUrl);
		}


		public static synchronized boolean isLoadingDispatcherExists(String urlToCache) {
			return mActiveDispatchers.containsKey(urlToCache);
		}
	}

	public static class UrlETags {
		private static final String eTagFileName = "eTag";
		/**
		 * Shared by all callers and keyed by cache file name rather than URL; entries survive
		 * restarts only through saveToStorage and initFromStorage.
		 */
		static final Properties eTaggedFiles = new Properties();

		public static void add(String fileName, String eTag) {
			eTaggedFiles.setProperty(fileName, eTag);
		}

		public static String get(String fileName) {
			return eTaggedFiles.getProperty(fileName);
		}

		/**
		 * Throws FileNotFoundException when no ETag file has been saved yet; loaded entries are
		 * merged over any already in memory.
		 */
		public static void initFromStorage(Context context) throws IOException {
			File eTagsFile = getETagsFile(context);
			InputStream eTagsFileStream = new FileInputStream(eTagsFile);
			eTaggedFiles.load(eTagsFileStream);
			eTagsFileStream.close();
		}

		public static void saveToStorage(Context context) throws IOException {
			OutputStream eTagsFileStream = new FileOutputStream(getETagsFile(context));
			eTaggedFiles.store(eTagsFileStream, "");
			eTagsFileStream.close();
		}

		/**
		 * The ETag file sits in the app's individual cache directory as given by StorageUtils.
		 */
		private static File getETagsFile(Context context) {
			File individualCacheDirectory = StorageUtils.getIndividualCacheDirectory(context);
			return new File(individualCacheDirectory, eTagFileName);
		}
	}
}
