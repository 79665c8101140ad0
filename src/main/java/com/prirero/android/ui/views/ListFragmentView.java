/*
 * Shows a navigation document as a sticky-header list, with search, filtering and a placeholder
 * for when the list is empty. The owner must call setAdapter before searching or filtering,
 * because those calls work through the adapter's ModelFilter. Typed search text is debounced
 * through SearchHandler, which runs the filter only after input has paused. The placeholder's
 * three views are shared by two states. The "nothing found" state is filled from
 * getNothingFoundPlaceholder and can run nav events. The "nothing match" state is filled from
 * getNothingMatchPlaceholder and uses the remove-filters listener that callers supply.
 */
package com.prirero.android.ui.views;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.prirero.android.R;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NoDataPlaceholder;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ListFragmentView<F extends NavFragment> extends NavFragmentView{

  protected static final String TAG = EnumFragmentView.class.getSimpleName();
  protected ListViewHolder mHolder;
  /**
   * Stays null until setAdapter is called. setSearchTemplate and resetSearch use it without a null
   * check.
   */
  protected ModelAdapter mAdapter;
  protected Map<String, List<String>> mFilterValuesByTitle;
  /**
   * Given to the placeholder button by setNothingMatchData. If the setter was never called, the
   * button gets a null listener and does nothing.
   */
  private View.OnClickListener mOnRemoveFiltersButtonClickListener;
  /**
   * The no-arg Handler binds to the looper of the thread that constructs this view, so the
   * debounced filtering runs there.
   */
  protected final SearchHandler mSearchHandler = new SearchHandler();

  public ListFragmentView(final NavFragment frg, final NavDocument navDoc, View view){
    super(frg, navDoc, view);
    mHolder = new ListViewHolder(view);
  }

  @Override
  public void setupViews(){
    ImageLoader imageLoader = ImageLoader.getInstance();
    // Passes the image loader with pause-on-scroll false and pause-on-fling true, so image loading
    // is paused only while the list flings.
    mHolder.listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, true));

    mHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        try{
          // Each adapter row is expected to be a Pair whose second value is the row's data map.
          // Any cast failure or null item lands in the catch and is only logged.
          Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> item =
              (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>) mAdapter
                  .getItem(position);
          RenderValues rv = new RenderValues(item.second);
          getNavFragment().executeEvents(rv);
        }catch(Exception e){
          PrireRoLog.e(TAG, "Unable to process event specs", e);
        }
      }
    });


    setupToolBar();
    themeViews();
  }


  /**
   * Each text falls back separately to its translation default, so a placeholder that sets only a
   * title still gets the default subtitle and button caption.
   */
  protected void setNothingFoundData(){
    String defaultNoDataTitle = getTrHelper().find("list_nav.nocontents.title");
    String defaultNoDataDescription = getTrHelper().find("list_nav.nocontents.subtitle");
    String defaultButtonCaption = getTrHelper().find("list_nav.nocontents.button");

    final NoDataPlaceholder nothingFoundPlaceholder = getNavDoc().getNothingFoundPlaceholder();

    String noDataTitle = nothingFoundPlaceholder != null &&
                         nothingFoundPlaceholder.getTitle() != null ? nothingFoundPlaceholder
        .getTitle() : defaultNoDataTitle;
    mHolder.noDataTitle.setText(noDataTitle);

    String noDataDescription = nothingFoundPlaceholder != null &&
                               nothingFoundPlaceholder.getDescription() != null
                               ? nothingFoundPlaceholder.getDescription() :
                               defaultNoDataDescription;
    mHolder.noDataDescription.setText(noDataDescription);

    String buttonCaption = nothingFoundPlaceholder != null &&
                           nothingFoundPlaceholder.getButtonCaption() != null
                           ? nothingFoundPlaceholder.getButtonCaption() : defaultButtonCaption;
    mHolder.noDataButton.setText(buttonCaption);

    // When there are no nav event specs, no listener is attached here. In that case
    // showNothingFoundPlaceholder also hides the button.
    if(nothingFoundPlaceholder != null && !nothingFoundPlaceholder.getNavEventSpecs().isEmpty()){
      mHolder.noDataButton.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(final View v){
          executeNavEvents(nothingFoundPlaceholder.getNavEventSpecs(), new RenderValues());
        }
      });
    }
  }


  protected void setNothingMatchData(){
    String defaultNothingMatchTitle = getTrHelper().find("list_nav.noresults.title");
    String defaultNothingMatchDescription = getTrHelper().find("list_nav.noresults.subtitle");
    String defaultButtonCaption = getTrHelper().find("list_nav.noresults.button");

    final NoDataPlaceholder nothingMatchPlaceholder = getNavDoc().getNothingMatchPlaceholder();

    String nothingMatchTitle = nothingMatchPlaceholder != null &&
                               nothingMatchPlaceholder.getTitle() != null
                               ? nothingMatchPlaceholder.getTitle() :
                               defaultNothingMatchTitle;
    mHolder.noDataTitle.setText(nothingMatchTitle);

    String nothingMatchDescription = nothingMatchPlaceholder != null &&
                                     nothingMatchPlaceholder.getDescription() != null
                                     ? nothingMatchPlaceholder.getDescription() :
                                     defaultNothingMatchDescription;
    mHolder.noDataDescription.setText(nothingMatchDescription);

    String buttonCaption = nothingMatchPlaceholder != null &&
                           nothingMatchPlaceholder.getButtonCaption() != null
                           ? nothingMatchPlaceholder.getButtonCaption() : defaultButtonCaption;
    mHolder.noDataButton.setText(buttonCaption);

    // This runs on every call, unlike the nothing-found path, so it replaces any nav-event
    // listener left on the shared button.
    mHolder.noDataButton.setOnClickListener(mOnRemoveFiltersButtonClickListener);
  }

  public void setOnRemoveFiltersButtonClickListener(final View.OnClickListener omClickListener){
    mOnRemoveFiltersButtonClickListener = omClickListener;
  }

  @Override
  protected void themeViews(){
    super.themeViews();

    JsonNode navDirectives = getNavThemeDirectives();

    Themer.themeList("list", mHolder.listView.getWrappedList(), navDirectives, true);

    themeToolBar();

    // Jackson's path returns a missing node rather than null, so themeing with it is safe even
    // when "empty_view" is absent.
    JsonNode noResultsViewDirectives = navDirectives.path("empty_view");

    // The placeholder is themed only when the layout has a title view. The subtitle and button are
    // assumed to exist alongside it.
    if(mHolder.noDataTitle != null){
      Themer.themeTextView("title", mHolder.noDataTitle, noResultsViewDirectives);
      Themer.themeTextView("subtitle", mHolder.noDataDescription, noResultsViewDirectives);
      Themer.themeButton("button", mHolder.noDataButton, noResultsViewDirectives);
    }
  }

  @Override
  public void reThemeViews(){
    super.reThemeViews();
    themeViews();
  }


  public void setSearchTemplate(String searchTemplate){
    // Requires an adapter, because getAdapter() is not null-checked here.
    getAdapter().getFilter().setSearchTemplate(searchTemplate);
  }

  public ModelAdapter getAdapter(){
    return mAdapter;
  }

  @Override
  public ListViewHolder getViewHolder(){
    return mHolder;
  }

  public void showContent(){
    showViewWithAnimation(getViewHolder().listView);
  }


  public void hideContent(){
    hideViewWithAnimation(getViewHolder().listView);

  }

  public void resetSearch(){
    mAdapter.resetSearch();
  }

  public void onSearch(String searchText){
    PrireRoLog.v(TAG, "Searching for: " + searchText);
    if(getAdapter() != null){
      ModelAdapter.ModelFilter filter = getAdapter().getFilter();
      // The text is stored at once, but filtering waits for the delayed message.
      filter.setSearchText(searchText);

      // Debounce: only filter once typing has paused
      mSearchHandler.removeMessages(0);
      mSearchHandler.sendMessageDelayed(mSearchHandler.obtainMessage(0, searchText), 500);

    }
  }

  public void filter(FiltersDocument filtersDocument){

    if(getAdapter() != null){
      ModelAdapter.ModelFilter filter = getAdapter().getFilter();
      filter.setSelectedFilters(filtersDocument);
      // A null constraint relies on the filter's stored state, meaning the selected filters and
      // search text, to pick the rows.
      filter.filter(null);
    }
  }

  public void setAdapter(ModelAdapter adapter){
    mAdapter = adapter;
    mHolder.listView.setAdapter(mAdapter);
  }

  public void setListViewOnItemClickListener(final AdapterView.OnItemClickListener listener){
    // Replaces the event-running listener installed in setupViews.
    mHolder.listView.setOnItemClickListener(listener);
  }


  public void showNothingFoundPlaceholder(){
    setNothingFoundData();
    showViewWithAnimation(mHolder.noDataTitle);
    showViewWithAnimation(mHolder.noDataDescription);

    NoDataPlaceholder noNothingFoundData = getNavDoc().getNothingFoundPlaceholder();
    if(noNothingFoundData != null && !noNothingFoundData.getNavEventSpecs().isEmpty()){
      showViewWithAnimation(mHolder.noDataButton);
    }else{
      mHolder.noDataButton.setVisibility(View.INVISIBLE);
    }
  }

  public void showNothingMatchPlaceholder(){
    setNothingMatchData();
    showViewWithAnimation(mHolder.noDataTitle);
    showViewWithAnimation(mHolder.noDataDescription);
    // The button is always shown here, even if no remove-filters listener was set.
    showViewWithAnimation(mHolder.noDataButton);
  }

  /**
   * GONE removes all three views from layout, unlike the INVISIBLE used for the button in the
   * nothing-found state.
   */
  public void hideNoDataPlaceholder(){
    mHolder.noDataTitle.setVisibility(View.GONE);
    mHolder.noDataDescription.setVisibility(View.GONE);
    mHolder.noDataButton.setVisibility(View.GONE);
  }

  public static class ListViewHolder extends NavFragmentViewHolder{
    protected final StickyListHeadersListView listView;
    private final TextView noDataTitle;
    private final TextView noDataDescription;
    private final Button noDataButton;

    public ListViewHolder(View view){
      super(view);
      listView = (StickyListHeadersListView) view.findViewById(R.id.list);

      noDataTitle = (TextView) view.findViewById(R.id.no_data_title);
      noDataDescription = (TextView) view.findViewById(R.id.no_data_description);
      noDataButton = (Button) view.findViewById(R.id.no_data_button);

      // Removes the wrapped list's overscroll footer drawable and the row dividers.
      listView.getWrappedList().setOverscrollFooter(null);
      listView.setDivider(null);

    }
  }

  class SearchHandler extends Handler{
    @Override
    public void handleMessage(Message msg){
      if(getAdapter() != null){
        // The message object carries the search text that was current when the delayed message was
        // posted.
        getAdapter().getFilter().filter((CharSequence) msg.obj);
      }
    }
  }
}
