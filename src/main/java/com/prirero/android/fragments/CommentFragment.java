/*
 * Lets the user write a comment on the current nav document and, optionally, pick a replier for
 * it. onCreate reads the nav document's comments map for the confirmation style, fp_type, post
 * method and an optional repliers nav document. onCreateView builds a CommentFragmentView and,
 * when repliers exist, loads their source, precalculates the rows and hands them to a picker. The
 * send button calls askQuestion, which builds the message in a background task and either posts it
 * through PrireRoNode when the method is "api", or saves it to the event's device database and
 * flushes upstream replication. mView is assigned in onCreateView, and askQuestion and
 * onReloadTriggered use it without a null check.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.tasks.PreCalculateFields;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.views.CommentFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommentFragment extends NavFragment<CommentFragmentView> {

  protected static final String TAG = CommentFragment.class.getSimpleName();
  protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
  protected CommentFragmentView mView;
  public static final String REPLIER_NAV_NAME = "votecommentreplier_row";
  protected NavDocument mParentNavDoc;
  /**
   * These three settings come from the comments map in onCreate and stay null when the nav
   * document has no comments.
   */
  protected String mPostMethod;
  protected String mFpType;
  protected String mConfirmType;
  protected NavDocument mRepliersNavDoc;
  protected ModelAdapter mRepliersAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(false);
    setOwnToolbar(false);
    // With no comments map, every setting stays null, no replier picker appears, and askQuestion
    // takes the database branch, because "api".equals(null) is false.
    if (getNavDoc() != null && getNavDoc().getComments() != null) {
      Map<String, Object> commentsInfo = getNavDoc().getComments();
      mConfirmType = (String) commentsInfo.get("confirm");
      mFpType = Strings.nullToEmpty((String) commentsInfo.get("fp_type"));
      mPostMethod = (String) commentsInfo.get("method");
      // Any failure here, including a failed cast of the "repliers" entry, is only logged;
      // mRepliersNavDoc then stays null and the replier feature is not shown.
      try {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        Map<String, Object> repliersInfo = (Map<String, Object>) commentsInfo.get("repliers");
        mRepliersNavDoc = mapper.convertValue(repliersInfo, NavDocument.class);
      } catch (Exception e) {
        PrireRoLog.w(TAG, "Unable to parse repliers feature information");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflateFragmentView(inflater, container, R.layout.fragment_comment);
    // Without a nav document the inflated view is discarded and the fragment has no UI; onCreate
    // has then also skipped reading settings.
    if (getNavDoc() == null) {
      return null;
    }
    mView = new CommentFragmentView(this, getNavDoc(), view);
    // The parent nav document reaches the view only if setParentNavDoc was called before this
    // point.
    mView.setParentNavDoc(mParentNavDoc);
    mView.themeViews();
    mView.setSendQuestionClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        askQuestion();
      }
    });
    mView.setupViews();

    if (mRepliersNavDoc != null) {
      mView.showReplier();
      mView.setReplierRenderingTemplate(mRepliersNavDoc);
      mRepliersAdapter = new ModelAdapter(getActivity(), mRepliersNavDoc);
      mRepliersNavDoc.getSourceLoader().loadSource(new SourceConsumer() {
        @Override
        public void onSourceLoaded(List<Map<String, Object>> data) {
          // An empty replier source leaves the adapter empty and never sets up the picker.
          // PreCalculateFields runs after an asynchronous load, so onSuccess replaces the adapter
          // contents wholesale and checks mView before using it.
          if (!data.isEmpty()) {
            new PreCalculateFields(mRepliersNavDoc, data) {

              @Override
              protected void onSuccess(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> results) {
                mRepliersAdapter.clear();
                mRepliersAdapter.addAll(results);
                mRepliersAdapter.notifyDataSetChanged();
                if (mView != null) {
                  mView.setupReplierPicker(mRepliersAdapter);
                }
              }
            }.execute();
          }
        }
      });
    }

    return mView.getView();
  }

  @Override
  public void setTitle() {
    // intentionally left blank
  }

  @Override
  protected void onReloadTriggered() {
    mView.setupViews();
  }

  @Override
  public void setNavMenu() {

  }

  /**
   * Closes the soft keyboard before pausing so it does not stay open over the next screen.
   */
  @Override
  public void onPause() {
    hideKeyboard();
    super.onPause();
  }

  public void showKeyboard() {
    if (mView != null) {
      DeviceHelper.showKeyboard(getActivity(), mView.getHolder().questionEdit);
    }

  }

  public void hideKeyboard() {
    if (mView != null) {
      DeviceHelper.hideKeyboard(getActivity(), mView.getView());
    }
  }

  public void setParentNavDoc(NavDocument parentNavDoc) {
    mParentNavDoc = parentNavDoc;
  }


  /**
   * Does nothing when the view reports no question text.
   */
  protected void askQuestion() {
    if (mView.hasQuestion()) {
      new SimpleTask() {
        @Override
        protected void doInBackground() throws Exception {
          Map<String, Object> messageBody = getMessageBody();
          PrireRoEvent currentEvent = mApp.getActiveEvent();
          // The match is exact and case-sensitive; any other method value, including null, saves
          // the comment locally instead.
          if ("api".equals(mPostMethod)) {
            Response response = PrireRoNode.askQuestion(currentEvent, messageBody);
            // An unsuccessful HTTP response becomes an exception, so onError runs and hides the
            // spinner instead of onSuccess.
            if (!response.isSuccessful()) {
              throw new Exception("Failed to execute tag cloud entry.");
            }
          } else {
            // The local record is tagged with fp_type, fp_repl and status before saving. A
            // database error is caught and shown in a dialog, so the flush below still runs and
            // the task then reports success.
            messageBody.put("fp_type", mFpType);
            messageBody.put("fp_repl", "unsafe");
            messageBody.put("status", "sandbox");
            PrireRoDatabase db = currentEvent.getDeviceDatabase();
            try {
              db.create(messageBody);

            } catch (Exception e) {
              PrireRoLog.e(TAG, "Unable to save comment to local db", e);
              ErrorUiNotifier.showDialog(1460, "general.operation_failed");
            }

            mSmgr.flushReplication(ReplStreamType.UPSTREAM);
          }
        }

        private Map<String, Object> getMessageBody() {
          Map<String, Object> message = new LinkedHashMap<>();
          // The owner is the _id of the person activated on the active event.
          message.put("fp_owner", mApp.getActiveEvent().getActivatedPerson().get("_id"));
          message.put("interactivesessionid", getNavDoc().getId());
          message.put("is_anonymous", mView.getAnonymousStatus());
          message.put("comment", mView.getQuestion());
          // Seconds since the epoch, cast to int; for example, 1,234,567,890,123 ms becomes
          // 1,234,567,890.
          message.put("timestamp_created", (int) (System.currentTimeMillis() / 1000));
          // A replier entry with label and pid is added only when one was chosen in the picker.
          if (mView.isReplierChosen()) {
            Map<String, Object> replier = new LinkedHashMap<>();
            replier.put("label", mView.getReplierLabel());
            replier.put("pid", mView.getReplierPid());
            message.put("replier", replier);
          }
          return message;
        }

        @Override
        protected void onError(Throwable t) {
          PrireRoLog.e(TAG, "Unable to send comment", t);
          mView.hideSpinner();
        }

        @Override
        protected void onPreExecute() {
          // "server" shows a spinner and "info" shows a posting toast; other values show nothing.
          // This check ignores case, while onSuccess compares "info" exactly, so "Info" shows only
          // the posting toast.
          if ("server".equalsIgnoreCase(mConfirmType)) {
            mView.showSpinner();
          } else if ("info".equalsIgnoreCase(mConfirmType)) {
            mView.displayToast("posting_comment");
          }
        }

        @Override
        protected void onSuccess() {
          // The spinner is hidden even if none was shown. The text and replier are cleared so that
          // the next send starts empty.
          mView.hideSpinner();
          if ("info".equals(mConfirmType)) {
            mView.displayToast("comment_posted");
          }
          mView.clearComment();
          mView.clearReplier();
        }
      }.execute();
    }
  }
}
