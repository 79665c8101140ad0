/*
 * Shows a conversation as a list of messages in a recycler view. The adapter is created in
 * onCreate and outlives view recreation, so onCreateView loads the nav document's source, with a
 * spinner, only while the adapter is empty. displayPosts keeps only conversation messages that
 * have an owner, and shows a photo only on the first of consecutive messages from the same owner.
 * App-reload notifications reload the whole list, while changed mail documents are inserted one at
 * a time by timestamp. mView is built in onCreateView and used by onActivityCreated.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.ConversationAdapter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.ui.views.ConversationFragmentView;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationNavFragment extends NavFragment<ConversationFragmentView> {

  protected static final String TAG = ConversationNavFragment.class.getSimpleName();
  protected ConversationAdapter mAdapter;
  protected ConversationFragmentView mView;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs after onCreateView, which built mView.
    mView.setupViews();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mAdapter = new ConversationAdapter(getNavDoc());
  }

  @Override
  public void onStop() {
    DeviceHelper.hideKeyboard(getActivity(), getView());
    super.onStop();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflateFragmentView(inflater, container, R.layout.fragment_conversation_nav);
    mView = new ConversationFragmentView(this, getNavDoc(), view);

    mView.setAdapter(mAdapter);

    // A recreated view reuses the adapter's existing messages instead of loading them again.
    if (mAdapter.getItemCount() == 0) {
      mView.showSpinner();
      getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {

        @Override
        public void onSourceLoaded(List<Map<String, Object>> postSources) {
          displayPosts(postSources);
          mView.hideSpinner();
        }

      });
    }
    return mView.getView();
  }

  @NonNull
  @Override
  protected BaseAppReloadReceiver getAppReloadReceiver() {
    // Forwards reload notifications and document changes to this fragment's own handlers.
    return new AppReloadReceiver() {
      @Override
      protected void onNotify() {
        ConversationNavFragment.this.onNotify();
      }

      @Override
      protected void onDocumentChanged(HashMap<String, Object> doc) {
        ConversationNavFragment.this.onDocumentChanged(doc);
      }
    };
  }

  @Override
  protected void onReloadTriggered() {
    // intentionally blank
  }

  public void onDocumentChanged(final HashMap<String, Object> changedDoc) {
    // Only documents whose fp_type is "mail" are inserted; all others are ignored.
    if (changedDoc != null && changedDoc.get("fp_type") != null && changedDoc.get("fp_type").equals("mail")) {
      // When we receive new data status will always be "unread"
      changedDoc.put("status", "unread");
      changedDoc.put("display_photo", true);
      getPrireRoActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Walks rows from newest to older, stopping at the first row with an earlier timestamp.
          // Example: timestamps [10, 20, 30] and a new 25. At i=1, row 30 is not earlier, so
          // lastPosition becomes 2; at i=2, row 20 is earlier, so the loop breaks. The new row is
          // inserted at 2, giving [10, 20, 25, 30]. A matching _id returns without inserting; with
          // an empty adapter, lastPosition is 0.
          int lastPosition = mAdapter.getItemCount();
          for (int i = 1; i < mAdapter.getItemCount(); i++) {
            Pair<ConversationAdapter.ConversationRowInfo, RenderValues> prevRow = mAdapter.getItem(mAdapter.getItemCount() - i);
            // If message is already in adapter, then we don't need to add it again
            if (changedDoc.get("_id").equals(prevRow.second.get("_id"))) {
              return;
            }
            // Iterate through messages from last to first.
            if (CouchTyper.toInt(prevRow.second.get("timestamp")) < CouchTyper.toInt(changedDoc.get("timestamp"))) {
              // Current message is earlier than the added one, so the added one goes after it.
              // If person ids are same - hide photo
              changedDoc.put("display_photo", !prevRow.first.fpOwner.equals(changedDoc.get("fp_owner")));
              break;
            } else {
              // Added message is earlier, so check the previous message
              lastPosition--;
            }
          }
          RenderValues renderValues = new RenderValues(changedDoc);
          // A separate ConversationAdapter is created only to precalculate the row; the row is
          // then inserted into mAdapter.
          mAdapter.addItem(lastPosition, new Pair<>(new ConversationAdapter(getNavDoc()).preCalculateRow(renderValues), renderValues));
          // Scrolls so that the newly inserted message is in view.
          mView.getViewHolder().getRecyclerView().smoothScrollToPosition(lastPosition);
        }
      });
    }
  }


  /**
   * Any app-reload notification rebuilds the full list from the source rather than patching it.
   */
  protected void onNotify() {
    reloadPostsList();
  }

  protected void displayPosts(List<Map<String, Object>> postSources) {
    final List<Pair<ConversationAdapter.ConversationRowInfo, RenderValues>> displayList = new ArrayList<>();
    // Because prevPerson starts empty, the first message from a non-empty owner shows a photo.
    // Example: owners A, A, B, A give display_photo true, false, true, true.
    String prevPerson = "";

    for (Map<String, Object> postSource : postSources) {
      if (postSource.get("fp_owner") != null && postSource.get("type") != null && postSource.get("type").equals
          ("conversationmessage")) {
        String currPerson = (String) postSource.get("fp_owner");
        boolean isNewPerson = !prevPerson.equals(currPerson);
        if (isNewPerson) {
          prevPerson = currPerson;
        }

        RenderValues allValues = new RenderValues();
        allValues.putAll(postSource);
        allValues.put("display_photo", isNewPerson);
        displayList.add(new Pair<>(new ConversationAdapter(getNavDoc()).preCalculateRow(allValues), allValues));
      }
    }
    // The built list replaces the adapter's contents on the UI thread, which then scrolls to the
    // last message.
    getPrireRoActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mAdapter.setList(displayList);
        mView.getViewHolder().getRecyclerView().smoothScrollToPosition(mAdapter.getItemCount() - 1);
      }
    });
  }

  @Override
  public void setNavMenu() {
  }

  /**
   * Unlike the first load, this shows no spinner; if loading fails, an error dialog is shown.
   */
  public void reloadPostsList() {
    getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {

      @Override
      public void onSourceLoaded(List<Map<String, Object>> postSources) {
        displayPosts(postSources);
      }

      @Override
      protected void onError() {
        super.onError();
        ErrorUiNotifier.showDialog(1280, "conversation_nav.load_messages_failed");
      }
    });
  }
}
