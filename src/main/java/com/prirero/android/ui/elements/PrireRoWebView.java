/*
 * A WebView that loads content pages, runs stored scripts after each page finishes and routes
 * special links. Requests aimed at loopback hosts are answered from the active event's local
 * device database instead of the network. loadUrlWithAuthCheck applies credentials taken from the
 * URL, registers the JsRequestsInterceptor bridge and turns interception on. onPageFinished then
 * injects script that wraps XMLHttpRequest, so every send first reports its method, headers and
 * body through interceptSend into pendingRequestParams. shouldInterceptRequest takes those details
 * back by URL and replays the request locally, while shouldOverrideUrlLoading hands mail and phone
 * links to other apps and asks the WebViewPageListener about the rest.
 */
package com.prirero.android.ui.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.couchbase.lite.router.URLConnection;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrireRoWebView extends WebView {

    public static final String CLEAR_PAGE = "about:blank";
    protected static final String TAG = PrireRoWebView.class.getSimpleName();
    /**
     * Read once, when the class is loaded. shouldInterceptRequest uses it to reach the active
     * event's device database.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    
    /**
     * Set from onPageFinished through setUrl, so getUrl reports the last page that finished
     * loading, and null before the first one.
     */
    protected String mUrl;
    protected String mWillAppearJs;
    protected String mOnLoadJs;
    protected String mDidAppearJs;
    protected boolean mPageLoaded = false;
    protected Map<String, String> mParams;
    protected WebViewPageListener mWebViewPageListener;
    protected boolean active = false;
    /**
     * Turned on by loadUrlWithAuthCheck and never turned off here. While it is true, every
     * finished page gets the XMLHttpRequest hooks.
     */
    private boolean mInterceptRequests = false;

    /**
     * Keyed by the absolute request URL, fragment included. It is a concurrent map because
     * interceptSend runs on the JavaScript bridge thread and shouldInterceptRequest runs on a
     * WebView background thread.
     */
    protected Map<String, RequestParameters> pendingRequestParams = new ConcurrentHashMap<String, RequestParameters>();
    
    public PrireRoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    public PrireRoWebView(Context context) {
        this(context, null);
    }

    public PrireRoWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    /** Clears the page by loading a blank page, and resets the scroll position.
     */
    @Override
    public void clearView() {
        // Goes to the base loadUrl directly. mPageLoaded stays false until onPageFinished runs for
        // the blank page.
        super.loadUrl(CLEAR_PAGE);
        setPageLoaded(false);
        setScrollX(0);
        setScrollY(0);
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    public WebViewPageListener getOnUrlRequestedListener() {
        return mWebViewPageListener;
    }

    protected void setUrl(String url) {
        mUrl = url;
    }

    public boolean isPageLoaded() {
        return mPageLoaded;
    }

    /** Active means if the webview page is expected (being) to show
     * 
     * @return True if this webview is handling the content page.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Runs the stored scripts in a fixed order, will-appear, then on-load, then did-appear, and
     * skips any that are unset. onPageFinished calls this after every page load, so the scripts
     * run again on each navigation.
     */
    public void loadInitialJavascript() {
        if (mWillAppearJs != null) {
            loadJavascript(mWillAppearJs);
        }

        if (mOnLoadJs != null) {
            loadJavascript(mOnLoadJs);
        }

        if (mDidAppearJs != null) {
            loadJavascript(mDidAppearJs);
        }
    }

    /**
     * When DeviceHelper.isKitKat() is true, the script runs through evaluateJavascript with no
     * result callback; otherwise it is loaded as a javascript: URL.
     */
    public void loadJavascript(String js) {
        if (DeviceHelper.isKitKat()) {
            evaluateJavascript(js, null);
        } else {
            loadUrl("javascript: " + js);
        }
    }
    
    public void setWillAppearJs(String willAppearJs) {
        mWillAppearJs = willAppearJs;
    }

    public void setOnLoadJs(String js) {
        mOnLoadJs = js;
    }

    public void setDidAppearJs(String didAppearJs) {
        mDidAppearJs = didAppearJs;
    }

    /** Sets a listener to interact with the webview pages
     * 
     * You can handle prirero:// scheme, and requests for external urls.
     * 
     * @param listener WebViewPageListener, can be null.
     */
    public void setOnUrlRequestedListener(WebViewPageListener listener) {
        mWebViewPageListener = listener;
    }

    /**
     * The bridge is registered before the load because a WebView exposes added interfaces to pages
     * only from the next load on. The flag makes onPageFinished install the hooks that call the
     * bridge.
     */
    public void loadUrlWithAuthCheck(final String url, Map<String, String> params) {
        checkHttpAuth(url);

        mParams = params;

        addJavascriptInterface(new JsRequestsInterceptor(), "interceptor");
        mInterceptRequests = true;

        // When params are given, they are sent as extra HTTP headers with this load.
        if(params != null) {
            loadUrl(url, params);
        } else {
            loadUrl(url);
        }
    }

    /**
     * Each script wraps one XMLHttpRequest method and first checks for the saved original, so
     * running it again on the same page does not wrap twice. open appends a fragment with a random
     * number, which makes each request URL distinct enough to key pendingRequestParams.
     * setRequestHeader records each header. send reports the page address, URL, method, headers as
     * JSON and body to the bridge before the real send.
     */
    private void injectRequestInterceptor() {
        loadUrl("javascript:if(!XMLHttpRequest.prototype.reallyOpen){XMLHttpRequest.prototype.reallyOpen=XMLHttpRequest.prototype.open;XMLHttpRequest.prototype.open=function(method,url,async,user,password){this._url = url + '#spotmefix' + Math.random(); this._headers={}; this._method = method; this.reallyOpen(method,this._url,async,user,password);}}");
        loadUrl("javascript:if(!XMLHttpRequest.prototype.reallySetRequestHeader){XMLHttpRequest.prototype.reallySetRequestHeader=XMLHttpRequest.prototype.setRequestHeader;XMLHttpRequest.prototype.setRequestHeader=function(key, value){this._headers[key]=value; this.reallySetRequestHeader(key, value);}}");
        loadUrl("javascript:if(!XMLHttpRequest.prototype.reallySend){XMLHttpRequest.prototype.reallySend=XMLHttpRequest.prototype.send;XMLHttpRequest.prototype.send=function(body){window.interceptor.interceptSend(location.href, this._url, this._method, JSON.stringify(this._headers), body);this.reallySend(body);}}");
    }

    /**
     * Registers the user:password part of the URL for the host plus the scheme's default port,
     * under the realm "server". Example: an https URL with user info u:p and host h gives h:443
     * with u and p. An explicit port in the URL is not used. A URL without user info or without a
     * colon throws here, and the exception is only logged, so the load goes on without stored
     * credentials.
     */
    protected void checkHttpAuth(String urlString) {
        try {
            URL url = new URL(urlString);
            String[] credentials = url.getUserInfo().split(":");
            String port = "";

            if(url.getProtocol().equals("http")) {
                port = ":80";
            } else if(url.getProtocol().equals("https")) {
                port = ":443";
            }

            this.setHttpAuthUsernamePassword(url.getHost() + port, "server", credentials[0], credentials[1]);
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to apply auth params");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initialize() {
        setWebChromeClient(new PrireRoChromeClient());
        setWebViewClient(new PrireRoWebViewClient());
        
        // Pages are always fetched fresh. JavaScript and DOM storage are enabled for the page
        // scripts and the request hooks.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDomStorageEnabled(true);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        setHapticFeedbackEnabled(true);
        setClickable(true);
        // Taking focus on touch down or up lets text fields in the page get the keyboard.
        // Returning false leaves the touch to the WebView's own handling.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!view.hasFocus()) {
                                view.requestFocus();
                            }
                            break;
                    }
                } catch (Exception e) {
                    PrireRoLog.w(TAG, "Failed to request focus from webview");
                }
                return false;
            }
        });
    }

    protected void setPageLoaded(boolean pageLoaded) {
        mPageLoaded = pageLoaded;
    }

    protected class PrireRoChromeClient extends WebChromeClient {
        @Override
        public boolean onJsPrompt(WebView view, String url, final String message, String defaultValue, JsPromptResult result) {
            result.confirm();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            PrireRoLog.i(TAG, "[console message]: " + consoleMessage.message());
            return true;
        }
    }

    /**
     * Holds what a hooked XMLHttpRequest reported until shouldInterceptRequest takes it.
     */
    private class RequestParameters {

        private String url;
        private String method;
        private Map<String, String> headers;
        private String body;

        public RequestParameters(String url, String method, Map<String, String> headers, String body) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.body = body;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }

    protected class JsRequestsInterceptor {
        @JavascriptInterface
        public void interceptSend(String baseUrl, String url, String method, String headersString, String body) throws URISyntaxException, IOException {

            // Only pages on a loopback address are recorded. The request URL is resolved against
            // the page address: for example, ../x on page /db/a/p.html becomes /db/x on the same
            // scheme and host. Any parse failure is logged, and the request is then not recorded.
            if(baseUrl.contains("0.0.0.0") || baseUrl.contains("127.0.0.1")) {

                try {
                    URI base = new URI(baseUrl);
                    URI full = new URI(url);

                    URI result = base.resolve(full);

                    Map<String,String> headers = ObjectMapperFactory.getObjectMapper().readValue(headersString, Map.class);

                    RequestParameters requestParameters = new RequestParameters(result.toString(), method, headers, body);
                    pendingRequestParams.put(requestParameters.getUrl(), requestParameters);
                } catch(Exception e) {
                    PrireRoLog.e(TAG, "Impossible to parse url", e);
                }
            }
        }
    }

    protected class PrireRoWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setUrl(url);
            setPageLoaded(true);

            // The hooks are injected before the stored scripts run, so requests sent by those
            // scripts are already captured.
            if (mInterceptRequests) {
                injectRequestInterceptor();
            }

            loadInitialJavascript();
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Returning true stops the WebView from loading the URL; false lets it load.
            boolean isOverriden;

            if (url == null) {
                isOverriden = false;
            } else if (url.startsWith("mailto:")) {
                try {
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // NEW_TASK lets the activity start even when the view's context is not an
                    // Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    i.putExtra(Intent.EXTRA_CC, mt.getCc());
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    getContext().startActivity(i);
                    isOverriden = true;
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Unable to parse mailto url! :: " + url);
                    isOverriden = false;
                }
            } else if (url.startsWith("tel:")) {
                Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(call);
                isOverriden = true;
            } else if (url.startsWith("prirero")) {
                // Any URL starting with prirero is consumed here, even when no listener is set.
                WebViewPageListener l = ((PrireRoWebView)view).getOnUrlRequestedListener();
                if (l != null) {
                    l.onPrireRoUrl(url);
                }
                isOverriden = true;
            } else {
                try {
                    // The url is blocked unless the listener allows it
                    WebViewPageListener l = ((PrireRoWebView)view).getOnUrlRequestedListener();
                    // The URL is blocked only when a listener exists and returns false from
                    // checkUrlAllowed. With no listener, or when the listener throws, the URL
                    // loads.
                    isOverriden = (l != null && !l.checkUrlAllowed(url));
                } catch (Exception e) {
                    isOverriden = false;
                    PrireRoLog.w(TAG, "Unable to execute listener!", e);
                }
            }
            return isOverriden;
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                URL urlObject = new URL(url);
                String host = urlObject.getHost();
                WebResourceResponse result;
                // Only these exact loopback hosts are answered locally. Every other host gets the
                // default handling.
                if(host.equals("0.0.0.0") || host.equals("127.0.0.1")) {

                    // The entry is removed rather than read, so each recorded request is used
                    // once. Requests the hooks never saw, such as page resources, find nothing
                    // here and become a GET with no headers and no body.
                    RequestParameters requestParameters = pendingRequestParams.remove(url);

                    // Fix URL

                    if(url.contains("#")) {
                        // The lookup above used the full URL. The fragment and a trailing ? are
                        // stripped only for the local request. Example: .../doc?#r becomes
                        // .../doc.
                        url = url.split("#")[0];
                    }

                    if (url.substring(url.length() - 1).equals("?")) {
                        url = url.substring(0, url.length() - 1);
                    }


                    InputStream inputStream = null;

                    if (requestParameters != null && requestParameters.getBody() != null) {
                        inputStream = new ByteArrayInputStream(requestParameters.getBody().getBytes("UTF-8"));
                    }

                    String method;
                    Map<String, String> headers = null;
                    if(requestParameters != null) {
                        method = requestParameters.getMethod();
                    } else {
                        method = "GET";
                    }

                    if(requestParameters != null) {
                        headers = requestParameters.getHeaders();
                    }

                    // The active event's device database answers through getRequestLocal instead
                    // of the network.
                    URLConnection conn = mApp.getActiveEvent().getDeviceDatabase().getRequestLocal(UrlBuilder.fromUrl(new URL(url)), method, inputStream, headers);

                    String mime = conn.getHeaderField("Content-Type");
                    String charsetInHeader = conn.getContentEncoding();

                    // The charset is the connection's content encoding, or the platform default
                    // when there is none.
                    String charset = charsetInHeader != null ? charsetInHeader : Charset.defaultCharset().displayName();
                    InputStream is;
                    // A status of 400 or above gives a response with no data. Otherwise a buffered
                    // response body, when present, is used in place of the stream.
                    if(conn.getResponseCode() >= 400) {
                        is = null;
                    } else if(conn.getResponseBody() == null) {
                        is = conn.getResponseInputStream();
                    } else {
                        is = new ByteArrayInputStream(conn.getResponseBody().getJson());
                    }

                    result = new WebResourceResponse(mime, charset, is);

                } else {
                    result = super.shouldInterceptRequest(view, url);
                }
                return result;
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onLoadResource(android.webkit.WebView view, String url) {
            // prirero URLs requested as page resources reach the listener as well, not only
            // navigations to them.
            if ((url != null) && url.startsWith("prirero")) {
                WebViewPageListener l = ((PrireRoWebView)view).getOnUrlRequestedListener();
                if(l != null) {
                    l.onPrireRoUrl(url);
                }
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load continues past a certificate error only when this helper returns true for
            // the failing URL.
            if(NetworkHelper.PrireRoHttpClientFactory.shouldDisableCertificateValidation(error.getUrl())) {
                // Ignore SSL certificate errors
                handler.proceed();
            }
        }
    }

    /**
     * onPrireRoUrl receives prirero links and resources. checkUrlAllowed returns false to block
     * any other URL.
     */
    public interface WebViewPageListener {
        public void onPrireRoUrl(String url);
        public boolean checkUrlAllowed(String url);
    }
}
