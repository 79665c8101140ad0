/*
 * Shows web content for a navigation document inside a WebView obtained from a pool shared by all
 * instances. setupViews renders the URL and request headers as Mustache templates, asks the pool
 * for a view matching them, and attaches it to the webview container. Call loadJs before the page
 * is shown and releaseJs before it is hidden; these hand the document's appear and disappear
 * scripts to the view. Apart from loadJs and setOnUrlRequestedListener, the methods that use the
 * web view assume setupViews has already stored it in the holder.
 */
package com.prirero.android.ui.views;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.prirero.android.R;
import com.prirero.android.fragments.WebViewNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.WebViewPool;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragmentView extends NavFragmentView<WebViewNavFragment> {
	/**
	 * Static, so every instance draws from the same pool.
	 */
	protected static final WebViewPool mWebViewPool = WebViewPool.getInstance();

	protected WebViewHolder mHolder;

	protected String mUrl;
	private ViewGroup mFragmentViewContainer;

	public WebViewFragmentView(WebViewNavFragment frg, NavDocument doc, View view) {
		super(frg, doc, view);
		mHolder = new WebViewHolder(view);
	}

	@Override
	public NavFragmentView.NavFragmentViewHolder getViewHolder() {
		return mHolder;
	}

	/**
	 * Populate views with default data.
	 */
	@Override
	public void setupViews() {
		final RenderValues rv = new RenderValues();
		// Templates are rendered with an empty value set.
		String url = MustacheHelper.execute(getNavDoc().getUrl(), rv);
		Map<String, Object> params = getNavDoc().getRequestHeaders();
		Map<String, String> headers = null;
		// With no request headers, null is passed to the pool. Otherwise keys and values are both
		// rendered, and values go through String.valueOf, so a null value becomes the text "null".
		if (params != null) {
			headers = new HashMap<String, String>(params.size());
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				headers.put(MustacheHelper.execute(entry.getKey(), rv),
						MustacheHelper.execute(String.valueOf(entry.getValue()), rv));
			}
		}

		
		// The container id passed to the pool is that of the container given through
		// setFragmentViewContainer, or nav_container if none was set before this runs.
		final PrireRoWebView webview = mWebViewPool.getWebView(getFragment().getActivity(), url, headers, shouldCache(), mFragmentViewContainer != null ? mFragmentViewContainer.getId() : R.id.nav_container);
		setUrl(url);

        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(p);
        mHolder.container.addView(webview);
		mHolder.webview = webview;
        setupToolBar();
	}
	
	@Override
	protected void themeViews() {
		super.themeViews();
		themeToolBar();
	}

	@Override
	public void reThemeViews() {
		super.reThemeViews();
	}

	public String getUrl() {
		return mUrl;
	}

	public PrireRoWebView getWebView() {
		return mHolder.webview;
	}

	/**
	 * Each time you show the view that has  web view inside, on load/will appear/did appear JS will be loaded to current page in web view.
	 * Call this method before each time you are going to set web view active (for example show it to user)
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void loadJs() {
		if (mHolder.webview != null) {
			setWebViewActive();
			String onLoadJs = getNavDoc().getOnLoadJs();
			String willAppearJs = getNavDoc().getWillAppearJs();
			String didAppearJs =  getNavDoc().getDidAppearJs();
			final WebSettings settings = mHolder.webview.getSettings();
			settings.setJavaScriptEnabled(true);
			mHolder.webview.setOnLoadJs(onLoadJs);
			mHolder.webview.setWillAppearJs(willAppearJs);
			mHolder.webview.setDidAppearJs(didAppearJs);
			// If the page has already finished loading, the initial scripts run now; otherwise the
			// view is left holding them.
			if (mHolder.webview.isPageLoaded()) {
				mHolder.webview.loadInitialJavascript();
			}
		}
	}

	/**
	 * Call this method each time you want web view to release JS. for example before you hide web view or replace it with other fragment.
	 */
	public void releaseJs() {
		String willDisappearJs = getNavDoc().getWillDisappearJs();
		String didDisappearJs =  getNavDoc().getDidDisappearJs();
		// Each disappear script runs only when the document defines it, will-disappear first.
		if (willDisappearJs != null) {
			mHolder.webview.loadJavascript(willDisappearJs);
		}
		if (didDisappearJs != null) {
			mHolder.webview.loadJavascript(didDisappearJs);
		}
	}

	public void setOnUrlRequestedListener(PrireRoWebView.WebViewPageListener listener) {
		// Does nothing until setupViews has stored a web view.
		if (mHolder.webview != null) {
			mHolder.webview.setOnUrlRequestedListener(listener);
		}
	}

	public void setWebViewActive() {
		mHolder.webview.setActive(true);
	}

     public void setWebViewInactive() {
		mHolder.webview.setActive(false);
	}


	protected void setUrl(String url) {
		mUrl = url;
	}
	
	protected boolean shouldCache() {
		// Caching is off when there is no document.
		return getNavDoc() != null && getNavDoc().shouldCache();
	}

	public void setFragmentViewContainer(ViewGroup view) {
		mFragmentViewContainer = view;
	}

	class WebViewHolder extends NavFragmentViewHolder {
		protected final ViewGroup container;
		protected PrireRoWebView webview;

		public WebViewHolder(View view) {
			super(view);
			container = (ViewGroup) view.findViewById(R.id.webview_container);
		}
	}
}
