/*
 * Renders a voting panel: one button per entry of the document's vote info "values" list, each
 * labelled by a Mustache-rendered title and tagged with its integer value. A click passes positive
 * tags to the callback set through setButtonCallBack. Translations and theme directives come from
 * the parent document, so setParentNavDoc must run before setupViews or theming. A single progress
 * dialog is created on first use and then reused to show and hide status messages.
 */
package com.prirero.android.ui.views;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.VoteFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoteFragmentView extends NavFragmentView<VoteFragment> {
	protected VoteViewHolder mHolder;

	protected VoteCastListener mVoteListener = new VoteCastListener();
	protected VoteFragment.VoteButtonClickCallBack mButtonClickCallBack;
	protected List<Map<String, Object>> mValues;
	protected NavDocument mParentNavDoc;
	protected ProgressDialog loadingDialog;

	public VoteFragmentView(VoteFragment frg, NavDocument navDoc, View view) {
		super(frg, navDoc, view);
		mHolder = new VoteViewHolder(view);
	}

	@Override
	public String translate(String query) {
		String translated = query;

		try {
			// Looks the key up in the parent document's nav type and i18n data. Any exception,
			// including one from a parent document that was never set, returns the key unchanged.
			translated = getTrHelper().findNative(query, mParentNavDoc.getNavType().getNavString(), mParentNavDoc.getI18n());
		} catch (Exception e) {
			//silently eat up exceptions;
		}

		return translated;
	}

	public void showLoadingDialog(String title) {
		// The dialog is built once and then only has its message changed and is shown again, so
		// repeated calls never stack dialogs.
		if (loadingDialog == null) {
			loadingDialog = ProgressDialog
					.show(getFragment().getActivity(), "", translate(title), true);
		} else {
			loadingDialog.setMessage(translate(title));
			loadingDialog.show();
		}
	}

	public void hideLoadingDialog(String translationKey) {
		if (loadingDialog == null) {
			return;
		}
		synchronized (loadingDialog) {
			if (loadingDialog != null) {
				loadingDialog.setMessage(translate(translationKey));
				// The translated message stays visible for one second before the dialog is hidden.
				// The dialog object itself is kept for reuse.
				getViewHolder().container.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingDialog.hide();
					}
				}, 1000);
			}
		}
	}

	@Override
	public VoteViewHolder getViewHolder() {
		return mHolder;
	}

	/**
	 * Populate views with default data.
	 */
	@Override
	public void setupViews() {
		if (getNavDoc() != null) {
			mValues = (List<Map<String, Object>>) getNavDoc().getVoteInfo().get("values");
			LayoutInflater inflater = LayoutInflater.from(getFragment().getActivity());
			// Phones stretch buttons to full width, while tablets use 480 passed through
			// DeviceHelper.toDensity. The one params object is shared by every button.
			int panelWidth = !PrireRoApplication.getInstance().isTablet() ? ViewGroup.LayoutParams.MATCH_PARENT :
					(int) DeviceHelper.toDensity(480);
			LinearLayout.LayoutParams lp =
					new LinearLayout.LayoutParams(panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.topMargin = 5;
			lp.bottomMargin = 5;
			for (Map<String, Object> value : mValues) {
				Button voteButton = (Button) inflater.inflate(R.layout.button_voting, null);
				// Removing label and value means only the remaining entries feed the template, and
				// it also changes the maps held in the vote info. For example, a map with a label,
				// value 3 and one other key yields tag 3 and a title rendered with only that key.
				String title = (String) value.remove("label");
				Integer voteValue = CouchTyper.toInt(value.remove("value"));
				RenderValues rv = new RenderValues();
				rv.putAll(value);
				title = MustacheHelper.execute(title, rv);
				voteButton.setText(title);
				voteButton.setTag(voteValue);
				voteButton.setOnClickListener(mVoteListener);
				voteButton.setLayoutParams(lp);
				mHolder.voteButtonContainer.addView(voteButton);
				mHolder.buttons.add(voteButton);
			}
			themeButtons();

			String questionTitle = CouchTyper.toString(getNavDoc().getVoteInfo().get("title"));
			// A missing or empty title falls back to the translated "voting_title" key.
			if (Strings.isNullOrEmpty(questionTitle))
				questionTitle = translate("voting_title");
			mHolder.selectAnswer.setText(questionTitle);
		}
	}

	protected void themeButtons() {
		JsonNode directives = getNavThemeDirectives();
		// Fetches a single theme row for this navigation entry and applies its "button" style to
		// every generated button.
		JsonNode row = getThemeHelper().getEventTheme().getRow(null, directives, MissingNode.getInstance());
		for (Button b : mHolder.buttons) {
			Themer.themeButton("button", b, row);
		}
	}

	@Override
	public void themeViews() {
		super.themeViews();
		JsonNode directives = getNavThemeDirectives();
		Themer.themeBackgroundView("content_view", mHolder.container, directives);
		Themer.themeTextView("title", mHolder.selectAnswer, directives);
	}

	@Override
	public void showSpinner() {
	}

	@Override
	public void hideSpinner() {
	}

	@Override
	public void reThemeViews() {
		super.reThemeViews();
		themeViews();
		// The buttons are themed separately from the other views, so rethemeing has to reapply
		// both.
		themeButtons();
	}

	@Override
	public JsonNode getNavThemeDirectives() {
		EventTheme theme = getThemeHelper().getEventTheme();
		// Directives are resolved from the parent document rather than this view's own document.
		return theme.getNav(mParentNavDoc);
	}

	public void setButtonCallBack(VoteFragment.VoteButtonClickCallBack callBack) {
		mButtonClickCallBack = callBack;
	}

	public void setParentNavDoc(NavDocument parentNavDoc) {
		this.mParentNavDoc = parentNavDoc;
	}

	class VoteViewHolder extends NavFragmentViewHolder {
		protected final View container;
		protected final ViewGroup voteButtonContainer;
		protected final List<Button> buttons = new ArrayList<Button>();
		protected final TextView selectAnswer;

		public VoteViewHolder(View view) {
			super(view);
			container = view;
			voteButtonContainer = (ViewGroup) view.findViewById(R.id.vote_button_container);
			selectAnswer = (TextView) view.findViewById(R.id.select_answer_text);
		}
	}

	class VoteCastListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Integer voteValue = (Integer) view.getTag();
			// A null tag or a value of zero or below is ignored, so only positive votes reach the
			// callback.
			if (voteValue != null && voteValue > 0) {
				mButtonClickCallBack.handleVoteButtonClick(voteValue);
			}
		}
	}
}
