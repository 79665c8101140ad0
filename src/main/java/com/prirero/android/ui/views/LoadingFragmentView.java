/*
 * Shows download progress for a LoadingFragment, with either an indeterminate spinner or a
 * definite progress bar chosen by the fragment. The constructor builds the view holder and applies
 * theming right away. setupViews then fills in the title, switches between the two progress
 * displays and wires a cancel button. Callers push updates through setProgress and
 * setTextProgress. setTextProgress converts byte counts to megabytes, formatted with exactly one
 * decimal digit.
 */
package com.prirero.android.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.NavDocument;

import java.text.NumberFormat;

public class LoadingFragmentView extends NavFragmentView<LoadingFragment>{

  protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
  final LoadingFragmentHolder mHolder;
  private final NumberFormat mFormatter;
  TrHelper trHelper = TrHelper.getInstance();
  /**
   * Translation lookups run once, at construction, so later language changes do not affect these
   * labels.
   */
  private String mLoadedText = trHelper.find("downloading_nav.downloaded");
  private String mOfText = trHelper.find("downloading_nav.of");


  public LoadingFragmentView(LoadingFragment loadingFragment, final NavDocument navDoc, ViewGroup videoViewContainer){
    super(loadingFragment, navDoc, videoViewContainer);
    mFormatter = NumberFormat.getInstance();
    // Setting both the minimum and maximum to one fraction digit always gives exactly one decimal.
    // Because getInstance uses the default locale, the decimal separator may be a comma.
    mFormatter.setMaximumFractionDigits(1);
    mFormatter.setMinimumFractionDigits(1);
    // The holder must exist before themeViews, which reads its views.
    mHolder = new LoadingFragmentHolder(videoViewContainer);
    themeViews();
  }

  @Override
  public LoadingFragmentHolder getViewHolder(){
    return mHolder;
  }

  @Override
  public void setupViews(){
    setIndeterminate(getNavFragment().isIndeterminate());
    mHolder.loadingTittle.setText(getNavFragment().getLoadingTitle());
    mHolder.cancelButton.setText(TrHelper.getInstance().find("general.cancel"));

    mHolder.cancelButton.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        // Cancellation is requested before the fragment removes itself, while getNavFragment()
        // still refers to a live fragment. The sliding panes are opened last.
        getNavFragment().requestDownloadingCancellation();
        getNavFragment().removeSelf();
        getNavFragment().getPrireRoActivity().openSlidingPanes();
      }
    });
  }

  @Override
  protected void themeViews(){

    JsonNode navDirectives = getNavThemeDirectives();

    Themer.themeBackgroundView("content_view", mHolder.getView(), navDirectives);
    Themer.themeTextView("title", mHolder.loadingTittle, navDirectives);
    Themer.themeTextView("subtitle", mHolder.progressText, navDirectives);
    Themer.themeButton("button", mHolder.cancelButton, navDirectives);

    if(getNavFragment().isIndeterminate()){
      // The spinner is themed from the event theme's default directives, not the nav directives,
      // and only in indeterminate mode.
      JsonNode defaultDirectives = ThemeHelper.getInstance().getEventTheme().getDefault();
      Themer.themeEndlessProgressWheel("navigation_bar", mHolder.loadingSpinner, defaultDirectives);
    }
  }

  private void setIndeterminate(boolean indeterminate){
    if(indeterminate){
      showSpinner();
      hideDefiniteBar();
    }else{
      showDefiniteBar();
      hideSpinner();
    }
  }

  protected void showDefiniteBar(){
    mHolder.definiteBar.setVisibility(View.VISIBLE);
  }

  protected void hideDefiniteBar(){
    mHolder.definiteBar.setVisibility(View.GONE);
  }

  public void setProgress(int progressPercent){
    // The value is taken against the bar's maximum, so it means a percent only when that maximum
    // is 100.
    mHolder.definiteBar.setProgress(progressPercent);
  }

  public void setTextProgress(int bytesReceived, int bytesExpecting){
    // Divides by 1024 twice to get mebibytes. For example, 1,572,864 bytes becomes 1.5 and
    // 10,485,760 becomes 10.0, giving "<downloaded> 1.5 <of> 10.0 MB".
    float bytesDown = bytesReceived / 1024f / 1024f;
    float bytesExpected = bytesExpecting / 1024f / 1024f;

    mHolder.progressText.setText(
        mLoadedText + " " +
        mFormatter.format(bytesDown) + " " +
        mOfText + " " +
        mFormatter.format(bytesExpected) + " MB"
                                );
  }

  public class LoadingFragmentHolder extends NavFragmentViewHolder{

    protected final ProgressBar definiteBar;
    private final TextView loadingTittle;
    private final TextView progressText;
    private final Button cancelButton;

    public LoadingFragmentHolder(ViewGroup viewContainer){
      super(viewContainer);
      definiteBar = (ProgressBar) viewContainer.findViewById(R.id.definite_circle_bar);
      // Starts the definite bar empty until the first setProgress call.
      definiteBar.setProgress(0);

      loadingTittle = (TextView) viewContainer.findViewById(R.id.loading_title);
      progressText = (TextView) viewContainer.findViewById(R.id.progress_text);
      cancelButton = (Button) viewContainer.findViewById(R.id.cancel_button);
    }
  }

}
