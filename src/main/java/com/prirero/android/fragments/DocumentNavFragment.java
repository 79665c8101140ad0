/*
 * Shows a PDF described by the nav document, with optional annotations, live-slide syncing and
 * sharing. onCreateView builds the view and starts DownloadDocumentTask. That task resolves the
 * rendered location to a local file: a file URI, a cached download or a temporary download. On
 * success it initialises the PDF core, loads annotations when allowed and starts live-slides
 * polling when enabled. The polling task moves the view to the presenter's page and can open a
 * voting screen. Annotation edits are saved in the background, and teardown cancels polling,
 * deletes a temporary download and destroys the PDF core.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.models.pdf.AnnotationsDocument;
import com.prirero.android.models.pdf.PdfAnnotation;
import com.prirero.android.tasks.LiveSlidesVotingUpdatesTask;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.tasks.SimpleLocalDbTask;
import com.prirero.android.ui.views.DocumentFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class DocumentNavFragment extends NavFragment<DocumentFragmentView> implements DocumentFragmentView.AnnotationsChangedListener {

    private static final String TAG = DocumentNavFragment.class.getSimpleName();

    /**
     * Cache subdirectory that receives the copy of the PDF handed to the share intent.
     */
    private static final String SHARED_PDFS_DIR = "shared_pdfs";
    private static final String PDF_FILE_ENDING = ".pdf";

    protected DocumentFragmentView mView;
    /**
     * Assigned on the download task's background thread. The share handler and onDestroy read it
     * afterwards.
     */
    private File mDocumentFile;
    /**
     * Stays null until AnnotationsLoader finishes; onAnnotationsChanged saves whatever instance it
     * holds.
     */
    protected AnnotationsDocument mAnnotationsDocument;

    /**
     * Set only for uncached HTTP(S) downloads, so onDestroy deletes only those files; cached files
     * and file: locations are left alone.
     */
    private boolean mTempDocumentCreated;

    private String currentAnnotationText;

    /**
     * Kept so onDestroyView can cancel polling once the view is gone.
     */
    private LiveSlidesVotingUpdatesTask mSlideUpdateTask;

    /**
     * Id of the vote question that last opened the voting screen. It is cleared in SLIDES mode, so
     * the same question can open the screen again after slides resume.
     */
    private String mLastVoteQuestionId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup layoutContainerView = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_document_nav);

        mView = new DocumentFragmentView(this, getNavDoc(), layoutContainerView);

        // Runs after mView is assigned because the task's callbacks show the spinner and errors
        // through it.
        loadDocumentLocation();

        return mView.getView();

    }

    public static class IllegalAnnotationException extends Exception {

        private static final long serialVersionUID = 6430075057521235901L;

        public IllegalAnnotationException() {
        }

        public IllegalAnnotationException(String detailMessage) {
            super(detailMessage);
        }

        public IllegalAnnotationException(PdfAnnotation pdfAnnotation) {
            super(message + pdfAnnotation);
        }

        public IllegalAnnotationException(String message, Throwable cause) {
            super(message, cause);
        }

        public IllegalAnnotationException(Throwable cause) {
            // A null cause gives a null message rather than the text "null".
            super(cause == null ? null : cause.toString(), cause);
        }

        private static final String message = "Annotation is incorrect: ";

    }

    @Override
    public void setNavMenu() {
        // The share menu is inflated only when the nav document enables file sharing; otherwise no
        // menu item is added.
        if (getNavDoc().isFileSharingEnabled()) {

            MenuItem sharePdf = inflateMenu(R.menu.document_menu).findItem(R.id.menu_share_pdf);
            sharePdf.setTitle(getTrHelper().find("general.share"));
            sharePdf.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    new SimpleTask() {
                        @Override
                        protected void doInBackground() throws IOException {

                            // Name choice, for example: title "Agenda" gives "Agenda.pdf"; an
                            // empty title with file "doc.pdf" keeps "doc.pdf"; an empty title with
                            // file "doc" gives "doc.pdf".
                            String sharedFileName;
                            if(!getNavDoc().getTitle().isEmpty()) {
                                sharedFileName = getNavDoc().getTitle() + PDF_FILE_ENDING;
                            }else if(mDocumentFile.getName().endsWith(PDF_FILE_ENDING)) {
                                sharedFileName = mDocumentFile.getName();
                            }else {
                                sharedFileName = mDocumentFile.getName() + PDF_FILE_ENDING;
                            }

                            // The copy into the share directory happens in doInBackground, off the
                            // UI thread, before the chooser starts.
                            InputStream sharedFileInputStream = new FileInputStream(mDocumentFile);
                            File sharedFileLocation = FileHelper.createCacheSubDirFile(sharedFileInputStream, SHARED_PDFS_DIR,
                                    sharedFileName, getActivity());
                            sharedFile(sharedFileLocation);
                        }
                    }.execute();
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
        // Cancelling here stops the polling callbacks from updating a view that is being
        // destroyed.
        if (mSlideUpdateTask != null) {
            mSlideUpdateTask.cancel(true);
            mSlideUpdateTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        clearCustomActionBar();

        // Only documents downloaded without caching are deleted, as tracked by
        // mTempDocumentCreated.
        if ((mTempDocumentCreated) && (mDocumentFile != null)) {
            mDocumentFile.delete();
        }

        if (this.mView != null) {
            this.mView.hideKeyboard();
            mView.destroyPdfCore();
        }

        super.onDestroy();
    }

    @Override
    public void onAnnotationsChanged() {

        new SimpleLocalDbTask() {
            @Override
            protected void doInBackground() throws Exception {

                PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();

                try {
                    // A stored document is updated if it still has annotations and deleted if it
                    // has none; a new document is always created, whether or not it has
                    // annotations.
                    if (mAnnotationsDocument.isNew() == false) {
                        if (mAnnotationsDocument.hasAnnotations()) {
                            db.update(mAnnotationsDocument);
                        }
                        else {
                            db.delete(mAnnotationsDocument);
                        }
                    }
                    else {
                        db.create(mAnnotationsDocument);
                    }
                }
                catch (IOException e) {
                    // Wraps storage failures with code 1207; onWorkflowError below then logs them
                    // and shows dialog 1600.
                    throw new LocalDbTask.LocalDbException(1207, "general.operation_failed", e);
                }
            }

            @Override
            protected void onWorkflowError(Throwable t) {
                super.onWorkflowError(t);
                PrireRoLog.e(TAG, "Annotations were not saved: 1600", t);
                ErrorUiNotifier.showDialog(1600, "general.operation_failed");
            }
        }.execute();
    }

    protected void displayError(String msg) {
        this.mView.displayToast(getTrHelper().find("general.error") + " - " + msg);
    }

    protected void loadDocumentLocation() {
        new DownloadDocumentTask().execute(getNavDoc().getDocLocation());
    }

    /**
     * The PDF core must exist before setupViews runs. Annotations load only afterwards, so
     * displayAnnotations finds a ready view.
     */
    protected void initilizePDFCore(String file) {
        mView.initilizePDFCore(file);
        mView.setupViews();

        if (getNavDoc().isAnyAnnotationsAllowed()) {
            new AnnotationsLoader().execute();
        }
    }

    @Override
    protected void onReloadTriggered() {
    }

    protected class AnnotationsLoader extends SimpleTask {

        @Override
        protected void doInBackground() throws Exception {

            PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();

            NavDocument navDoc = getNavDoc();
            String docId = navDoc.getDocId();
            // With a doc id the stored annotations are fetched. Without one, a new unsaved
            // document is linked to the parent doc id, and its first save goes through db.create.
            if (docId != null) {
                mAnnotationsDocument = db.get(AnnotationsDocument.class, docId);
            }
            else {
                mAnnotationsDocument = new AnnotationsDocument();
                mAnnotationsDocument.setParentDocId(navDoc.getParentDocId());
            }
        }

        @Override
        protected void onError(Throwable t) {
            PrireRoLog.e(TAG, "Loading Annotations error", t);
            displayError(mView.translate("annotations_loading_error"));
        }

        @Override
        protected void onSuccess() {
            mView.displayAnnotations(mAnnotationsDocument);
        }

    }

    public void showVotingScreen() {
        // The voting nav document carries the live-slides settings and the default session id. It
        // opens full screen only on dual panes when it asks for full screen.
        NavDocument voteCommentNavDoc = getNavDoc().getLiveVotingSettings().getVoteCommentNavDoc();
        voteCommentNavDoc.setLiveSlidesVotingSettings(getNavDoc().getLiveSlidesSettings());
        voteCommentNavDoc.setDocId(getNavDoc().getLiveVotingSettings().getDefaultSessionId());

        NavFragment newFragment = NavFragment.createNavFragment(voteCommentNavDoc);
        boolean fullScreen = mApp.isDualPanes() && voteCommentNavDoc.isFullscreen();
        FragmentHelper.addTopFragment(newFragment, voteCommentNavDoc.getId(), fullScreen, getActivity());
    }

    private class LiveSlidesUpdatesTask extends LiveSlidesVotingUpdatesTask {

        /**
         * Starts at 0, so onPreExecute shows page 0 before the first update arrives.
         */
        private int mLastPageToDisplay = 0;

        public LiveSlidesUpdatesTask(int refreshInterval) {
            super(refreshInterval);
        }

        @Override
        protected void onPreExecute() {
            mView.displayLiveSlidesPage(mLastPageToDisplay);
        }

        @Override
        public void onNewInfo(LiveSlidesInfo liveSlidesInfo) {
            Integer pageToDisplay = liveSlidesInfo.getPageToDisplay();

            // A null page means the update has no page info. The view is redrawn only when the
            // page differs from the last one shown.
            if ((pageToDisplay != null) && (pageToDisplay != mLastPageToDisplay)) {
                mLastPageToDisplay = pageToDisplay;
                mView.displayLiveSlidesPage(pageToDisplay);
            }

            switch (liveSlidesInfo.getMode()) {
                case SLIDES:
                    mLastVoteQuestionId = null;
                    break;

                case Voting:
                    PrireRoLog.v(TAG, "got request fot voting: " + liveSlidesInfo);
                    // The voting screen opens only while polling is not cancelled, the user is not
                    // interacting, live voting is on and the question id differs from the last.
                    // For example, two polls reporting "q1" open it once.
                    if (!isCancelled()) {
                        String currentVoteQuestionId = liveSlidesInfo.getVotingInfo().getVoteQuestionId();
                        if (!mView.isUserInteractingWithDocument() && getNavDoc().isLiveVotingEnabled()
                                && !Objects.equal(currentVoteQuestionId, mLastVoteQuestionId)) {
                            mLastVoteQuestionId = liveSlidesInfo.getVotingInfo().getVoteQuestionId();
                            showVotingScreen();
                            // Polling stops once the voting screen opens. Nothing in this class
                            // restarts it except checkAndStartLiveSlides after a download
                            // succeeds.
                            cancel(true);
                        }
                    }
                    break;

                default:
                    PrireRoLog.e(TAG, "Unknown live slide mode: " + liveSlidesInfo);
                    break;

            }
        }
    }

    protected class DownloadDocumentTask extends AsyncTask<String, Void, File> {

        @Override
        protected void onPreExecute() {
            mView.showSpinner();
        }

        @Override
        protected File doInBackground(String... locationStrings) throws IOException, URISyntaxException {

            RenderValues rv = new RenderValues();
            // The location is rendered with the mustache values first, so the scheme is detected
            // on the final URI string.
            String renderedDocUriString = MustacheHelper.execute(locationStrings[0], rv);

            UriScheme locationScheme = UriScheme.fromUriString(renderedDocUriString);
            switch (locationScheme) {

                case FILE:
                    mDocumentFile = new File(new URI(renderedDocUriString));
                    break;

                case HTTP:
                case HTTPS:
                    Map<String, String> mustachedHeaders = new HashMap<String, String>();
                    // Header keys and values are both rendered. Values go through String.valueOf,
                    // so a null value becomes the text "null".
                    for (Map.Entry<String, Object> entry : getNavDoc().getRequestHeaders().entrySet()) {
                        mustachedHeaders.put(MustacheHelper.execute(entry.getKey(), rv),
                                MustacheHelper.execute(String.valueOf(entry.getValue()), rv));
                    }

                    // Put after the custom headers, so it replaces any custom header whose key is
                    // exactly "Accept".
                    mustachedHeaders.put("Accept", "application/pdf");

                    if (getNavDoc().shouldCache()) {
                        // The cached path leaves mTempDocumentCreated false, so onDestroy keeps
                        // the cached file.
                        mDocumentFile = UrlCacher.getCachedFile(renderedDocUriString, mustachedHeaders);
                    }
                    else {
                        InputStream is = new UrlLoader(renderedDocUriString, mustachedHeaders).getInputStream();
                        // The temporary file is named after the URL's last path segment.
                        String pdfFileName = Uri.parse(renderedDocUriString).getLastPathSegment();
                        mTempDocumentCreated = true;
                        mDocumentFile = FileHelper.createCacheDirFile(is, pdfFileName, getActivity());
                    }
                    // Only downloaded files are validated; file: locations skip this check.
                    FileHelper.validate(mDocumentFile);
                    break;

                default:
                    // Any other scheme fails the task, which ends in onError with a translated
                    // error toast.
                    throw new MalformedURLException("Unable to parse URI's scheme : " + renderedDocUriString);

            }
            return mDocumentFile;
        }

        @Override
        protected void onSuccess(File filePath) {
            // The fragment may no longer be active when the download finishes. In that case
            // nothing is initialised and live slides are not started.
            if (isActive()) {
                initilizePDFCore(filePath.getAbsolutePath());
                checkAndStartLiveSlides();
                mView.hideSpinner();
            }
        }

        @Override
        protected void onError(Throwable t) {
            PrireRoLog.e(TAG, "Error loading document", t);
            displayError(mView.translate("document_loading_error"));
            mView.hideSpinner();
        }

    }

    /**
     * Sends one file URI as the stream with a PDF MIME type, uses the nav title as subject and
     * text, and lets the user pick the target app from a chooser.
     */
    private void sharedFile(File filePath) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getNavDoc().getTitle());
        sendIntent.putExtra(Intent.EXTRA_TEXT, getNavDoc().getTitle());

        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePath));

        sendIntent.setType("application/pdf");
        startActivity(Intent.createChooser(sendIntent, getTrHelper().find("general.share_using")));
    }

    public void setCurrentAnnotationText(String currentAnnotationText) {
        this.currentAnnotationText = currentAnnotationText;
    }

    public String getCurrentAnnotationText() {
        return currentAnnotationText;
    }

    private void checkAndStartLiveSlides() {
        // Requires the PDF core, which initilizePDFCore creates just before this is called from
        // onSuccess.
        if (getNavDoc().isLiveSlidesEnabled() && mView != null && mView.getMuPdfCore() != null) {
            LiveSlidesSettings liveSlidesSettings = getNavDoc().getLiveSlidesSettings();
            // The refresh interval comes from the settings; the live-slides URL is the task's
            // execute argument.
            mSlideUpdateTask = new LiveSlidesUpdatesTask(liveSlidesSettings.getRefreshInterval());
            mSlideUpdateTask.execute(liveSlidesSettings.getLiveSlidesUrl());
        }
    }
}
