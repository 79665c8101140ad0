/*
 * Builds the tweet composer screen: labels are filled from translations, the edit box is prefilled
 * from the navigation document's text and links, and a counter shows how many of the allowed
 * characters remain. A WebView is prepared for the authorization page, and the hosting fragment
 * drives it through loadUrl, showWebView and showTweetInterface. The holder is created in the
 * constructor before theming, so every method here can use its views. showTweetInterface switches
 * between the unauthorized container and the composer, and getStatusText returns the typed text
 * with line breaks removed.
 */
package com.prirero.android.ui.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.util.Log;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.fragments.TweetNavFragment;
import com.prirero.android.models.NavDocument;

import java.util.List;

public class TweetFragmentView extends NavFragmentView<TweetNavFragment> {

	/**
	 * Maximum tweet length used to compute the remaining-character counter; every count here
	 * subtracts the edit box length from it.
	 */
	public static final int TWITTER_CHARACTER_LIMIT = 140;

	protected String mTweetInitialText;

	protected TweetViewHolder mHolder;

	public TweetFragmentView(TweetNavFragment frg, NavDocument navDoc, View view) {
		super(frg, navDoc, view);
		mHolder = new TweetViewHolder(view);
		themeViews();
	}

	@Override
	public TweetViewHolder getViewHolder() {
		return mHolder;
	}

	/**
	 * Populate views with default data.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void setupViews() {
        mHolder.authorizeButton.setText(getTrHelper().find("twitter.authorize"));
        mHolder.sendTweetButton.setText(mTrHelper.find("twitter.send_tweet"));
        mHolder.tweetHeader.setText(getTrHelper().find("twitter.compose_new_tweet"));
        mHolder.tweetEditText.setHint(getTrHelper().find("twitter.tweet_hint"));
        mHolder.tweetTextHelp.setText(getTrHelper().find("twitter.authorize_text"));
		mHolder.twitterLogout.setText(getTrHelper().find("general.logout"));

        // The counter is refreshed on every edit, so typing, deleting and programmatic setText all
        // keep it in step with the box.
        mHolder.tweetEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                updateRemainingCharacters();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        try {
			NavDocument doc = getNavDoc();
	        StringBuilder finalString = new StringBuilder();
			// When a links list is present, even an empty one, only its entries are appended and
			// the single link is ignored. The single link is used only when the list is null.
			List<String> linkList = doc.getLinks();
			String link = doc.getLink();


			// Each part is followed by a space. For example, text "Hi" with links a and b yields
			// "Hi a b ", which is 7 characters and leaves 133.
			if(!Strings.isNullOrEmpty(doc.getText())) finalString.append(doc.getText() + " ");

			if (linkList != null) {
				for (String eachLink: linkList) {
				  finalString.append(eachLink + " ");
				}
			} else if (link != null) {
                finalString.append(link + " ");
            }

	        String prependText = finalString.toString();
	        mHolder.tweetEditText.setText(prependText);
            int textLength = TWITTER_CHARACTER_LIMIT - prependText.length();
           mHolder.twitterCharLimit.setText(String.valueOf(textLength));
        } catch (Exception e) {
            mHolder.twitterCharLimit.setText(String.valueOf(TWITTER_CHARACTER_LIMIT));
        } finally {
            updateRemainingCharacters();
        }


        // Touching an unfocused WebView requests focus on press or release. Returning false still
        // lets the WebView handle the touch itself.
        mHolder.twitterWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!view.hasFocus()) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        view.requestFocus();
                    }
                }

                return false;
            }
        });

        // The authorization page is always fetched fresh rather than from the cache, and it needs
        // JavaScript and a chrome client to run.
        mHolder.twitterWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mHolder.twitterWebView.getSettings().setJavaScriptEnabled(true);
        mHolder.twitterWebView.setWebChromeClient(new WebChromeClient());
	}

	@Override
	protected void themeViews() {
		super.themeViews();
		getThemeHelper();
	}

	@Override
	public void showSpinner() {
		// spinner not implemented for tweeter screen
		Log.e(TAG, "loading wheal is not implemented for Tweeter screen");
	}

	@Override
	public void hideSpinner() {
		// spinner not implemented for tweeter screen
		Log.e(TAG, "loading wheal is not implemented for Tweeter screen");
	}

	@Override
	public void reThemeViews() {
		super.reThemeViews();
		themeViews();
	}

    public void enableTweetButton(boolean enable) {
        mHolder.sendTweetButton.setEnabled(enable);
    }

    public String getStatusText() {
       // Both carriage returns and newlines are stripped, so "a\r\nb" becomes "ab".
       return mHolder.tweetEditText.getText().toString().replaceAll("\n","").replaceAll("\r","");
    }

    public void loadUrl(String authoriseUrl) {
        mHolder.twitterWebView.loadUrl(authoriseUrl);
    }

    public void setTweetText(String tweetText) {
		mTweetInitialText = tweetText;
    }

    public void showTweetInterface(boolean logged) {
        // When logged is true, sending is enabled, the default container is hidden and the
        // authorized container is shown; when false, the reverse applies.
        mHolder.sendTweetButton.setEnabled(logged);
        mHolder.defaultContainer.setVisibility(logged ? View.GONE : View.VISIBLE);
        mHolder.authorizedContainer.setVisibility(logged ? View.VISIBLE : View.GONE);
    }

    public void showWebView() {
        mHolder.twitterWebView.setVisibility(View.VISIBLE);
    }

    public void updateRemainingCharacters() {
        int remainingCharacters = TWITTER_CHARACTER_LIMIT;
        // Example: 150 typed characters gives -10. Any value at or below zero switches the counter
        // to the second color.
        remainingCharacters = remainingCharacters - mHolder.tweetEditText.getText().length();
        String color = remainingCharacters > 0 ? "#000000" : "#A52A2A";
        mHolder.twitterCharLimit.setTextColor(Color.parseColor(color));
        mHolder.twitterCharLimit.setText(String.valueOf(remainingCharacters));
    }


    /**
     * Looks up each child view once by id. An id missing from the layout leaves its field null,
     * and a view of another type fails its cast.
     */
    public class TweetViewHolder extends NavFragmentViewHolder {
		public final View authorizedContainer;
        public final Button authorizeButton;
		public final View backgroundCapture;
		public final LinearLayout defaultContainer;
        public final Button sendTweetButton;
        public final EditText tweetEditText;
		public final TextView tweetHeader;
		public final TextView tweetTextHelp;
		public final TextView twitterCharLimit;
		public final WebView twitterWebView;
		public final TextView twitterLogout;

        public TweetViewHolder (View view) {
			super(view);
			authorizedContainer = view.findViewById(R.id.twitter_authorized_container);
			authorizeButton = (Button)view.findViewById(R.id.twitter_authorize_button);
			backgroundCapture = view.findViewById(R.id.twitter_background_capture);
			defaultContainer = (LinearLayout)view.findViewById(R.id.twitter_default_container);
			sendTweetButton = (Button)view.findViewById(R.id.twitter_send_button);
            tweetEditText =   (EditText)view.findViewById(R.id.twitter_edit_text);
			tweetHeader = (TextView)view.findViewById(R.id.tweet_header);
			tweetTextHelp = (TextView)view.findViewById(R.id.twitter_text_help);
			twitterCharLimit = (TextView)view.findViewById(R.id.twitter_char_limit);
			twitterWebView = (WebView)view.findViewById(R.id.twitter_auth_webview);
			twitterLogout = (TextView)view.findViewById(R.id.twitter_logout);
		}
	}
}
