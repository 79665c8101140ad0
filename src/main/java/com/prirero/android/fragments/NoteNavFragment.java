/*
 * Edits one note and stores it in the device database of the app's active event. The nav document
 * decides the mode: with no doc id the screen builds a fresh NoteDocument under the nav document's
 * parent, otherwise it loads the stored note in a background task. A save from the menu or from
 * the autosave timer compares the text field with mNoteDocument's content and writes only when
 * they differ: it creates the note the first time and updates it after that. The handler's
 * AUTOSAVE_NOTE message is armed in onResume and removed in onPause, and each autosave arms the
 * next one. Delete is offered only for a stored note, behind a confirmation dialog.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.NoteDocument;
import com.prirero.android.ui.views.NoteFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class NoteNavFragment extends NavFragment<NoteFragmentView> {

    protected static final String TAG = NoteNavFragment.class.getSimpleName();
    static final int SHOW_KEYBOARD_MSG = 1;
    /**
     * The only message code posted to or removed from mAutosaveHandler.
     */
    static final int AUTOSAVE_NOTE = 2;
    protected PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected NoteFragmentView mView;
    protected NoteDocument mNoteDocument;
    /**
     * Delay between autosaves in seconds, read from the nav document in enableAutosave; null or
     * not positive means autosave stays off.
     */
    protected Integer mAutosaveInterval;

    /**
     * Every message runs an autosave, whatever its code, so posting a message is how the timer is
     * armed.
     */
    protected Handler mAutosaveHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // auto save content
            saveNote(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflateFragmentView(inflater, container, R.layout.fragment_note);
        mView = new NoteFragmentView(this, getNavDoc(), view);

        // A null doc id marks a new note, which starts empty with the nav document's parent id; a
        // stored note is fetched asynchronously.
        if (!isNewNote()) {
            loadNoteDocument();
        } else {
            mNoteDocument = new NoteDocument();
            mNoteDocument.setParentDocId(getNavDoc().getParentDocId());
        }

        // For a stored note the load may still be running here; its text is set in the load's
        // onSuccess, not by setupViews.
        mView.setupViews();

        return mView.getView();
    }

    @Override
    public void setNavMenu() {
        Menu menu = inflateMenu(R.menu.new_note_menu);
        MenuItem saveNote = menu.findItem(R.id.menu_save);
        saveNote.setTitle(getTrHelper().find("general.save"));
        saveNote.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                saveNote(false);
                return true;
            }
        });

        MenuItem deleteNote = menu.findItem(R.id.menu_delete);
        // A new note has nothing stored to delete, so its delete item is hidden rather than given
        // a listener.
        if (!isNewNote()) {
            deleteNote.setTitle(getTrHelper().find("general.delete"));
            deleteNote.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {

                    askForNoteDeletion();
                    return true;
                }
            });
        } else {
            deleteNote.setVisible(false);
        }
    }

    @Override
    protected void onReloadTriggered() {

    }

    @Override
    public void onResume() {
        super.onResume();
        mView.showKeyboard(0);
        // Autosave starts again on each resume, paired with the removal in onPause.
        enableAutosave();
    }

    @Override
    public void onPause() {
        // Dropping the pending message stops autosaves while the screen is paused.
        mAutosaveHandler.removeMessages(AUTOSAVE_NOTE);
        mView.hideKeyboard(0);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_save:
                saveNote(false);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void enableAutosave() {
        // Clearing first keeps one timer at most; without it every resume would add another
        // message. An interval of 30 posts after 30000 ms.
        mAutosaveHandler.removeMessages(AUTOSAVE_NOTE);
        try {
            mAutosaveInterval = getNavDoc().getAutosaveInterval();
            if (mAutosaveInterval != null && mAutosaveInterval > 0) {
                PrireRoLog.v(TAG, "Auto save interval set to: " + mAutosaveInterval);
                mAutosaveHandler.sendEmptyMessageDelayed(AUTOSAVE_NOTE, TimeUnit.SECONDS.toMillis(mAutosaveInterval));
            }
        } catch (Exception e) {
            PrireRoLog.v(TAG, "Autosave disabled.");
        }
    }

    protected void loadNoteDocument() {

        new SimpleTask() {

            @Override
            protected void onPreExecute() {
                mView.showSpinner();
            }

            @Override
            protected void doInBackground() throws IOException {
                PrireRoDatabase db = mApp.getActiveEvent()
                                                    .getDeviceDatabase();
                // Replaces the document object built for this screen; the text field is filled
                // from it only once the task succeeds.
                mNoteDocument = db.get(NoteDocument.class, getNavDoc().getDocId());
            }

            @Override
            protected void onError(final Throwable throwable) {
                mView.hideSpinner();
            }

            @Override
            protected void onSuccess() {
                mView.hideSpinner();

                // Set note content
                if (isActive()) {
                    mView.setNoteContents(mNoteDocument.getContent());
                }
            }
        }.execute();
    }

    /**
     * Writes the text field to the database; autosave true keeps the work silent and re-arms the
     * timer, false shows a spinner and leaves the screen after a successful write.
     */
    protected void saveNote(final boolean autosave) {
        try {
            String contents = mView.getNoteContents();
            // Empty text is never written, whether the save is manual or automatic.
            if (Strings.isNullOrEmpty(contents)) {
                return;
            }

            // Unchanged text counts as done: a manual save pops the screen at once, and an
            // autosave only re-arms the timer.
            if (contents.equals(mNoteDocument.getContent())) {
                if (autosave) {
                    mAutosaveHandler.sendEmptyMessageDelayed(AUTOSAVE_NOTE, TimeUnit.SECONDS.toMillis(mAutosaveInterval));
                } else {
                    getFragmentManager().popBackStackImmediate();
                }
                return;
            }

            // The old content is kept so onError can put it back; content is set before the task
            // so the next compare sees the new text.
            final String savedContents = mNoteDocument.getContent();
            mNoteDocument.setContent(contents);

            // Save note
            new SimpleTask() {

                @Override
                protected void onPreExecute() {
                    if (!autosave) {
                        mView.showSpinner();
                    }
                }

                @Override
                protected void doInBackground() throws IOException {
                    PrireRoDatabase db = mApp.getActiveEvent()
                                                        .getDeviceDatabase();
                    Date now = new Date();
                    // The first successful create sets the nav document's doc id, so isNewNote
                    // turns false and every later save takes the update branch.
                    if (isNewNote()) {
                        // Timestamps are whole seconds: 1234567 ms stored as 1234.
                        mNoteDocument.setTimestampPersistent(now.getTime() / 1000);
                        mNoteDocument.setTimestampEdited(now.getTime() / 1000);
                        db.create(mNoteDocument);
                        // The nav document now names the stored note, so later saves update it.
                        getNavDoc().setDocId(mNoteDocument.getId());
                    } else {
                        mNoteDocument.setTimestampEdited(now.getTime() / 1000);
                        db.update(mNoteDocument);
                    }
                }

                @Override
                protected void onError(final Throwable t) {
                    super.onError(t);
                    // The text counts as unsaved again, so saving it once more writes it.
                    mNoteDocument.setContent(savedContents);
                    mView.displayToast(getTrHelper().find("general.operation_failed"));
                }

                @Override
                protected void onSuccess() {
                    // An autosave finishes without spinner, toast or navigation; a manual save
                    // closes the screen only if the fragment is still active.
                    if (isActive() && !autosave) {
                        mView.hideSpinner();
                        mView.hideKeyboard(0);
                        mView.displayToast(getTrHelper().find("general.saved"));
                        // Go back to the previous screen
                        getFragmentManager().popBackStackImmediate();
                    }
                }
            }.execute();

            // The next autosave is armed as soon as the write starts, not when it ends.
            if (autosave) {
                mAutosaveHandler.sendEmptyMessageDelayed(AUTOSAVE_NOTE, TimeUnit.SECONDS.toMillis(mAutosaveInterval));
            }
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Failed to save note", e);
            // After an exception the timer is re-armed only for an autosave on an active fragment.
            if (isActive() && autosave) {
                mAutosaveHandler.sendEmptyMessageDelayed(AUTOSAVE_NOTE, mAutosaveInterval * 1000);
            }
        }
    }

    protected void askForNoteDeletion() {

        if (!isNewNote()) {
            // The retained DialogFragment keeps the confirmation across configuration changes;
            // only OK leads to deleteNote.
            DialogFragment deleteNoteDialog = new DialogFragment() {

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {

                    setRetainInstance(true);
                    TrHelper trHelper = TrHelper.getInstance();
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity()).setTitle(
                        trHelper.findBundled("note_nav.delete_note")).setNegativeButton(
                        trHelper.findBundled("general.cancel"),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                            }
                        }).setPositiveButton(trHelper.findBundled("general.ok"), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            deleteNote();
                        }
                    }).setIcon(R.drawable.ic_report_problem_grey600_48dp);

                    return builder.create();
                }

                /*
                 * Keeps the retained dialog from being dismissed when its view is destroyed.
                 */
                @Override
                public void onDestroyView() {

                    if (getDialog() != null && getRetainInstance()) {
                        getDialog().setDismissMessage(null);
                    }
                    super.onDestroyView();
                }
            };

            // The tag names the dialog in the fragment manager.
            deleteNoteDialog.show(getFragmentManager(), "delete_note");
        }
    }

    protected void deleteNote() {

        new SimpleTask() {

            @Override
            protected void onPreExecute() {
                mView.showSpinner();
            }

            @Override
            protected void doInBackground() throws IOException {
                PrireRoDatabase db = mApp.getActiveEvent()
                                                    .getDeviceDatabase();
                // Deletes the document that was loaded into mNoteDocument.
                db.delete(mNoteDocument);
            }

            @Override
            protected void onError(final Throwable t) {
                super.onError(t);
                mView.displayToast(getTrHelper().find("note_nav.delete_note_failed"));
            }

            @Override
            protected void onSuccess() {

                // Leaves the screen only when still active, since the deleted note can no longer
                // be edited.
                if (isActive()) {
                    mView.hideSpinner();
                    mView.hideKeyboard(0);
                    mView.displayToast(getTrHelper().find("general.deleted"));
                    // Go back to the previous screen
                    getFragmentManager().popBackStackImmediate();
                }
            }
        }.execute();
    }

    protected boolean isNewNote() {
        // A null doc id is the single test for a note not yet stored; saveNote changes it after
        // the first create.
        return getNavDoc().getDocId() == null;
    }
}
