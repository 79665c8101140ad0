/*
 * Creates the vote and comment child fragments once the activity exists and adds them to the view,
 * starting on voting unless only comments exist. While resumed, a LiveVotingTask polls the live
 * slides URL at the configured interval and swaps in a new VoteFragment whenever the presenter's
 * poll question changes; onPause cancels it. mVoteFragment, mCommentFragment and
 * mLastVoteQuestionId are shared by the menu, the poller and view teardown, which removes both
 * children and nulls them.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.prirero.android.R;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.tasks.LiveSlidesVotingUpdatesTask;
import com.prirero.android.ui.views.VoteCommentFragmentView;
import com.prirero.android.utils.PrireRoLog;

/**
 * Vote and comment screen of an interactive session: a VoteFragment for the nav's "voting" section
 * and a CommentFragment for its "comments" section, one pane at a time (both side by side on
 * dual-pane devices in full screen), with a menu item switching between them. When opened from
 * live slides, the presenter's current poll is followed: each new poll replaces the vote pane.
 */
public class VoteCommentNavFragment extends NavFragment<VoteCommentFragmentView> {
    protected static final String TAG = VoteCommentNavFragment.class.getSimpleName();

    protected VoteCommentFragmentView mView;
    protected VoteFragment mVoteFragment;
    protected CommentFragment mCommentFragment;
    /**
     * The running poller; null while paused.
     */
    protected LiveSlidesVotingUpdatesTask mLiveVotingTask;
    /**
     * Question id of the poll now in the vote pane; null means the next poll is shown whatever its
     * id.
     */
    protected String mLastVoteQuestionId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_vote_comment_nav);
        mView = new VoteCommentFragmentView(this, getNavDoc(), view);
        mView.setupViews();
        return mView.getView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getNavDoc().hasVotes()) {
            mVoteFragment = createVoteFragment(getNavDoc());
            mView.addVoteFragment(mVoteFragment);
        }
        if (getNavDoc().hasComments()) {
            mCommentFragment = new CommentFragment();
            mCommentFragment.setNavDoc(getNavDoc());
            // The comment pane gets this nav as its own document, its arguments and its parent.
            mCommentFragment.setArgumentsNavDoc(getNavDoc());
            mCommentFragment.setParentNavDoc(getNavDoc());
            mView.addCommentFragment(mCommentFragment);
        }

        // Voting shows when it exists and also when neither pane exists; comments show only when
        // there is no vote pane.
        if (mVoteFragment != null || mCommentFragment == null) {
            mView.showVotingPane();
        } else {
            mView.showCommentPane();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getNavDoc().isLiveSlidesVotingEnabled()) {
            LiveSlidesSettings settings = getNavDoc().getLiveSlidesVotingSettings();
            // A new task on each resume, since onPause cancels and drops the old one.
            mLiveVotingTask = new LiveVotingTask(settings.getRefreshInterval());
            mLiveVotingTask.execute(settings.getLiveSlidesUrl());
        }
    }

    @Override
    public void onPause() {
        if (mLiveVotingTask != null) {
            // Cancelled so no poll result changes the panes while paused.
            mLiveVotingTask.cancel(true);
            mLiveVotingTask = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The panes live in this screen's containers, so they go with its view.
        if (getFragmentManager() != null && (mVoteFragment != null || mCommentFragment != null)) {
            android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (mVoteFragment != null) ft.remove(mVoteFragment);
            if (mCommentFragment != null) ft.remove(mCommentFragment);
            // The view can be torn down after the state is saved, where a plain commit would
            // throw.
            ft.commitAllowingStateLoss();
        }
        // Nulled so the menu and the poller see no panes until new ones are made.
        mVoteFragment = null;
        mCommentFragment = null;
        super.onDestroyView();
    }

    @Override
    public void setNavMenu() {
        // Both panes fit side by side only on dual panes in full screen; otherwise one item
        // switches to the hidden pane.
        if (mView == null || mVoteFragment == null || mCommentFragment == null
                || (mApp.isDualPanes() && getNavDoc().isFullscreen())) {
            return;
        }
        Menu menu = inflateMenu(R.menu.vote_comment_menu);
        MenuItem switchPane = menu.findItem(R.id.menu_switch_pane);
        switchPane.setTitle(getTrHelper().find(mView.isVoteShown() ? "vote_comment_nav.show_comments" : "vote_comment_nav.show_voting"));
        switchPane.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mView.isVoteShown()) {
                    mView.showCommentPane();
                } else {
                    // Going back to voting hides the keyboard the comment box may have opened.
                    if (mCommentFragment != null) mCommentFragment.hideKeyboard();
                    mView.showVotingPane();
                }
                // The title always names the pane that is not shown.
                item.setTitle(getTrHelper().find(mView.isVoteShown() ? "vote_comment_nav.show_comments" : "vote_comment_nav.show_voting"));
                return true;
            }
        });
    }

    @Override
    protected void onReloadTriggered() {
    }

    protected VoteFragment createVoteFragment(NavDocument voteNavDoc) {
        VoteFragment voteFragment = new VoteFragment();
        voteFragment.setNavDoc(voteNavDoc);
        voteFragment.setArgumentsNavDoc(voteNavDoc);
        // The vote pane's own document may come from a live poll, but its parent is always this
        // screen's nav.
        voteFragment.setParentNavDoc(getNavDoc());
        return voteFragment;
    }

    /**
     * Each new poll of the presenter becomes the vote pane; back in slides mode the last poll is
     * forgotten so it can come again.
     */
    protected class LiveVotingTask extends LiveSlidesVotingUpdatesTask {

        public LiveVotingTask(int refreshInterval) {
            super(refreshInterval);
        }

        @Override
        public void onNewInfo(LiveSlidesInfo liveSlidesInfo) {
            switch (liveSlidesInfo.getMode()) {
                case SLIDES:
                    // Clearing the id means that if the presenter reopens the same poll after the
                    // slides, it gets a fresh vote pane.
                    mLastVoteQuestionId = null;
                    break;
                case Voting:
                    LiveSlidesInfo.LiveVoteInfo votingInfo = liveSlidesInfo.getVotingInfo();
                    // Repeated polls with the same question id are ignored: ids "q1", "q1", "q2"
                    // build a pane on the first "q1" and on "q2" only.
                    if (mView != null && votingInfo != null && votingInfo.getVoteNavDoc() != null
                            && !Objects.equal(votingInfo.getVoteQuestionId(), mLastVoteQuestionId)) {
                        mLastVoteQuestionId = votingInfo.getVoteQuestionId();
                        VoteFragment voteFragment = createVoteFragment(votingInfo.getVoteNavDoc());
                        // Added when there was no vote pane yet, as on a nav with comments only,
                        // and replaced otherwise.
                        if (mVoteFragment == null) {
                            mView.addVoteFragment(voteFragment);
                        } else {
                            mView.replaceVoteFragment(voteFragment);
                        }
                        mVoteFragment = voteFragment;
                        // Each new poll brings voting to the front, even if comments were showing.
                        mView.showVotingPane();
                    }
                    break;
                default:
                    PrireRoLog.e(TAG, "Unknown live slide mode: " + liveSlidesInfo);
                    break;
            }
        }
    }
}
