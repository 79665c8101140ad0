/*
 * Backs a note editor with a single text field: it reads and writes the note text and shows or
 * hides the soft keyboard for that field. Keyboard requests are posted as messages to a Handler.
 * The message's arg1 selects show (1) or hide (0), and the handler passes the fragment's activity
 * and the body field to DeviceHelper. Theming only logs an error, because this view expects none,
 * and the spinner calls do nothing.
 */
package com.prirero.android.ui.views;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.prirero.android.R;
import com.prirero.android.fragments.NoteNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.PrireRoLog;

public class NoteFragmentView extends NavFragmentView<NoteNavFragment> {

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs this view.
     */
    protected final KeyboardHandler mKeyboardHandler = new KeyboardHandler();
    protected final NoteViewHolder mHolder;

    public NoteFragmentView(NoteNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new NoteViewHolder(view);
    }

    @Override
    public NoteViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public void setupViews() {
        //show keyboard automatically
        showKeyboard(500);

        // Tapping the body asks for the keyboard again, for example after the user has dismissed
        // it.
        mHolder.body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(0);
            }
        });
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        PrireRoLog.e(TAG, "Trying to use theming, but expected no theming for : " + getClass().getSimpleName());
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    @Override
    public void showSpinner() {
    }

    @Override
    public void hideSpinner() {
    }

    /**
     * Trimmed, so a note made only of whitespace comes back as an empty string.
     */
    public String getNoteContents() {
        return mHolder.body.getText().toString().trim();
    }

    public void hideKeyboard() {
        hideKeyboard(0);
    }

    public void hideKeyboard(int delay) {
        // arg1 of 0 marks this as a hide request for KeyboardHandler.
        Message msg = mKeyboardHandler.obtainMessage(0, 0, 0);
        mKeyboardHandler.sendMessageAtTime(msg, 500 + (1000 * delay));
    }

    public void setNoteContents(String contents) {
        mHolder.body.setText(contents);
        // Moves the cursor to the end of the new text so that further typing appends to it.
        mHolder.body.setSelection(mHolder.body.length());
    }

    public void showKeyboard() {
        showKeyboard(0);
    }

    public void showKeyboard(int delay) {
        // arg1 of 1 marks this as a show request.
        Message msg = mKeyboardHandler.obtainMessage(0, 1, 0);
        mKeyboardHandler.sendMessageAtTime(msg, 1000 * delay);
    }

    // ----------  helpers

    class NoteViewHolder extends NavFragmentViewHolder {

        protected final EditText body;

        public NoteViewHolder(View view) {
            super(view);

            body = (EditText) view.findViewById(R.id.edit_body);
        }
    }

    class KeyboardHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try {
                // Only a positive arg1 shows the keyboard; zero or any other value hides it.
                if (msg.arg1 > 0) {
                    DeviceHelper.showKeyboard(getFragment().getActivity(), mHolder.body);
                } else {
                    DeviceHelper.hideKeyboard(getFragment().getActivity(), mHolder.body);
                }
            } catch (Exception e) {
                // Failures are logged as warnings only, so a delayed keyboard message can never
                // crash the handler thread.
                PrireRoLog.w(TAG, "Unable to show or hide keyboard", e);
            }
        }
    }
}
