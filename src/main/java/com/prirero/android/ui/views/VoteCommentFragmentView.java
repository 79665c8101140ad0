/*
 * Hosts a vote fragment and a comment fragment in two containers of the same layout and switches
 * which one is visible. Fragments are added or replaced through fragment transactions, and the
 * show methods toggle container visibility. Both panes stay visible together only on dual-pane
 * devices when the document is fullscreen.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.fragments.CommentFragment;
import com.prirero.android.fragments.VoteCommentNavFragment;
import com.prirero.android.fragments.VoteFragment;
import com.prirero.android.models.NavDocument;

public class VoteCommentFragmentView extends NavFragmentView<VoteCommentNavFragment> {
	protected static final String TAG = VoteCommentFragmentView.class.getSimpleName();
	public VoteCommentViewHolder mHolder;

	public VoteCommentFragmentView(VoteCommentNavFragment frg, NavDocument navDoc, View root) {
		super(frg, navDoc, root);
		mHolder = new VoteCommentViewHolder(getView());
		themeViews();
	}

	@Override
	public VoteCommentViewHolder getViewHolder() {
		return mHolder;
	}

	@Override
	public void setupViews() {

	}

	@Override
	protected void themeViews() {
		super.themeViews();
	}

	@Override
	public void reThemeViews() {
		super.reThemeViews();
		themeViews();
	}
	public void replaceVoteFragment(VoteFragment vote) {
		// Replace removes whatever fragment already sits in the vote container, whereas the add
		// methods stack onto it. Committing while allowing state loss lets this run after the
		// activity has saved its state.
		getFragmentManager().beginTransaction().replace(R.id.vote, vote).commitAllowingStateLoss();
	}

	public void addVoteFragment(VoteFragment vote) {
		getFragmentManager().beginTransaction().add(R.id.vote, vote).commitAllowingStateLoss();
	}

	public void addCommentFragment(CommentFragment comment) {
		getFragmentManager().beginTransaction().add(R.id.comment, comment).commitAllowingStateLoss();
	}

	public boolean isVoteShown() {
		return mHolder.voting.getVisibility() == View.VISIBLE;
	}

	public boolean isCommentShown() {
		return mHolder.commenting.getVisibility() == View.VISIBLE;
	}

	public void showCommentPane() {
		mHolder.commenting.setVisibility(View.VISIBLE);
		// The other pane stays visible only when dual panes and fullscreen are both true. Any
		// other combination, such as dual panes without fullscreen, hides it.
		if(!mApp.isDualPanes() || !getNavDoc().isFullscreen())
			mHolder.voting.setVisibility(View.GONE);
	}

	public void showVotingPane() {
		mHolder.voting.setVisibility(View.VISIBLE);
		if(!mApp.isDualPanes() || !getNavDoc().isFullscreen())
			mHolder.commenting.setVisibility(View.GONE);
	}

	protected class VoteCommentViewHolder extends NavFragmentViewHolder {
		protected final ViewGroup voting;
		protected final ViewGroup commenting;

		public VoteCommentViewHolder(View view) {
			super(view);
			voting = (ViewGroup) view.findViewById(R.id.vote);
			commenting = (ViewGroup) view.findViewById(R.id.comment);
		}
	}
}
