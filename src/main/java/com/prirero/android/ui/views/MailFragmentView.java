/*
 * Loads a single message page into a pooled web view. setupViews renders the nav's url, and each
 * request header name and value, as templates against the document's data source context. It takes
 * a web view from the shared pool with those headers, places it full size in the container and
 * marks it active. It then sets up and themes the toolbar. The holder keeps the current web view,
 * so getWebView and setOnUrlRequestedListener can reach it.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.fragments.MailNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.WebViewPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one message in a web view. The nav's url is rendered with the message context (_ds_ctx,
 * e.g. mail_id) so it can point at the message.
 */
public class MailFragmentView extends NavFragmentView<MailNavFragment> {
    protected static final String TAG = MailFragmentView.class.getSimpleName();
    /**
     * A single pool shared by every instance of this class.
     */
    protected static final WebViewPool mWebViewPool = WebViewPool.getInstance();

    protected MailViewHolder mHolder;

    public MailFragmentView(MailNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new MailViewHolder(view);
    }

    @Override
    public MailViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        // Starts empty; without a context the templates render with no values.
        RenderValues rv = new RenderValues();
        Map<String, Object> mailContext = getNavDoc().getDsContext();
        if (mailContext != null) {
            rv.putAll(mailContext);
        }
        String url = MustacheHelper.execute(getNavDoc().getUrl(), rv);

        // Stays null when the nav has no request headers, so the pool then gets no header map.
        Map<String, String> headers = null;
        Map<String, Object> params = getNavDoc().getRequestHeaders();
        if (!params.isEmpty()) {
            headers = new HashMap<String, String>(params.size());
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Both the header name and its value are templates; a non-string value is turned
                // into text first with String.valueOf.
                headers.put(MustacheHelper.execute(entry.getKey(), rv),
                        MustacheHelper.execute(String.valueOf(entry.getValue()), rv));
            }
        }

        // Never cached: a message is read once and then marked read.
        PrireRoWebView webview = mWebViewPool.getWebView(getFragment().getActivity(), url, headers, false, R.id.webview_container);
        webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clears any earlier web view, so a repeated setupViews leaves exactly one in the
        // container.
        mHolder.container.removeAllViews();
        mHolder.container.addView(webview);
        mHolder.webview = webview;
        webview.setActive(true);

        setupToolBar();
        themeViews();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    public PrireRoWebView getWebView() {
        return mHolder.webview;
    }

    /**
     * Does nothing until setupViews has put a web view in the holder.
     */
    public void setOnUrlRequestedListener(PrireRoWebView.WebViewPageListener listener) {
        if (mHolder.webview != null) {
            mHolder.webview.setOnUrlRequestedListener(listener);
        }
    }

    public class MailViewHolder extends NavFragmentViewHolder {
        protected final ViewGroup container;
        protected PrireRoWebView webview;

        public MailViewHolder(View view) {
            super(view);
            container = (ViewGroup) view.findViewById(R.id.webview_container);
        }
    }
}
