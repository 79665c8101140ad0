/*
 * Builds the comment screen: a text box for the comment, a send button, an optional anonymous
 * switch and an optional replier picker. Its labels, toasts and theme directives are looked up
 * through a parent nav document, so setParentNavDoc is expected before setupViews and themeViews
 * run. The owning fragment reads the typed text, the anonymous flag and the chosen replier through
 * the getters here. A replier is chosen from a dialog that lists the rows of a ModelAdapter, and
 * the chosen row's map is rendered through the label and pid templates taken from the replier
 * document.
 */
package com.prirero.android.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.fragments.CommentFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

public class CommentFragmentView extends NavFragmentView<CommentFragment> {

    protected static final String TAG = CommentFragmentView.class.getSimpleName();

    /**
     * Supplies the nav type, the i18n overrides and the theme directives in place of this view's
     * own nav document; it stays null until setParentNavDoc is called.
     */
    protected NavDocument mParentNavDoc;

    protected CommentViewHolder mHolder;

    /**
     * Holds the value map of the replier row picked in the dialog; null means that no replier is
     * chosen, which is what isReplierChosen tests.
     */
    private Map<String,Object> mReplierInfo;
    /**
     * Both templates are set by setReplierRenderingTemplate and are rendered against mReplierInfo.
     */
    protected String mReplierLabelTemplate;
    protected String mReplierPidTemplate;

    public CommentFragmentView(final CommentFragment frg, NavDocument navDoc, View view){
        super(frg, navDoc, view);
        mHolder = new CommentViewHolder(view);
    }

    @Override
    public String translate(String key) {
        // Any failure, including a null parent document, is swallowed, and the key then comes back
        // unchanged, so a missing translation shows the raw key rather than crashing.
        try {
            key = getTrHelper()
                    .findNative(key, mParentNavDoc.getNavType().getNavString(), mParentNavDoc.getI18n());
        }
        catch (Exception e) {}
        return key;
    }

    @Override
    public void displayToast(String key) {
        // The key is translated against the parent document before the base class shows it.
        super.displayToast(translate(key));
    }

    public class CommentViewHolder extends NavFragmentViewHolder {

        protected final TextView anonymousText;
        protected final SwitchCompat anonymousToggle;
        protected final TextView askQuestion;
        public final EditText questionEdit;
        protected final Button sendQuestionButton;
        protected final LinearLayout replierContainer;
        protected final TextView toLabel;
        protected final TextView replierLabel;

        public CommentViewHolder(View view){
            super(view);
            anonymousText      = (TextView) view.findViewById(R.id.text_anonymous);
            anonymousToggle    = (SwitchCompat) view.findViewById(R.id.toggle_anonymous);
            askQuestion        = (TextView) view.findViewById(R.id.text_ask_a_question);
            questionEdit       = (EditText) view.findViewById(R.id.edit_question);
            sendQuestionButton = (Button) view.findViewById(R.id.button_send_question);
            replierContainer   = (LinearLayout) getView().findViewById(R.id.replier_container);
            toLabel            = (TextView) getView().findViewById(R.id.label_to);
            replierLabel       = (TextView) getView().findViewById(R.id.replier);

            // The replier row starts hidden and appears only once showReplier is called.
            replierContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public CommentViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        try {
            // A missing setting (null) shows the switch, and only an explicit true hides it; a
            // value of another type throws ClassCastException, which is logged, and the switch
            // visibility is then left as it was.
            Boolean anonHidden = (Boolean) getNavDoc().getComments().get("anonymous_switch_hidden");
            if (anonHidden != null && anonHidden) {
                showAnonymousToggle(false);
            }
            else {
                showAnonymousToggle(true);
            }
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Failed to locate anonymous switch setting", e);
        }

        mHolder.askQuestion.setText(translate("comment_title"));
        mHolder.sendQuestionButton.setText(translate("send_comment_btn"));
        mHolder.anonymousText.setText(translate("send_anonymously"));
        mHolder.toLabel.setText(translate("comment_to"));
        mHolder.replierLabel.setHint(translate("replier_label_placeholder"));

        // Tapping the label flips the switch too, so the whole label acts as part of the control.
        mHolder.anonymousText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHolder.anonymousToggle.toggle();
            }
        });
    }

    @Override
    public void themeViews(){
        super.themeViews();

        // Style using default comment directives
        JsonNode navDirectives = getNavThemeDirectives();
        // These directives come from the parent document through the overridden
        // getNavThemeDirectives.
        Themer.themeBackgroundView("content_view", mHolder.mView, navDirectives);
        Themer.themeTextView("title",mHolder.askQuestion, navDirectives);
        Themer.themeTextView("subtitle",mHolder.anonymousText, navDirectives);
        Themer.themeTextField("textfield", mHolder.questionEdit, navDirectives);
        Themer.themeButton("button",mHolder.sendQuestionButton, navDirectives);

        // Make the send button's background transparent
        mHolder.sendQuestionButton.setBackgroundColor(Color.parseColor("#00000000"));

        // Style the replier container
        JsonNode replierDirectives = getThemeHelper().getEventTheme().getNav("votecommentreplier_row");
        // The replier row is styled from the fixed "votecommentreplier_row" nav directives, not
        // from the comment directives.
        Themer.themeBackgroundView("view", mHolder.replierContainer, replierDirectives);
        Themer.themeTextView("title", mHolder.toLabel, replierDirectives);
        Themer.themeTextView("subtitle", mHolder.replierLabel, replierDirectives);
    }

    @Override
    public void reThemeViews(){
        super.reThemeViews();
        themeViews();
    }

    @Override
    public JsonNode getNavThemeDirectives() {
        // Uses the parent nav document instead of getNavDoc(), so theming depends on
        // setParentNavDoc having been called first.
        EventTheme currentTheme = getThemeHelper().getEventTheme();
        return currentTheme.getNav(mParentNavDoc);
    }

    /**
     * No spinner on this screen
     */
    @Override
    public void showSpinner() {
        return;
    }

    /**
     * No spinner on this screen
     */
    @Override
    public void hideSpinner() {
        return;
    }

    public boolean getAnonymousStatus() {
        return mHolder.anonymousToggle.isChecked();
    }

    public boolean hasQuestion() {
        // Whitespace-only text counts as no question: "  \n " trims to "" and returns false.
        return !Strings.isNullOrEmpty(mHolder.questionEdit.getText().toString().trim());
    }

    public String getQuestion() {
        // Line breaks are removed but the text is not trimmed, so "  hi\nthere" becomes "
        // hithere".
        return mHolder.questionEdit.getText().toString().replace("\n","").replace("\r","");
    }

    public void clearComment() {
        mHolder.questionEdit.setText("");
        // The keyboard is hidden as well, through the fragment's activity, once the text is
        // cleared.
        DeviceHelper.hideKeyboard(getFragment().getActivity(), mHolder.questionEdit);
    }

    public String getReplierPid() {
        // Renders against the chosen replier's map, so it depends on both
        // setReplierRenderingTemplate and a prior pick (see isReplierChosen).
        return MustacheHelper.execute(mReplierPidTemplate, new RenderValues(mReplierInfo));
    }

    public String getReplierLabel() {
        return MustacheHelper.execute(mReplierLabelTemplate, new RenderValues(mReplierInfo));
    }

    public void showReplier() {
        mHolder.replierContainer.setVisibility(View.VISIBLE);
    }

    public void clearReplier() {
        // Resets the choice and the shown label; the container keeps its visibility.
        mReplierInfo = null;
        mHolder.replierLabel.setText("");
    }

    public boolean isReplierChosen() {
        return mReplierInfo != null;
    }

    public void showAnonymousToggle(boolean show) {
        mHolder.anonymousToggle.setVisibility(show ? View.VISIBLE : View.GONE);
        mHolder.anonymousText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setParentNavDoc(NavDocument doc) {
        mParentNavDoc = doc;
    }

    public void setSendQuestionClickListener(View.OnClickListener listener) {
        mHolder.sendQuestionButton.setOnClickListener(listener);
    }

    public void setReplierRenderingTemplate(NavDocument replierDoc) {
        // Reads the "label" and "pid" render mappings of the replier document for later use with
        // the picked row.
        mReplierLabelTemplate = replierDoc.getRenderMapping("label");
        mReplierPidTemplate   = replierDoc.getRenderMapping("pid");
    }

    public CommentViewHolder getHolder() {
        return mHolder;
    }

    public void setupReplierPicker(final ModelAdapter adapter) {

        // With an empty adapter no listener is attached, so tapping the replier row does nothing.
        if (adapter.getCount() != 0) {

            mHolder.replierContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {

                    DialogFragment dfg = new DialogFragment() {

                        @Override
                        public Dialog onCreateDialog(Bundle savedInstanceState) {
                            // Keeps the dialog fragment across configuration changes;
                            // onDestroyView below relies on this flag.
                            setRetainInstance(true);

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, final int position) {

                                    // Each adapter item is a Pair whose second element is the
                                    // row's value map; that map becomes the chosen replier, and
                                    // the label is rendered from it at once.
                                    Pair<? extends BaseRowInflater.BaseRowInfo, Map<String,Object>> info = (Pair) adapter.getItem(position);
                                    mReplierInfo = info.second;

                                    String replierText = MustacheHelper.execute(mReplierLabelTemplate, new RenderValues(info.second));
                                    mHolder.replierLabel.setText(replierText);
                                }
                            };

                            // The adapter itself feeds the dialog's list, so the positions given
                            // to the listener match adapter.getItem.
                            Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(translate("choose_replier_title"))
                                    .setAdapter(adapter, listener)
                                    .create();

                            return dialog;
                        }

                        @Override
                        public void onDestroyView() {
                            // Clearing the dismiss message while retained keeps the dialog from
                            // being dismissed when its view is torn down, for example on rotation.
                            if (getDialog() != null && getRetainInstance()) {
                                getDialog().setDismissMessage(null);
                            }
                            super.onDestroyView();
                        }
                    };

                    // The tag lets the fragment manager identify this picker dialog. The
                    // activity's manager keeps it when retained; a nested one is rebuilt.
                    dfg.show(getFragment().getActivity().getFragmentManager(), "replierPicker");

                }
            });
        }
    }


}
