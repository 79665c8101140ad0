/*
 * Keeps one process-wide pool of web views keyed by frame id and URL, so a frame can get an
 * already loaded view back instead of reloading it. A new view receives the active event's auth
 * key as an "X-Auth-Key" header when its URL starts with the event's node URL and no other
 * parameters were passed. flush empties the pool and queues each pooled view to a main-thread
 * handler. That handler clears, detaches and destroys each view unless the view reports itself
 * active.
 */
package com.prirero.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.elements.PrireRoWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * View pool for web views.
 */
public class WebViewPool {

	protected static WebViewPool mInstance;
	protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
	
	public static final String TAG = WebViewPool.class.getSimpleName();
	/**
	 * Runs on the main looper, since web views are touched on the UI thread. A view still active
	 * when its message runs is left alone, although it has already been removed from the pool.
	 */
	protected Handler mWebViewClearHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			PrireRoWebView wv = (PrireRoWebView) msg.obj;
			if (!wv.isActive()) {
				wv.clearCache(false);
				wv.clearView();
				ViewParent parent = wv.getParent();
				if (parent != null && parent instanceof ViewGroup) {
					((ViewGroup)wv.getParent()).removeView(wv);
				}
				wv.destroy();
			}
		}
	};
	protected Map<Pair<Integer, String>, PrireRoWebView> mWebViewList = new HashMap<Pair<Integer, String>, PrireRoWebView>();

	public static synchronized WebViewPool getInstance() {
		if (mInstance == null) {
			mInstance = new WebViewPool();
		}
		
		return mInstance;
	}
	
	/**
	 * Removes all the web views from the pool, destroying the ones that are not in use
	 */
	public void flush(){
		// entrySet is a live view, so clearing it after the loop empties mWebViewList itself.
		// Queued messages run later on the main thread.
		Set<Map.Entry<Pair<Integer, String>, PrireRoWebView>> entrySet = mWebViewList.entrySet();
		
		for(Map.Entry<Pair<Integer, String>, PrireRoWebView> entry : entrySet){
			PrireRoWebView webView = entry.getValue();
			
			mWebViewClearHandler.obtainMessage(0, webView).sendToTarget();
		}
		
		entrySet.clear();
	}
	
	
	/**
	 * A pooled view is returned only when shouldCache is true and this exact frameId and url pair
	 * is in the pool. That view is detached from any parent so the caller can add it again.
	 * Otherwise a new view is created and starts loading at once.
	 */
	public PrireRoWebView getWebView(Context ctx, String url, Map<String, String> params, boolean shouldCache, int frameId) {
		PrireRoEvent activeEvent = mApp.getActiveEvent();
		// The active event must be set, since it is dereferenced before any branch.
		String nodeUrl = activeEvent.getNodeUrl();

		PrireRoWebView cachedWebView = mWebViewList.get(new Pair<Integer, String>(frameId, url));
		final PrireRoWebView webview;

		if (shouldCache && cachedWebView != null) {
			webview = cachedWebView;
            if (webview.getParent() != null) {
                ((ViewGroup) webview.getParent()).removeView(webview);
            }
        } else {
			webview = createNewWebView(ctx);

			// If url starts with the event's node URL, params is null and the event has an auth
			// key, the page loads with only the X-Auth-Key header. When params is given, params
			// are passed instead and no key is added.
			if (params == null && nodeUrl != null && url.startsWith(nodeUrl) && NetworkHelper.isNodeAddress(url) && activeEvent.hasAuthKey()) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Auth-Key", activeEvent.getAuthKey());
				webview.loadUrlWithAuthCheck(url, headers);
			} else {
				webview.loadUrlWithAuthCheck(url, params);
			}
			
			if (shouldCache) {
				if (!mWebViewList.containsKey(frameId)) {
					mWebViewList.put(new Pair<Integer, String>(frameId, url), webview);
				} else {
					return mWebViewList.get(frameId);
				}
			}
		}

		return webview;
	}

	/**
	 * Protected, so a subclass can change how new views are built.
	 */
	protected PrireRoWebView createNewWebView(Context ctx) {
		return new PrireRoWebView(ctx);
	}
}
