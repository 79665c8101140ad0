/*
 * Shows a voting screen for the current navigation document and posts the chosen value to the
 * server. Button taps arrive through VoteButtonClickCallBack, are debounced on mHandler, and reach
 * castVote, which posts the person id, session id and value in a background task. mConfirmType is
 * read once in onCreate from the document's vote info and picks the feedback: a loading dialog for
 * "info", a spinner for "server", and nothing otherwise.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.views.VoteFragmentView;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.util.LinkedHashMap;
import java.util.Map;

public class VoteFragment extends NavFragment<VoteFragmentView> {

	protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
	protected static final String TAG = VoteFragment.class.getSimpleName();

	protected VoteFragmentView mView;
	protected Map<String, Object> mI18n;

	protected NavDocument mParentNavDoc;

    /**
     * Matched case-insensitively against "info" or "server". It stays null when the document or
     * its vote info is missing, and then no feedback is shown.
     */
    protected String mConfirmType;

    protected Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
			// msg.obj holds the boxed int that handleVoteButtonClick passes to obtainMessage, so
			// this cast holds for every message that method sends.
			int vote = (Integer) msg.obj;
			castVote(vote);
        }
    };


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(false);
		this.setOwnToolbar(false);

        if(getNavDoc() != null && getNavDoc().getVoteInfo() != null) {
            mConfirmType = (String) getNavDoc().getVoteInfo().get("confirm");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_voting);
        mView = new VoteFragmentView(this, getNavDoc(), view);
        mView.setButtonCallBack(new VoteButtonClickCallBack());
		// The callback and parent document are handed over before setupViews and themeViews run,
		// so both are already set during setup.
		mView.setParentNavDoc(mParentNavDoc);
		mView.setupViews();
		mView.themeViews();
		return mView.getView();
	}

	@Override
	protected void onReloadTriggered() {
	}

	@Override
	public void setTitle() {
	}

	@Override
	public void setNavMenu() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Must be called before onCreateView, because the value only reaches the view there; a later
	 * call does not update the current view.
	 */
	public void setParentNavDoc(NavDocument doc) {
		this.mParentNavDoc = doc;
	}

	protected void castVote(final int vote) {
		new SimpleTask() {
			@Override
			protected void onPreExecute() {
				if ("info".equalsIgnoreCase(mConfirmType))
					mView.showLoadingDialog("posting_vote");
				else if ("server".equalsIgnoreCase(mConfirmType))
					mView.showSpinner();
			}

			@Override
			protected void doInBackground() throws Exception {
				PrireRoEvent activeEvent = mApp.getActiveEvent();

				// Insertion order is kept, so the body is built as pid, interactivesessionid,
				// castvalue.
				Map<String, Object> body = new LinkedHashMap<String, Object>();
				body.put("pid", activeEvent.getPersonId());
				body.put("interactivesessionid", getNavDoc().getId());
				body.put("castvalue", vote);

				Response response = PrireRoNode.postVote(activeEvent, body);
				// isSuccessful covers HTTP codes 200 to 299. Any other code is logged and rethrown
				// as an exception carrying the code and message, so the post is not treated as
				// completed.
				if (!response.isSuccessful()) {
					PrireRoLog.e(TAG, "Posting failed, request result was unsuccessful: " + response.message());
					throw new Exception("Request result was unsuccessful: " + response.code() + " " + response.message());
				}
			}

			@Override
			protected void onError(Throwable t) {
				mView.hideSpinner();
				if ("info".equalsIgnoreCase(mConfirmType))
					mView.hideLoadingDialog("Posting failed");

				PrireRoLog.e(TAG, "Posting failed", t);
			}

			@Override
			protected void onSuccess() {
				mView.hideSpinner();
				if ("info".equalsIgnoreCase(mConfirmType))
					mView.hideLoadingDialog("vote_posted");

			}
		}.execute();
	}

	public class VoteButtonClickCallBack {
		public void handleVoteButtonClick(int value){
            mHandler.removeMessages(0);//if user hit button few times too fast
            Message message = mHandler.obtainMessage(0,value);
            // Each tap cancels the pending message and schedules a new one 100 ms later, so only
            // the last value in a quick burst is cast: taps of 2 then 5 within 100 ms post only 5.
            mHandler.sendMessageDelayed(message,100);
		}
	}
}
