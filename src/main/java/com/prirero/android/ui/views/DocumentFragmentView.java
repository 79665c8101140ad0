/*
 * Shows a PDF inside a navigation fragment through a MuPDF core, with a bottom page bar, a top
 * search bar and action bar buttons for reflow, select-and-copy, search, text annotations,
 * highlight annotations, voting and a Q&A action. initilizePDFCore must run before setupViews,
 * because setupViews builds nothing while mCore is null. The mode flags are shared by the toggle
 * methods, the reader view's touch handlers and the live-slides logic, which will not move pages
 * while mLinkHighlight, mReflow, mSelecting or mAnnotating is true. Annotations from an
 * AnnotationsDocument are drawn into the core on background tasks, and each user change to them is
 * reported to the fragment through AnnotationsChangedListener. The current search hit lives in the
 * static SearchTaskResult, and the reader view is refreshed or re-set-up whenever it changes.
 */
package com.prirero.android.ui.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.Annotation;
import com.artifex.mupdf.Hit;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFReaderView;
import com.artifex.mupdf.MuPDFView;
import com.artifex.mupdf.SearchTask;
import com.artifex.mupdf.SearchTaskResult;
import com.prirero.android.R;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.fragments.DocumentNavFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.navdocsections.ActionBarButtonData;
import com.prirero.android.models.pdf.AnnotationsDocument;
import com.prirero.android.models.pdf.HighlightAnnotation;
import com.prirero.android.models.pdf.TextAnnotation;
import com.prirero.android.mupdf.RestrictedPagesCountAdapter;
import com.prirero.android.mupdf.PrireRoMuPDFPageAdapter;
import com.prirero.android.mupdf.PrireRoMuPDFPageView;
import com.prirero.android.mupdf.PrireRoMuPDFReflowAdapter;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

public class DocumentFragmentView extends NavFragmentView<DocumentNavFragment> {

    /**
     * Owns every view this class touches; most of its fields stay null until initButtonsView and
     * setupViews have run.
     */
    protected final DocumentViewHolder mViewHolder;
    /**
     * Mode flags. Each toggle method keeps its flag in step with the pressed or enabled look of
     * the action bar buttons, so change a flag only through its set or toggle method.
     */
    private boolean mReflow;
    private boolean mSelecting;
    private boolean mLinkHighlight;
    private boolean mAnnotating;
    private boolean mHighlightAnnotating;
    /**
     * Created in setupViews and only when a core exists; it stays null otherwise, which
     * destroyPdfCore checks for.
     */
    private SearchTask mSearchTask;
    /**
     * Null when no document has been opened or when opening it failed.
     */
    protected MuPDFCore mCore;
    /**
     * Last page index pushed by live slides. With live slides on, the visible page count is this
     * index plus one, so the starting value of 0 shows one page.
     */
    private int mLastRequestedLivePageNumber = 0;
    /**
     * Null until displayAnnotations loads them. Entries are added on an annotate tap and removed
     * by the dialogs, so the list can hold an entry whose dialog is still open.
     */
    protected List<TextAnnotation> mTextAnnotations;
    /**
     * Null until displayAnnotations loads highlights; changed by onUpEvent and by the delete
     * action in DeleteHighlightAnnotationCABCallback.
     */
    private List<HighlightAnnotation> mHighlightAnnotations;
    /**
     * Non-null only while the highlight delete action bar is open; onDestroyActionMode sets it
     * back to null.
     */
    private ActionMode mHighlightActionMode;
    /**
     * Always the owning fragment, assigned in the constructor, so the fragment type must implement
     * AnnotationsChangedListener.
     */
    protected final AnnotationsChangedListener mAnnotationsListener;
    /**
     * Separates current page and page count in the page label, giving for example "3 / 10".
     */
    private static final String mPageProgressDelimiter = " / ";

    public DocumentFragmentView(DocumentNavFragment fragment, NavDocument navDoc, ViewGroup view) {
        super(fragment, navDoc, view);
        mViewHolder = new DocumentViewHolder(view);
        mAnnotationsListener = fragment;
    }

    @Override
    public DocumentViewHolder getViewHolder() {
        return mViewHolder;
    }

    @Override
    public void setupViews() {
        if (mCore != null) {
            mViewHolder.mDocView = new PrireRoMuPDFReaderView(getFragment().getActivity());
            mViewHolder.mDocView.setAdapter(new PrireRoMuPDFPageAdapter(getFragment().getActivity(), mCore));
            // On a hit the result is stored globally first, because page views read it when they
            // are set up again; then the reader jumps to the hit's page and re-sets up its
            // children so the match is drawn.
            mSearchTask = new SearchTask(getFragment().getActivity(), mCore) {
                @Override
                protected void onTextFound(SearchTaskResult result) {
                    SearchTaskResult.set(result);
                    // Ask the ReaderView to move to the resulting page
                    displayPage(result.pageNumber);
                    // Make the ReaderView act on the change to SearchTaskResult
                    mViewHolder.mDocView.resetupChildren();
                }
            };

            // Must come before any button, slider or search field is used below, since those
            // references are null until it has inflated the layouts.
            mViewHolder.initButtonsView();

            // Show last page that can appear in slide during voting.
            setPageSliderLastPage(getVisiblePageCount() - 1);
            mViewHolder.mPageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Pages change only when the thumb is released; while dragging,
                    // onProgressChanged updates just the page label.
                    displayPage(seekBar.getProgress());
                }

                public void onStartTrackingTouch(SeekBar seekBar) {}

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updatePageNumView(progress);
                }
            });

            // Link highlighting is turned on here only if the document allows links, see
            // setLinkHighlight.
            setLinkHighlight(true);

            if (!getNavDoc().isTextReflowEnabled()) {
                mViewHolder.mReflowButton.setVisibility(View.GONE);
            } else {
                mViewHolder.mReflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleReflow();
                    }
                });
            }

            if (!getNavDoc().isSelectAndCopyEnabled()) {
                mViewHolder.mSelectAndCopyTextButton.setVisibility(View.GONE);
            } else {
                mViewHolder.mSelectAndCopyTextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelectAndCopy();
                    }
                });
            }

            if (!getNavDoc().isTextSearchEnabled()) {
                mViewHolder.mSearchButton.setVisibility(View.GONE);
            } else {
                mViewHolder.mSearchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSearch();
                    }
                });
            }

            // Both annotate buttons start hidden; the annotation loaders make them visible once
            // stored annotations are drawn into the core, so they appear only after
            // displayAnnotations runs with that annotation kind allowed.
            mViewHolder.mAnnotateButton.setVisibility(View.GONE);
            mViewHolder.mAnnotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAnnotating();
                }
            });

            mViewHolder.mHighlightAnnotateButton.setVisibility(View.GONE);
            mViewHolder.mHighlightAnnotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleHighlightAnnotating();
                }
            });

            // The voting button is kept only when live voting is on and its settings ask for the
            // button; otherwise it is removed from the layout.
            if (getNavDoc().isLiveVotingEnabled() && getNavDoc().getLiveVotingSettings().isShowVotingButton()) {
                mViewHolder.mVotingButton.setContentDescription(translate("live_polling_btn"));
                mViewHolder.mVotingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getNavFragment().showVotingScreen();
                    }
                });
            } else {
                mViewHolder.mVotingButton.setVisibility(View.GONE);
            }


            List<ActionBarButtonData> actionBarButtonsData = getNavDoc().getActionBarButtons();
            ActionBarButtonData validButtonData = null;
            // Only the first valid entry becomes the Q&A button; later valid entries are ignored,
            // and with none valid the button is hidden.
            for (ActionBarButtonData actionBarButtonData : actionBarButtonsData) {
                if (actionBarButtonData.isValid()) {
                    validButtonData = actionBarButtonData;
                    break;
                }
            }
            if (validButtonData == null) {
                mViewHolder.mQnAButton.setVisibility(View.GONE);
            } else {
                // A final copy so the click listener below can capture the chosen entry.
                final ActionBarButtonData qaButtonData = validButtonData;
                mViewHolder.mQnAButton.setContentDescription(qaButtonData.getTitle());
                mViewHolder.mQnAButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        executeNavEvents(qaButtonData.getNavEventSpecs(), new RenderValues());
                    }
                });
            }

            // Search arrows start disabled and are enabled by the text watcher as soon as the
            // query has at least one character.
            setButtonEnabled(mViewHolder.mSearchFwd, false);
            setButtonEnabled(mViewHolder.mSearchBack, false);
            mViewHolder.mSearchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any non-empty text enables both arrows; clearing the field, for example with
                    // the cancel button, disables them again.
                    boolean atLeastOneChar = !s.toString().isEmpty();
                    setButtonEnabled(mViewHolder.mSearchBack, atLeastOneChar);
                    setButtonEnabled(mViewHolder.mSearchFwd, atLeastOneChar);
                    // Clear a stale search result once the query text no longer matches it
                    if (SearchTaskResult.get() != null &&
                            !mViewHolder.mSearchText.getText().toString()
                                    .equals(SearchTaskResult.get().txt)) {

                        SearchTaskResult.set(null);
                        // Make the ReaderView act on the change to SearchTaskResult
                        mViewHolder.mDocView.resetupChildren();
                    }
                }
            });

            //React to the keyboard "Done" action
            mViewHolder.mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // Both the keyboard's Done action and the Enter key search forward. Returning
                // false leaves the event to default handling.
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        search(1);
                    }
                    return false;
                }
            });

            //React to Enter key presses
            mViewHolder.mSearchText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down is handled, so one Enter press searches once and not again on
                    // key-up.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            search(1);
                        }
                    }
                    return false;
                }
            });

            mViewHolder.mSearchBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    search(-1);
                }
            });

            mViewHolder.mSearchFwd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    search(1);
                }
            });

            mViewHolder.mCancelSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text goes through afterTextChanged, which disables the arrows
                    // and drops a stored hit, since "" never equals a hit's text.
                    mViewHolder.mSearchText.setText("");
                }
            });

            // The slider listener only fires on change, so the label is filled here for the
            // starting page.
            updatePageNumView(getCurrentPageNumber());

            if (!getNavDoc().isPageBarEnabled()) {
                mViewHolder.mBottomPagesBar.setVisibility(View.GONE);
            }
            // Views added later are drawn on top, so the document goes first and both bars overlay
            // it.
            mViewHolder.getView().addView(mViewHolder.mDocView);
            mViewHolder.getView().addView(mViewHolder.mTopSearchBar);
            mViewHolder.getView().addView(mViewHolder.mBottomPagesBar);
            // The action bar buttons are installed only after all listeners are set on them.
            showCustomActionBar();
            mViewHolder.getView().setBackgroundResource(R.drawable.tiled_background);
            setupToolBar();
        }
    }

    /**
     * Puts the inflated button row into the action bar, aligned right and centered vertically. A
     * view can have only one parent, so it is detached from any earlier parent first;
     * setCustomView would otherwise fail when this is called again.
     */
    public void showCustomActionBar() {
        getFragment().getActionBar().setDisplayShowCustomEnabled(true);
        if (mViewHolder.mActionBarButtonsView != null) {
            if (mViewHolder.mActionBarButtonsView.getParent() != null) {
                ((ViewGroup)mViewHolder.mActionBarButtonsView.getParent())
                        .removeView(mViewHolder.mActionBarButtonsView);
            }

            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            getFragment().getActionBar().setCustomView(mViewHolder.mActionBarButtonsView, lp);

        }
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        themeToolBar();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
    }

    /**
     * Also clears the static search result so a hit from an earlier document is not drawn on this
     * one. mCore is null afterwards if opening failed.
     */
    public void initilizePDFCore(String file) {
        mCore = openFile(file);
        SearchTaskResult.set(null);
    }

    /**
     * Any exception from the MuPDFCore constructor is logged, shown as a toast and turned into a
     * null return. A document with zero pages is only logged; its core is still returned and used.
     */
    private MuPDFCore openFile(String path) {
        PrireRoLog.i(TAG, "Trying to open " + path);
        MuPDFCore core;
        try {
            core = new MuPDFCore(mApp.getApplicationContext(), path);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Can't initialize muPDF core", e);
            displayToast(translate("document_rendering_error"));
            return null;
        }
        if (core.countPages() == 0) {
            PrireRoLog.e(TAG, "Document doesn't have any page to show. Format: " + core.fileFormat() + ", path: " + path);
        }
        return core;
    }

    /**
     * A null document is ignored. Each annotation kind is loaded only if the document allows it; a
     * list that is not allowed stays null.
     */
    public void displayAnnotations(AnnotationsDocument annotationsDocument) {
        if (annotationsDocument != null) {
            if (getNavDoc().isTextAnnotationsAllowed()) {
                // mTextAnnotations keeps the whole list, including entries that fail validation,
                // but only entries that pass are drawn into the core.
                mTextAnnotations = annotationsDocument.getTextAnnotations();
                List<TextAnnotation> validTextAnnotations = new ArrayList<TextAnnotation>(mTextAnnotations.size());
                for (TextAnnotation annotation : mTextAnnotations) {
                    try {
                        validateTextAnnotation(annotation);
                        validTextAnnotations.add(annotation);
                    } catch (DocumentNavFragment.IllegalAnnotationException e) {
                        PrireRoLog.e(TAG, "Skipping invalid annotation", e);
                    }
                }
                // The initial loader also reveals the annotate button once drawing is done.
                new TextAnnotationInitialLoader().execute(
                        validTextAnnotations.toArray(new TextAnnotation[validTextAnnotations.size()]));
            }
            if (getNavDoc().isHighlightAnnotationsAllowed()) {
                mHighlightAnnotations = annotationsDocument.getHighlightAnnotations();
                new HighlightAnnotationLoader().execute(
                        mHighlightAnnotations.toArray(new HighlightAnnotation[mHighlightAnnotations.size()])
                );
            }
        }

    }


    /**
     * Throws if the annotation is null, its page index is outside 0 to page count minus 1, or its
     * point lies outside the page box, bounds included. For example, on a 595 by 842 page x = 600
     * is rejected while x = 595 passes. getY is given the page height so y is checked in the same
     * space as the page size.
     */
    private void validateTextAnnotation(TextAnnotation ann) throws DocumentNavFragment.IllegalAnnotationException {
        int pagesCount = mCore.countPages();
        if (ann == null) {
            throw new DocumentNavFragment.IllegalAnnotationException("Annotation is null");
        }
        Integer pageNumber = ann.getPage();
        if (pageNumber < 0 || pageNumber >= pagesCount) {
            throw new DocumentNavFragment.IllegalAnnotationException(ann);
        }
        PointF pageSize = mCore.getPageSize(pageNumber);
        float annX = ann.getX();
        float annY = ann.getY(pageSize.y);
        if (annX < 0 || annX > pageSize.x || annY < 0 || annY > pageSize.y) {
            throw new DocumentNavFragment.IllegalAnnotationException(ann);
        }
    }

    /**
     * The search task is stopped before the core is destroyed, since searching reads from the
     * core.
     */
    public void destroyPdfCore() {
        if (mSearchTask != null) {
            mSearchTask.stop();
        }
        if (mCore != null) {
            mCore.onDestroy();
        }
    }

    public void hideKeyboard() {
        DeviceHelper.hideKeyboard(getFragment().getActivity(), mViewHolder.mSearchText);
    }

    /**
     * The argument is a page index, not a count: under live slides an index of 4 gives 5 visible
     * pages and a slider maximum of 4. Without live slides the count stays the document's page
     * count. The cast requires the current adapter to implement RestrictedPagesCountAdapter.
     */
    public void setVisiblePageCount(int pageNumber) {
        mLastRequestedLivePageNumber = pageNumber;
        setPageSliderLastPage(getVisiblePageCount() - 1);
        RestrictedPagesCountAdapter pageAdapter = (RestrictedPagesCountAdapter) mViewHolder.mDocView.getAdapter();
        pageAdapter.setMaxVisiblePagesCount(getVisiblePageCount());
    }

    protected int getVisiblePageCount() {
        // Under live slides only pages up to the last pushed one count as visible; otherwise every
        // page in the core does.
        return !getNavDoc().isLiveSlidesEnabled() ? mCore.countPages() : mLastRequestedLivePageNumber + 1;
    }

    /**
     * Reads the page label, not the slider. The label turns VISIBLE only when the show animation
     * ends and INVISIBLE when the hide animation starts, so it reports hidden during a show
     * animation.
     */
    public boolean isPagesBarVisible() {
        return mViewHolder.mPageNumberView.getVisibility() == View.VISIBLE;
    }

    public boolean isSearchBarVisible() {
        return mViewHolder.mTopSearchBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows a page pushed by live slides. Permission to scroll is worked out before
     * setVisiblePageCount stores the new index, because scrollLiveSlidesAllowed compares the
     * current page with the previously pushed one. The visible count and the page bar are updated
     * whether or not the view moves.
     */
    public void displayLiveSlidesPage(int pageNumber) {
        int validPageNumber = normalizePageNumber(pageNumber);
        boolean scrollLiveSlidesAllowed = scrollLiveSlidesAllowed(validPageNumber);
        setVisiblePageCount(validPageNumber);
        if (!isPagesBarVisible()) {
            showPagesBar();
        }
        updatePageBarProgress(getCurrentPageNumber());
        // Do not actually display new pages if user is doing smth with document
        if (scrollLiveSlidesAllowed) {
            displayPage(validPageNumber);
        }
    }

    protected int getCurrentPageNumber() {
        return mViewHolder.mDocView.getDisplayedViewIndex();
    }

    /**
     * Clamps into 0 to last page: in a 10-page document 12 becomes 9 and -1 becomes 0. With zero
     * pages the last index is -1, so every non-negative input returns -1.
     */
    private int normalizePageNumber(int pageNumberToNormalize) {
        int validPageNumber;
        int lastPageNumber = mCore.countPages() - 1;
        if (pageNumberToNormalize > lastPageNumber) {
            validPageNumber = lastPageNumber;
        } else if (pageNumberToNormalize < 0) {
            validPageNumber = 0;
        } else {
            validPageNumber = pageNumberToNormalize;
        }
        return validPageNumber;
    }

    public void displayPage(int pageNumber) {
        mViewHolder.mDocView.setDisplayedViewIndex(pageNumber);
    }

    /**
     * Links stay off whenever the document disables them, whatever is asked for.
     */
    private void setLinkHighlight(boolean highlight) {
        mLinkHighlight = highlight && getNavDoc().isDocumentLinksEnabled();
        mViewHolder.mDocView.setLinksEnabled(mLinkHighlight);
    }

    /**
     * Switching swaps the adapter for a new one, so under live slides the page restriction has to
     * be applied again to the new adapter. While in reflow, copy, search and both annotate buttons
     * are disabled, links are off, and an open search bar is closed.
     */
    protected void toggleReflow() {
        mReflow = !mReflow;
        String toggle;
        if (mReflow) {
            toggle = getFragment().getString(R.string.entering_reflow_mode);
        } else {
            toggle = getFragment().getString(R.string.leaving_reflow_mode);
        }
        displayShortToast(toggle);
        this.setButtonPressed(mViewHolder.mReflowButton, mReflow);
        mViewHolder.mDocView.setAdapter(mReflow ? new PrireRoMuPDFReflowAdapter(getFragment().getActivity(), mCore)
                : new PrireRoMuPDFPageAdapter(getFragment().getActivity(), mCore));
        if (getNavDoc().isLiveSlidesEnabled()) {
            RestrictedPagesCountAdapter pageAdapter = (RestrictedPagesCountAdapter) mViewHolder.mDocView.getAdapter();
            pageAdapter.setMaxVisiblePagesCount(getVisiblePageCount());
        }
        setButtonEnabled(mViewHolder.mSelectAndCopyTextButton, !mReflow);
        setButtonEnabled(mViewHolder.mSearchButton, !mReflow);
        setButtonEnabled(mViewHolder.mAnnotateButton, !mReflow);
        setButtonEnabled(mViewHolder.mHighlightAnnotateButton, !mReflow);
        setLinkHighlight(!mReflow);
        if (mReflow && isSearchBarVisible()) {
            searchModeOff();
        }
        // Refresh runs last so the new adapter and cleared search state are both in place before
        // pages are redrawn.
        mViewHolder.mDocView.refresh(mReflow);
    }

    protected void toggleSelectAndCopy() {
        setSelectAndCopy(! mSelecting);
    }

    /**
     * Entering puts the reader in Selecting mode. Leaving copies the current selection and reports
     * the outcome in a toast, then returns to Viewing mode. Both happen only when a page view is
     * displayed; with none, the reader stays in Selecting mode. Reflow, voting, Q&A and links are
     * disabled while selecting.
     */
    private void setSelectAndCopy(boolean newSelectingState) {
        mSelecting = newSelectingState;
        setButtonPressed(mViewHolder.mSelectAndCopyTextButton, newSelectingState);
        setButtonEnabled(mViewHolder.mReflowButton, !newSelectingState);
        setLinkHighlight(! newSelectingState);

        setButtonEnabled(mViewHolder.mVotingButton, !newSelectingState);
        setButtonEnabled(mViewHolder.mQnAButton, !newSelectingState);

        if (newSelectingState) {
            mViewHolder.mDocView.setMode(MuPDFReaderView.Mode.Selecting);
            displayShortToast(getFragment().getString(R.string.select_text));
        } else {
            MuPDFView pageView = (MuPDFView) mViewHolder.mDocView.getDisplayedPrireroView();
            if (pageView != null) {
                boolean success = pageView.copySelection();
                displayShortToast(success ? getFragment().getString(R.string.copied_to_clipboard)
                        : getFragment().getString(R.string.no_text_selected));
                mViewHolder.mDocView.setMode(MuPDFReaderView.Mode.Viewing);
            }
        }
    }

    /**
     * Whether search is starting comes from the search bar's visibility, not from a flag. The bar
     * starts GONE, so the first call always starts search.
     */
    protected void toggleSearch() {
        boolean startingSearch = !isSearchBarVisible();
        setButtonPressed(mViewHolder.mSearchButton, startingSearch);
        setButtonEnabled(mViewHolder.mAnnotateButton, !startingSearch);
        setLinkHighlight(!startingSearch);
        if (startingSearch) {
            searchModeOn();
        } else {
            searchModeOff();
        }
    }

    private void searchModeOn() {
        showSearchBar();
        DeviceHelper.showKeyboard(getFragment().getActivity(), mViewHolder.mSearchText);
    }

    /**
     * The stored hit is cleared before refresh so pages redraw without the match highlight.
     */
    private void searchModeOff() {
        SearchTaskResult.set(null);
        // Make the ReaderView act on the change to SearchTaskResult
        mViewHolder.mDocView.refresh(mReflow);
        hideSearchBar();
        hideKeyboard();
    }

    private void toggleHighlightAnnotating() {
        boolean newInkAnnotatingState = !mHighlightAnnotating;
        setHighlightAnnotating(newInkAnnotatingState);
        displayHighlightAnnotatingHint(newInkAnnotatingState);
    }

    /**
     * Highlighting reuses the reader's Selecting mode so the user drags a text selection; the
     * highlight itself is created when the finger lifts, in onUpEvent. Every other mode button is
     * disabled meanwhile.
     */
    private void setHighlightAnnotating(boolean newInkAnnotatingState) {
        mHighlightAnnotating = newInkAnnotatingState;
        if (mHighlightAnnotating) {
            mViewHolder.mDocView.setMode(MuPDFReaderView.Mode.Selecting);
        } else {
            mViewHolder.mDocView.setMode(MuPDFReaderView.Mode.Viewing);
        }

        setButtonPressed(mViewHolder.mHighlightAnnotateButton, mHighlightAnnotating);

        setButtonEnabled(mViewHolder.mSelectAndCopyTextButton, !mHighlightAnnotating);
        setButtonEnabled(mViewHolder.mReflowButton, !mHighlightAnnotating);
        setButtonEnabled(mViewHolder.mSearchButton, !mHighlightAnnotating);
        setButtonEnabled(mViewHolder.mAnnotateButton, !mHighlightAnnotating);

        setButtonEnabled(mViewHolder.mVotingButton, !mHighlightAnnotating);
        setButtonEnabled(mViewHolder.mQnAButton, !mHighlightAnnotating);
    }

    private void displayHighlightAnnotatingHint(boolean newAnnotatingState) {
        if (newAnnotatingState) {
            displayShortToast(getFragment().getString(R.string.select_text));
        } else {
            displayShortToast(translate("finish_annotating"));
        }
    }

    private void toggleAnnotating() {
        boolean newAnnotatingState = !mAnnotating;
        setAnnotating(newAnnotatingState);
        displayAnnotatingHint(newAnnotatingState);
    }

    /**
     * An active selection is ended first, which copies it and re-enables the reflow button; the
     * calls below then disable it again, so they must stay after setSelectAndCopy for the annotate
     * state to win.
     */
    private void setAnnotating(boolean annotating) {
        mAnnotating = annotating;
        setButtonPressed(mViewHolder.mAnnotateButton, mAnnotating);
        setLinkHighlight(!mAnnotating);
        if (mSelecting) {
            setSelectAndCopy(false);
        }
        setButtonEnabled(mViewHolder.mSelectAndCopyTextButton, !mAnnotating);
        setButtonEnabled(mViewHolder.mReflowButton, !mAnnotating);
        setButtonEnabled(mViewHolder.mSearchButton, !mAnnotating);
        setButtonEnabled(mViewHolder.mHighlightAnnotateButton, !mAnnotating);

        setButtonEnabled(mViewHolder.mVotingButton, !mAnnotating);
        setButtonEnabled(mViewHolder.mQnAButton, !mAnnotating);
    }

    /**
     * Entering uses a normal-length toast, leaving a short one.
     */
    private void displayAnnotatingHint(boolean newAnnotatingState) {
        if (newAnnotatingState) {
            displayToast(translate("tap_to_annotate"));
        } else {
            displayShortToast(translate("finish_annotating"));
        }
    }

    private void setPageSliderLastPage(int lastPageNumber) {
        mViewHolder.mPageSlider.setMax(lastPageNumber);
    }

    /**
     * Each of these four helpers sets the tint or text color, and pressed changes only color, not
     * the enabled state. The last call therefore decides the color: pressing a button and then
     * calling setButtonEnabled with true turns it white again.
     */
    protected void setButtonEnabled(ImageView button, boolean enabled) {
        button.setColorFilter(enabled ? 0xffffffff : 0xff888888);
        button.setEnabled(enabled);
    }

    protected void setButtonPressed(ImageView button, boolean pressed) {
        button.setColorFilter(pressed ? 0xff444444 : 0xffffffff);
    }

    protected void setButtonEnabled(TextView textButton, boolean enabled) {
        textButton.setTextColor(enabled ? 0xffffffff : 0xff888888);
        textButton.setEnabled(enabled);
    }

    protected void setButtonPressed(TextView textButton, boolean pressed) {
        textButton.setTextColor(pressed ? 0xff444444 : 0xffffffff);
    }

    /**
     * direction is 1 for forward and -1 for back. The page of the previous hit, or -1 when there
     * is none, is passed along with the displayed page.
     */
    protected void search(int direction) {
        hideKeyboard();
        int displayPage = getCurrentPageNumber();
        SearchTaskResult result = SearchTaskResult.get();
        int searchPage = result != null ? result.pageNumber : -1;
        mSearchTask.go(mViewHolder.mSearchText.getText().toString(), direction, displayPage, searchPage);
    }

    private void togglePagesBar() {
        if (!isPagesBarVisible()) {
            showPagesBar();
        } else {
            hidePagesBar();
        }
    }

    /**
     * Does nothing if the page bar is disabled. The slider slides up from its own height below
     * over 200 ms; the slider becomes visible at the start and the page label only at the end.
     */
    private void showPagesBar() {
        if (getNavDoc().isPageBarEnabled()) {
            int currentPage = getCurrentPageNumber();
            updatePageBarProgress(currentPage);
            Animation anim = new TranslateAnimation(0, 0, mViewHolder.mPageSlider.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mViewHolder.mPageSlider.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mViewHolder.mPageNumberView.setVisibility(View.VISIBLE);
                }
            });
            mViewHolder.mPageSlider.startAnimation(anim);
        }
    }

    private void updatePageBarProgress(int pageNumber) {
        updatePageNumView(pageNumber);
        updatePageSliderProgress(pageNumber);
    }

    /**
     * Returns false while the user is interacting with the document. Otherwise a move forward or
     * to the same page is allowed only if the user is still on the last pushed page; a move
     * backward is always allowed. Example: last pushed 3, user on 3, new 5 gives true; user on 2,
     * new 5 gives false; user on 6, new 5 gives true.
     */
    public boolean scrollLiveSlidesAllowed(int newPageNumber) {
        boolean scrollLiveSlides = true;
        if (isUserInteractingWithDocument()) {
            scrollLiveSlides = false;
        } else if (newPageNumber >= getCurrentPageNumber()) {
            if ((getCurrentPageNumber() != mLastRequestedLivePageNumber)) {
                scrollLiveSlides = false;
            }
        }
        return scrollLiveSlides;
    }

    public boolean isUserInteractingWithDocument() {
        // mLinkHighlight is true whenever links are enabled and no mode has turned them off, so it
        // counts as interacting here.
        return mLinkHighlight || mReflow || mSelecting || mAnnotating;
    }

    /**
     * The reverse of showPagesBar: the label hides at the start, the slider at the end of a 200 ms
     * slide down.
     */
    private void hidePagesBar() {
        Animation anim = new TranslateAnimation(0, 0, 0, mViewHolder.mPageSlider.getHeight());
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mViewHolder.mPageNumberView.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mViewHolder.mPageSlider.setVisibility(View.INVISIBLE);
            }
        });
        mViewHolder.mPageSlider.startAnimation(anim);
    }

    /**
     * Shows the zero-based index as one-based against the visible count, for example index 2 of 10
     * as "3 / 10". Nothing is written while there is no core.
     */
    protected void updatePageNumView(int pageNumber) {
        if (mCore == null) {
            return;
        }
        //noinspection HardCodedStringLiteral
        mViewHolder.mPageNumberView.setText((pageNumber + 1) + mPageProgressDelimiter + getVisiblePageCount());
    }

    protected void updatePageSliderProgress(int pageNumber) {
        mViewHolder.mPageSlider.setProgress(pageNumber);
    }

    /**
     * The bar becomes visible at the start of a 200 ms slide down from above; hideSearchBar slides
     * it back up and hides it at the end.
     */
    private void showSearchBar() {
        Animation anim = new TranslateAnimation(0, 0, -mViewHolder.mTopSearchBar.getHeight(), 0);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mViewHolder.mTopSearchBar.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        mViewHolder.mTopSearchBar.startAnimation(anim);
    }

    private void hideSearchBar() {
        Animation anim = new TranslateAnimation(0, 0, 0, -mViewHolder.mTopSearchBar.getHeight());
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mViewHolder.mTopSearchBar.setVisibility(View.INVISIBLE);
            }
        });
        mViewHolder.mTopSearchBar.startAnimation(anim);
    }

    /**
     * Contextual action bar for a tapped highlight. The main action bar is hidden while it shows
     * and restored when it closes. The page view is captured at construction, so deletion acts on
     * the page displayed when the highlight was tapped.
     */
    private class DeleteHighlightAnnotationCABCallback implements ActionMode.Callback {

        protected final HighlightAnnotation mSelectedAnnotation;
        protected final MuPDFView mPageView;

        private DeleteHighlightAnnotationCABCallback(HighlightAnnotation selectedAnnotation) {
            mSelectedAnnotation = selectedAnnotation;
            // Find current page view, we will need it to delete annotation
            mPageView = mViewHolder.mDocView.getDisplayedPrireroView();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getFragment().getActionBar().hide();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.annotation_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The menu_share item is the one that deletes: the highlight is removed from the list
            // and from the page, the fragment is told, and the bar closes. Other items are left
            // unhandled.
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.menu_share: {
                    mHighlightAnnotations.remove(mSelectedAnnotation);
                    mPageView.deleteSelectedAnnotation();
                    mAnnotationsListener.onAnnotationsChanged();
                    mode.finish();
                    result = true;
                    break;
                }
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every close, including after a delete, so the page selection and the action
            // bar are always restored.
            mPageView.deselectAnnotation();
            mHighlightActionMode = null;
            getFragment().getActionBar().show();
        }
    }

    /**
     * Dialog for a newly tapped text annotation. The annotation arrives through the constructor,
     * so the instance is retained across configuration changes; the typed text is mirrored into
     * the nav fragment so it can be restored when the dialog is rebuilt. Dismissal ends annotate
     * mode and clears that stored text.
     */
    @SuppressLint("ValidFragment")
    public class NewAnnotationDialog extends DialogFragment {

        protected final TextAnnotation mSelectedAnnotation;
        protected final MuPDFView mPageView;

        public NewAnnotationDialog(TextAnnotation selectedAnnotation) {
            mSelectedAnnotation = selectedAnnotation;
            mPageView = mViewHolder.mDocView.getDisplayedPrireroView();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Retaining the instance keeps the constructor-given annotation and page view instead
            // of needing a fresh instance with no arguments.
            setRetainInstance(true);

            final EditText annotationContentView = new EditText(getFragment().getActivity());
            annotationContentView.setHint(translate("annotation_placeholder"));
            // Restore text typed before the dialog was recreated, otherwise use the annotation content
            if (getNavFragment().getCurrentAnnotationText() != null) {
                annotationContentView.setText(getNavFragment().getCurrentAnnotationText());
            } else {
                annotationContentView.setText(mSelectedAnnotation.getContent());
            }
            return getDialogBuilder(annotationContentView).create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Closing a new annotation's dialog with Back or an outside tap removes the entry
            // that was added when the page was tapped. An edit keeps the existing annotation.
            if (!(this instanceof EditAnnotationDialog)) {
                // A new annotation was added to the list on tap, so leaving the dialog without OK
                // must take it out again.
                mTextAnnotations.remove(mSelectedAnnotation);
            }
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs after OK, Cancel, Delete or a cancel alike, so the selection, annotate mode and
            // stored text are reset on each path.
            mPageView.deselectAnnotation();
            setAnnotating(false);
            displayAnnotatingHint(false);
            getNavFragment().setCurrentAnnotationText(null);
            super.onDismiss(dialog);
        }

        /**
         * Every keystroke is copied to the nav fragment for restore. OK stores the text, tells the
         * fragment and draws the bubble into the core in the background; the drawing happens only
         * here, so an annotation cancelled before OK is never drawn. Cancel removes the
         * tap-created entry.
         */
        protected AlertDialog.Builder getDialogBuilder(final EditText annotationContentView) {

            annotationContentView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    getNavFragment().setCurrentAnnotationText(s.toString());
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            return new AlertDialog.Builder(getFragment().getActivity())
                    .setTitle(translate("annotation_title"))
                    .setView(annotationContentView)
                    .setPositiveButton(getTrHelper().find("general.ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mSelectedAnnotation.setContent(annotationContentView.getText().toString());
                            mAnnotationsListener.onAnnotationsChanged();
                            new TextAnnotationLoader().execute(mSelectedAnnotation);
                        }
                    })
                    .setNeutralButton(getTrHelper().find("general.cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mTextAnnotations.remove(mSelectedAnnotation);
                        }
                    });
        }

        @Override
        public void onDestroyView() {
            if (getDialog() != null && getRetainInstance())
                getDialog().setDismissMessage(null);
            super.onDestroyView();
        }

    }

    /**
     * Edits an annotation already drawn on the page. Cancel keeps it unchanged, Delete removes it
     * from the list and the page, and OK only updates the content, with no new drawing since the
     * bubble already exists. onCancel in the parent skips removal for this type.
     */
    @SuppressLint("ValidFragment")
    public class EditAnnotationDialog extends NewAnnotationDialog {

        public EditAnnotationDialog(TextAnnotation selectedAnnotation) {
            super(selectedAnnotation);
        }

        @Override
        protected AlertDialog.Builder getDialogBuilder(final EditText annotationContentView) {
            return super.getDialogBuilder(annotationContentView)
                    .setNeutralButton(getTrHelper().find("general.cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton(getTrHelper().find("general.delete"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mTextAnnotations.remove(mSelectedAnnotation);
                            mPageView.deleteSelectedAnnotation();
                            mAnnotationsListener.onAnnotationsChanged();
                        }
                    })
                    .setPositiveButton(getTrHelper().find("general.ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mSelectedAnnotation.setContent(annotationContentView.getText().toString());
                            mAnnotationsListener.onAnnotationsChanged();
                        }
                    });
        }

    }

    /**
     * Builds a speech bubble in page coordinates around the annotation point as three strokes, one
     * per inner array: a closed outline and two text lines. For a point at (100, 200) the tail
     * runs from (100, 200) to y 185, the body spans x 70 to 130 and y 140 to 185, and the lines
     * run from x 82 to 118 at y 170 and 155.
     */
    private PointF[][] getAnnotationDrawingPath(TextAnnotation annotation) {
        float pageHeight = mCore.getPageSize(annotation.getPage()).y;

        Float annX = annotation.getX();
        Float annY = annotation.getY(pageHeight);

        ArrayList<ArrayList<PointF>> drawing = new ArrayList<ArrayList<PointF>>();
        ArrayList<PointF> boundary = new ArrayList<PointF>();

        // Speech-bubble outline, starting and ending at the annotation point
        boundary.add(new PointF(annX, annY));
        boundary.add(new PointF(annX - 7.5f, annY - 15));
        boundary.add(new PointF(annX - 30, annY - 15));
        boundary.add(new PointF(annX - 30, annY - 60));
        boundary.add(new PointF(annX + 30, annY - 60));
        boundary.add(new PointF(annX + 30, annY - 15));
        boundary.add(new PointF(annX + 7.5f, annY - 15));
        boundary.add(new PointF(annX, annY));

        drawing.add(boundary);

        ArrayList<PointF> bottomLine = new ArrayList<PointF>();
        // Left
        bottomLine.add(new PointF(annX - 18, annY - 30));
        // Right
        bottomLine.add(new PointF(annX + 18, annY - 30));
        drawing.add(bottomLine);

        ArrayList<PointF> topLine = new ArrayList<PointF>();
        // Left
        topLine.add(new PointF(annX - 18, annY - 45));
        // Right
        topLine.add(new PointF(annX + 18, annY - 45));
        drawing.add(topLine);

        // addInkAnnotation takes arrays, so each stroke list becomes its own PointF array.
        PointF[][] path = new PointF[drawing.size()][];
        for (int i = 0; i < drawing.size(); i++) {
            ArrayList<PointF> arc = drawing.get(i);
            path[i] = arc.toArray(new PointF[arc.size()]);
        }
        return path;
    }

    /**
     * Returns the first annotation on the given page whose point lies inside the tapped on-screen
     * annotation, or null when none does or the list is not loaded yet. Page height is passed to
     * getY so the point is in the same space as the on-screen annotation.
     */
    private TextAnnotation matchTextAnnotation(Annotation screenAnnotation, int displayingPage) {
        TextAnnotation pdfAnnotation = null;
        if (mTextAnnotations == null) {
            return null;
        }
        for (TextAnnotation dbAnnotation : mTextAnnotations) {
            if (displayingPage != dbAnnotation.getPage()) continue;

            float pageHeight = mCore.getPageSize(dbAnnotation.getPage()).y;
            if (screenAnnotation.contains(dbAnnotation.getX(), dbAnnotation.getY(pageHeight))) {
                pdfAnnotation = dbAnnotation;
                break;
            }
        }
        return pdfAnnotation;
    }

    /**
     * A highlight matches when any one of its selection points lies inside the tapped on-screen
     * annotation; the first match on the page is returned.
     */
    private HighlightAnnotation matchHighlightAnnotation(Annotation screenAnnotation, int displayingPage) {
        for (HighlightAnnotation annotation : mHighlightAnnotations) {
            if (displayingPage != annotation.getPage()) continue;

            float pageHeight = mCore.getPageSize(annotation.getPage()).y;
            PointF[] annotationPoints = annotation.getSelectionPoints(pageHeight);
            for (PointF annotationPoint : annotationPoints) {
                if (screenAnnotation.contains(annotationPoint.x, annotationPoint.y)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /**
     * Reader view that feeds page changes to the page bar and turns taps, hits and finger lifts
     * into the annotation, highlight and copy actions of the enclosing class.
     */
    class PrireRoMuPDFReaderView extends MuPDFReaderView {

        PrireRoMuPDFReaderView(Activity act) {
            super(act);
        }

        @Override
        protected void onMoveToChild(int pageNumber) {
            // Page changes can arrive before a core exists; then neither the bar nor the base
            // class is updated.
            if (mCore == null) {
                return;
            }
            DocumentFragmentView.this.updatePageBarProgress(pageNumber);
            super.onMoveToChild(pageNumber);
        }

        @Override
        public View getSelectedView() {
            // Always null, so the base view reports no selected child.
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The lift is handled before the base class sees it, while the mode flags still hold
            // their gesture-time values.
            if ((ev.getActionMasked() == MotionEvent.ACTION_UP)) {
                this.onUpEvent(ev);
            }
            return super.onTouchEvent(ev);
        }

        protected void onUpEvent(MotionEvent ev) {
            // Finishing a drag in highlight mode leaves that mode at once and turns the selection
            // into a highlight. The callback reports an empty selection with a toast and a failed
            // markup with an error toast; otherwise it builds a HighlightAnnotation in page space
            // from the page height, adds it to the list and tells the fragment.
            if (mHighlightAnnotating) {
                setHighlightAnnotating(false);

                final PrireRoMuPDFPageView prireRoPageView = getDisplayedPrireroView();
                // Selection text is read before markupSelection() is called
                final String annotatedText = prireRoPageView.getSelectionText();
                prireRoPageView.markupSelection(Annotation.Type.HIGHLIGHT, new PrireRoMuPDFPageView.OnAnnotationAddedListener() {
                    @Override
                    public void onAnnotationAdded(Annotation addedAnnotation, ArrayList<PointF> textSelectionPoints) {
                        if (textSelectionPoints.isEmpty()) {
                            displayShortToast(getFragment().getString(R.string.no_text_selected));
                        } else {
                            if (addedAnnotation == null) {
                                displayToast("Unable to save highlight annotation");
                            } else {
                                HighlightAnnotation annotation = new HighlightAnnotation();
                                annotation.setPage(prireRoPageView.getPage());
                                float pageHeight = mCore.getPageSize(prireRoPageView.getPage()).y;
                                annotation.setSelectionPoints(textSelectionPoints, pageHeight);
                                annotation.setHighlightedText(annotatedText);
                                annotation.setSelectableOnClickArea(addedAnnotation, pageHeight);
                                mHighlightAnnotations.add(annotation);
                                mAnnotationsListener.onAnnotationsChanged();
                            }
                        }
                    }
                });
            } else if (mSelecting) {
                // In select mode the finished drag copies the selection and leaves select mode.
                setSelectAndCopy(false);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            MuPDFView pageView = (MuPDFView) getDisplayedPrireroView();
            boolean handled = false;
            // In annotate mode a tap creates the annotation and adds it to the list before the
            // dialog opens. Cancelling the dialog is what removes it again.
            if (mAnnotating && (pageView != null)) {
                PrireRoMuPDFPageView prireRoPageView = (PrireRoMuPDFPageView) pageView;
                TextAnnotation newAnn = new TextAnnotation();
                newAnn.setPage(prireRoPageView.getPage());
                float documentRelativeX = prireRoPageView.matchDocumentRelativeX(e.getX());
                float documentRelativeY = prireRoPageView.matchDocumentRelativeY(e.getY());
                float pageHeight = mCore.getPageSize(prireRoPageView.getPage()).y;
                newAnn.setX(documentRelativeX);
                newAnn.setY(documentRelativeY, pageHeight);
                mTextAnnotations.add(newAnn);
                NewAnnotationDialog annotationDialog = new NewAnnotationDialog(newAnn);
                annotationDialog.show(getFragmentManager(), "addAnnotation");
                handled = true;
            } else {
                handled = super.onSingleTapUp(e);
            }
            return handled;
        }

        @Override
        protected void onTapMainDocArea() {
            // A tap on the plain page area shows or hides the page bar; any document motion hides
            // it.
            togglePagesBar();
        }

        @Override
        protected void onDocMotion() {
            if (isPagesBarVisible()) {
                hidePagesBar();
            }
        }

        @Override
        protected void onHit(Hit item) {
            // On an annotation hit, a highlight opens the delete action bar, and any other
            // annotation closes that bar and opens the edit dialog. Annotate mode is switched on
            // while editing so the other buttons are disabled; the dialog's dismissal switches it
            // off. A hit on nothing closes the delete bar; other hit kinds do nothing.
            switch (item) {
                case Annotation:
                    MuPDFView pageView = (MuPDFView) getDisplayedPrireroView();
                    Annotation screenAnnotation = ((PrireRoMuPDFPageView) pageView).getSelectedAnnotation();
                    int currentPage = pageView.getPage();
                    // If no stored highlight matches, nothing opens.
                    if (screenAnnotation.type == Annotation.Type.HIGHLIGHT) {
                        HighlightAnnotation selectedAnnotation = matchHighlightAnnotation(screenAnnotation, currentPage);
                        if (selectedAnnotation != null) {
                            mHighlightActionMode = getFragment().getPrireRoActivity().startSupportActionMode(
                                    new DeleteHighlightAnnotationCABCallback(selectedAnnotation)
                            );
                        }
                    } else {
                        if (mHighlightActionMode != null) {
                            mHighlightActionMode.finish();
                        }
                        TextAnnotation selectedAnnotation = matchTextAnnotation(screenAnnotation, currentPage);

                        if (selectedAnnotation != null) {
                            EditAnnotationDialog annotationDialog = new EditAnnotationDialog(selectedAnnotation);
                            annotationDialog.show(getFragmentManager(), "editAnnotation");
                            setAnnotating(true);
                        }
                    }
                    break;
                case Nothing:
                    if (mHighlightActionMode != null) {
                        mHighlightActionMode.finish();
                    }
            }
        }

        public PrireRoMuPDFPageView getDisplayedPrireroView() {
            // The cast assumes the adapter produced PrireRoMuPDFPageView instances; setAdapter
            // below only accepts the two adapter types.
            return (PrireRoMuPDFPageView) getDisplayedView();
        }

        @Override
        public void setAdapter(Adapter adapter) {
            // Any other adapter type throws IllegalArgumentException, and the message names only
            // the page adapter even though the reflow adapter is accepted.
            if (!(adapter instanceof PrireRoMuPDFPageAdapter) && !(adapter instanceof PrireRoMuPDFReflowAdapter)) {
                throw new IllegalArgumentException("PrireRoMuPDFPageAdapter is required");
            }
            super.setAdapter(adapter);
        }

    }

    /**
     * Holds the document view and the inflated bars and buttons, all private and reached from the
     * enclosing class.
     */
    class DocumentViewHolder extends HintingFragmentViewHolder {
        private PrireRoMuPDFReaderView mDocView;
        private EditText mSearchText;
        private TextView mPageNumberView;
        private RelativeLayout mTopSearchBar;
        private RelativeLayout mBottomPagesBar;
        private SeekBar mPageSlider;
        private ImageButton mCancelSearchButton;
        private ImageButton mSearchBack;
        private ImageButton mSearchFwd;
        private ImageView mHighlightAnnotateButton;
        private ImageView mReflowButton;
        private ImageView mSelectAndCopyTextButton;
        private ImageView mSearchButton;
        private ImageView mAnnotateButton;
        private ImageView mVotingButton;
        private ImageView mQnAButton;
        private View mActionBarButtonsView;

        @Override
        public ViewGroup getView() {
            return (ViewGroup)this.mView;
        }

        public DocumentViewHolder(ViewGroup view) {
            super(view);
        }

        /**
         * Inflates three layouts with no parent: the action bar button row, the search bar and the
         * page bar. They are attached later, the bars in setupViews and the button row in
         * showCustomActionBar. Only the five mode buttons go through addActionBarButtonHit; voting
         * and Q&A do not.
         */
        private void initButtonsView() {
            mActionBarButtonsView = getFragment().getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_document_nav_actionbar,null);

            mReflowButton = (ImageView) mActionBarButtonsView.findViewById(R.id.reflowButton);
            mSelectAndCopyTextButton = (ImageView) mActionBarButtonsView
                    .findViewById(R.id.copyTextButton);
            mSearchButton = (ImageView) mActionBarButtonsView.findViewById(R.id.searchButton);
            mAnnotateButton = (ImageView) mActionBarButtonsView.findViewById(R.id.annotateButton);
            mHighlightAnnotateButton = (ImageView) mActionBarButtonsView
                    .findViewById(R.id.highlightAnnotateButton);
            mVotingButton = (ImageView) mActionBarButtonsView.findViewById(R.id.votingButton);
            mQnAButton = (ImageView) mActionBarButtonsView.findViewById(R.id.qaButton);

            addActionBarButtonHit(mReflowButton);
            addActionBarButtonHit(mSelectAndCopyTextButton);
            addActionBarButtonHit(mSearchButton);
            addActionBarButtonHit(mAnnotateButton);
            addActionBarButtonHit(mHighlightAnnotateButton);

            mTopSearchBar = (RelativeLayout) getFragment().getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_document_nav_search_bar, null);

            mCancelSearchButton = (ImageButton)mTopSearchBar.findViewById(R.id.cancelSearch);
            mSearchText = (EditText)mTopSearchBar.findViewById(R.id.searchText);
            mSearchBack = (ImageButton)mTopSearchBar.findViewById(R.id.searchBack);
            mSearchFwd = (ImageButton)mTopSearchBar.findViewById(R.id.searchForward);
            // The search bar starts GONE, so toggleSearch treats the first press as opening it.
            mTopSearchBar.setVisibility(View.GONE);

            mBottomPagesBar = (RelativeLayout) getFragment().getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_document_nav_pages_bar, null);

            mPageSlider = (SeekBar) mBottomPagesBar.findViewById(R.id.pageSlider);
            mPageNumberView = (TextView) mBottomPagesBar.findViewById(R.id.pageNumber);
        }
    }

    /**
     * Implemented by the fragment and called after each change to either annotation list,
     * including adds, edits and deletes.
     */
    public interface AnnotationsChangedListener {

        public void onAnnotationsChanged();

    }

    /**
     * Draws each text annotation's bubble into the core as ink on a background thread, then
     * refreshes the reader if it exists. Used for the initial load and after OK in a
     * new-annotation dialog.
     */
    class TextAnnotationLoader extends AsyncTask<TextAnnotation, Void, Void> {

        @Override
        protected Void doInBackground(TextAnnotation... annotations) {
            for (TextAnnotation annotation : annotations) {
                mCore.addInkAnnotation(annotation.getPage(),
                        getAnnotationDrawingPath(annotation));
            }
            return null;
        }

        @Override
        protected void onSuccess(Void nothing) {
            if (mViewHolder.mDocView != null) {
                mViewHolder.mDocView.refresh(mReflow);
            }
        }

    }

    /**
     * Same drawing as its parent, and additionally reveals the annotate button when done.
     */
    class TextAnnotationInitialLoader extends TextAnnotationLoader {

        @Override
        protected void onSuccess(Void nothing) {
            super.onSuccess(nothing);
            // Show the annotate button when everything is loaded
            if (mViewHolder.mAnnotateButton != null) {
                mViewHolder.mAnnotateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws each stored highlight into the core on a background thread, skipping highlights whose
     * selection points are empty. When done it reveals the highlight button and refreshes the
     * reader, but only when the button exists.
     */
    class HighlightAnnotationLoader extends AsyncTask<HighlightAnnotation, Void, Void> {

        @Override
        protected Void doInBackground(HighlightAnnotation... annotations) {
            for (HighlightAnnotation anno : annotations) {
                float pageHeight = mCore.getPageSize(anno.getPage()).y;
                PointF[] selectionPoints = anno.getSelectionPoints(pageHeight);
                if (selectionPoints.length != 0) {
                    mCore.addMarkupAnnotation(anno.getPage(), selectionPoints, Annotation.Type.HIGHLIGHT);
                }
            }
            return null;
        }

        @Override
        protected void onSuccess(Void nothing) {
            // Show the highlight annotate button when everything is loaded
            if (mViewHolder.mHighlightAnnotateButton != null) {
                mViewHolder.mHighlightAnnotateButton.setVisibility(View.VISIBLE);
                mViewHolder.mDocView.refresh(mReflow);
            }
        }
    }

    /**
     * Null when no document is open or opening failed.
     */
    public MuPDFCore getMuPdfCore() {
        return mCore;
    }



}
