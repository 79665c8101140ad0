/*
 * Turns a navigation document's data source into themed list rows. For each row, preCalculateRow
 * renders the row's strings into a BaseRowInfo, using the document's render mappings. A row view
 * is then inflated or reused, and a view holder finds its sub-views. setupViews fills the row, and
 * themeView styles it against the active event theme. fetchView and fetchCachedView drive this for
 * a whole vertical container through the source loader and PreCalculateFields callbacks, while the
 * fetchViewForAdapter methods only inflate one row. setNavDoc must be called before any method
 * that reads the document.
 */
package com.prirero.android.ui.inflaters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.tasks.PreCalculateFields;
import com.prirero.android.ui.elements.gif.Imager;
import com.prirero.android.ui.elements.gif.ScaleMode;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class BaseRowInflater<H extends BaseRowInflater.BaseRowViewHolder, I extends BaseRowInflater.BaseRowInfo> {

    /**
     * Keys looked up in the document's render and data source mappings by preCalculateRow; each
     * one fills one BaseRowInfo field.
     */
    public static String TITLE = "title";

    public static String SUBTITLE = "subtitle";

    public static String BADGE = "badge";

    public static String IMG = "img";

    public static String PLACEHOLDER = "placeholder_img";

    public static String IMG_SCALE_MODE = "img_scale_mode";

    /**
     * Longest text kept in a single-line title or subtitle view; longer strings are cut to this
     * many characters.
     */
    protected static final int MAX_CHARS_SINGLELINE = 150;

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected static final ThemeHelper mThemeHelper = ThemeHelper.getInstance();

    protected static final String TAG = BaseRowInflater.class.getSimpleName();

    protected RenderValues mMappingValues;

    protected NavDocument mNavDoc;

    protected JsonNode mNavThemeDirectives;

    /**
     * Off until fetchView or fetchCachedView turns it on; while off, setupViews attaches no click
     * handler to the row.
     */
    protected boolean mClickListenersActive = false;

    //Context references.
    protected Context mContext = PrireRoApplication.getInstance();

    /**
     * Built from the application context in the constructor and used by every inflateView call.
     */
    protected LayoutInflater mLayoutInflater;

    public BaseRowInflater() {
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Picks the inflater matching the document's row render type, or returns null when the
     * document has none.
     */
    public static BaseRowInflater getInflater(final NavDocument navDoc) {
        NavFragment.RowRenderType renderType = navDoc.getRowRenderType();
        return renderType == null ? null : renderType.getInflater(navDoc);
    }

    /**
     * Rows are added to the returned container inside the loader and PreCalculateFields callbacks
     * rather than here, so the caller may receive it empty and see it fill later.
     */
    public ViewGroup fetchView(JsonNode directives) {
        final ViewGroup dataViewContainer = inflateContainerView(getContext());
        setThemeDirectives(directives);
        setClickListenersActive(true);
        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                new PreCalculateFields(getNavDoc(), sourceItems) {
                    @Override
                    protected void onSuccess(List<Pair<? extends BaseRowInfo, Map<String, Object>>> pairs) {
                        setupDataViews(dataViewContainer, pairs);
                    }
                }.execute();
            }
        });
        return dataViewContainer;
    }

    /**
     * Same flow as fetchView but refills a container the caller already holds, so setupDataViews
     * can reuse its existing child views by position.
     */
    public View fetchCachedView(final ViewGroup dataViewContainer, JsonNode directives) {
        setThemeDirectives(directives);
        setClickListenersActive(true);

        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                new PreCalculateFields(getNavDoc(), sourceItems) {
                    @Override
                    protected void onSuccess(List<Pair<? extends BaseRowInfo, Map<String, Object>>> pairs) {
                        setupDataViews(dataViewContainer, pairs);
                    }
                }.execute();
            }
        });

        return dataViewContainer;
    }

    /**
     * Hook for adapters before a recycled view is rebound; it does nothing here.
     */
    public void initConvertedViewForAdapter(I data, View convertView) {
    }

    /**
     * Stores the theme directives and inflates one row with the document's layout; filling and
     * styling are left to setupViews and themeView.
     */
    public View fetchViewForAdapter(Pair<I, RenderValues> pair, ViewGroup parent, JsonNode directives) {
        setThemeDirectives(directives);
        return inflateView(parent, pair);
    }

    /**
     * Uses the given render type's layout instead of the document's, and leaves the stored theme
     * directives as they are.
     */
    public View fetchViewForAdapter(Pair<I, RenderValues> data, ViewGroup parent, JsonNode directives, NavFragment.RowRenderType rowRenderType) {
        return inflateView(parent, rowRenderType.getResourceId(), data);
    }

    public Context getContext() {
        return mContext;
    }

    public NavDocument getNavDoc() {
        return mNavDoc;
    }

    public ThemeHelper getThemeHelper() {
        return mThemeHelper;
    }

    /**
     * Full-width vertical LinearLayout that wraps its height; setupDataViews fills it with one
     * child per source item.
     */
    public ViewGroup inflateContainerView(Context ctx) {
        final LinearLayout view = new LinearLayout(ctx);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(params);
        return view;
    }

    public View inflateView(ViewGroup parent, Pair<I, RenderValues> data) {
        final int layout = getRowRenderType().getResourceId();
        return inflateView(parent, layout, data);
    }

    public View inflateView(ViewGroup parent, int layout, Pair<I, RenderValues> data) {
        return inflateView(layout, parent, data);
    }

    public void setNavDoc(NavDocument doc) {
        this.mNavDoc = doc;
    }

    /**
     * Wraps the view in a plain BaseRowViewHolder; the cast to H holds only when H is
     * BaseRowViewHolder itself, so a subclass with its own holder overrides this.
     */
    public H createViewHolder(View view) {
        BaseRowViewHolder viewHolderItem = new BaseRowViewHolder(view);
        //noinspection unchecked
        return (H) viewHolderItem;
    }

    /**
     * Copies title, subtitle, badge and image from the precomputed info, then wires clicks and
     * shows the row. Empty text leaves its view INVISIBLE rather than GONE, so the row keeps its
     * layout.
     */
    public void setupViews(H viewHolder, I data, RenderValues mappingValues) {
        String title = data.title;
        if (viewHolder.titleView != null) {
            if (!Strings.isNullOrEmpty(title)) {
                // Only single-line views are cut: a 200-character title in a one-line view keeps
                // its first 150 characters.
                if (viewHolder.titleView.getMaxLines() == 1 && title.length() > MAX_CHARS_SINGLELINE) {
                    title = title.substring(0, MAX_CHARS_SINGLELINE);
                }
                viewHolder.titleView.setText(title);
                viewHolder.titleView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.titleView.setVisibility(View.INVISIBLE);
            }
        }
        String subtitle = data.subtitle;
        if (viewHolder.subtitleView != null) {
            if (!Strings.isNullOrEmpty(subtitle)) {
                if (viewHolder.subtitleView.getMaxLines() == 1 && subtitle.length() > MAX_CHARS_SINGLELINE) {
                    subtitle = subtitle.substring(0, MAX_CHARS_SINGLELINE);
                }
                viewHolder.subtitleView.setText(subtitle);
                viewHolder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.subtitleView.setVisibility(View.INVISIBLE);
            }
        }
        String badge = data.badge;
        if (viewHolder.badgeView != null) {
            // A badge whose float value is 3.7 shows as "3", because intValue drops the fraction;
            // a null or zero value hides the badge.
            Float badgeNumber = CouchTyper.toFloat(badge);
            if (badgeNumber != null && badgeNumber != 0) {
                String badgeNumberWithoutFloatingPoint = String.valueOf(badgeNumber.intValue());
                viewHolder.badgeView.setText(badgeNumberWithoutFloatingPoint);
                viewHolder.badgeView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.badgeView.setVisibility(View.INVISIBLE);
            }
        }

        // Render out img url
        String iconUrl = Strings.nullToEmpty(data.img);
        String placeholderUrl = Strings.nullToEmpty(data.placeHolder);

        // An image URL ending in the active event's local database name plus a slash names no
        // file, so it is dropped and only the placeholder can show.
        if (mApp.getActiveEvent() != null && iconUrl.endsWith(PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent()) + "/")) {
            iconUrl = null;
        }

        loadAndScaleImage(iconUrl, viewHolder.imageView, viewHolder.imageView, data, placeholderUrl);
        if (getClickListenersActive()) {
            setViewClickListeners(mappingValues, viewHolder.itemView);
        }
        displayView(viewHolder.itemView, true);
    }

    /**
     * Loads the placeholder first and starts the real image from either placeholder callback, so
     * the real image replaces the placeholder once it arrives. With neither URL, the view is
     * cleared instead.
     */
    protected void loadAndScaleImage(final String imageUrl, final ImageView iconView, final View viewToAdjust, final I data, final String placeholderUrl) {
        if (Strings.isNullOrEmpty(imageUrl) && Strings.isNullOrEmpty(placeholderUrl)) {
            if (iconView != null) {
                iconView.setImageBitmap(null);
            }
        } else if (iconView != null) {

            iconView.setVisibility(View.VISIBLE);
            // Stops any load still running on a recycled view so an earlier row's image cannot
            // land on it.
            Imager.cancelDisplayTask(iconView);
            Imager.displayImage(placeholderUrl, iconView, new Imager.PrireRoLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, ImageView imageView) {
                    // When the placeholder fails, the real image is loaded with placeHolderPresent
                    // false, so a failure there hides the view as well.
                    if (!Strings.isNullOrEmpty(imageUrl))
                        loadImage(imageUrl, iconView, viewToAdjust, data, false);
                }

                @Override
                public void onLoadingComplete(String imageUri, ImageView imageView, Bitmap loadedImage, GifAnimationDrawable loadedGif) {
                    if (!Strings.isNullOrEmpty(imageUrl))
                        loadImage(imageUrl, iconView, viewToAdjust, data, true);
                }
            });


        }
    }

    /**
     * Does nothing new when this URL is already loaded in the view. Otherwise it sets the scale
     * type, unless the view has wrap-content height in ASPECT_FILL mode. Bounds follow the image
     * only for full-image and banner rows whose mode is ASPECT_FIT or UNDEFINED.
     */
    private void loadImage(final String imageUrl, final ImageView iconView, final View viewToAdjust, final I data, final Boolean placeHolderPresent) {
        if (!Imager.isUrlLoaded(iconView, imageUrl)) {
            final ScaleMode scaleMode = data.imageScaleMode;
            if (iconView.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT ||
                    scaleMode != ScaleMode.ASPECT_FILL) {
                iconView.setScaleType(scaleMode.getImageViewScaleType());
            }
            NavFragment.RowRenderType rowRenderType = getNavDoc().getRowRenderType();
            iconView.setAdjustViewBounds(
                    (rowRenderType == NavFragment.RowRenderType.FullImageRow || rowRenderType == NavFragment.RowRenderType.BannerRow) &&
                            (scaleMode == ScaleMode.ASPECT_FIT || scaleMode == ScaleMode.UNDEFINED)
            );

            Imager.displayImage(imageUrl, iconView, new Imager.PrireRoLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, ImageView imageView) {
                    // While a placeholder is showing, a failed real image leaves the placeholder
                    // in place.
                    if (!placeHolderPresent) {
                        iconView.setImageDrawable(null);
                        iconView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, ImageView imageView, Bitmap loadedImage, GifAnimationDrawable loadedGif) {
                    viewToAdjust.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Force repaint if listener will not fire.
            iconView.getViewTreeObserver().dispatchOnGlobalLayout();
        }
    }

    protected void displayView(View view, boolean display) {
        view.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    protected boolean getClickListenersActive() {
        return mClickListenersActive;
    }

    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    /**
     * MissingNode lets callers chain path() lookups without null checks when no directives were
     * set.
     */
    protected JsonNode getNavThemeDirectives() {
        return mNavThemeDirectives == null ?
                MissingNode.getInstance() :
                mNavThemeDirectives;
    }

    /**
     * Row style for this render type, which EventTheme.getRow combines with the nav directives and
     * the document's own row override.
     */
    protected JsonNode getRowDirectives() {
        EventTheme currentTheme = getThemeHelper().getEventTheme();

        // Grab row directives from theme.
        return currentTheme.getRow(getRowRenderType(), getNavThemeDirectives(), getNavDoc().getRowThemeOverride());
    }

    /**
     * Inflates against the container to get its layout params but does not attach, since
     * setupDataViews adds the view itself.
     */
    protected View inflateView(int layout, ViewGroup container, Pair<I, RenderValues> data) {
        return mLayoutInflater.inflate(layout, container, false);
    }

    /**
     * Binds each precomputed item to the child at the same index, inflating and adding a child
     * only where none exists, then drops surplus children. An empty list hides the container and
     * removes every child.
     */
    private void setupDataViews(ViewGroup container, List<Pair<? extends BaseRowInfo, Map<String, Object>>> sourceItems) {
        displayView(container, !sourceItems.isEmpty());

        int i;
        for (i = 0; i < sourceItems.size(); i++) {
            final RenderValues renderValues = new RenderValues();
            Pair<? extends BaseRowInfo, Map<String, Object>> sourceItem = sourceItems.get(i);
            // Each row gets its own RenderValues copy of its item map, which its click handler and
            // theming keep.
            renderValues.putAll(sourceItem.second);

            View viewToSetup = container.getChildAt(i);
            H viewHolderItem;
            if (viewToSetup == null) {
                //noinspection unchecked
                viewToSetup = inflateView(container, new Pair<I, RenderValues>((I) sourceItem.first, renderValues));
                container.addView(viewToSetup);
                viewHolderItem = createViewHolder(viewToSetup);
            } else {
                viewHolderItem = createViewHolder(viewToSetup);
                themeView(viewHolderItem, renderValues);
            }
            //noinspection unchecked
            setupViews(viewHolderItem, (I) sourceItem.first, renderValues);
            themeView(viewHolderItem, renderValues);
        }
        // Removes from the end so lower indices stay valid: with 5 children and 3 items it removes
        // index 4, then index 3.
        for (i = container.getChildCount() - 1; i > sourceItems.size() - 1; i--) {
            container.removeViewAt(i);
        }
    }

    /**
     * A non-empty render mapping template is run through Mustache with the row's values; otherwise
     * the raw data source mapping is used. Empty output and any exception both give null.
     */
    protected String renderString(final RenderValues mappings, final String key) {
        String result = null;
        try {
            String template = getNavDoc().getRenderMapping(key);
            result = Strings.emptyToNull(!Strings.isNullOrEmpty(template) ?
                    MustacheHelper.execute(template, mappings) :
                    getNavDoc().getDataSourceMapping(key)
            );
        } catch (Exception ignore) {
        }
        return result;
    }

    protected void setClickListenersActive(boolean value) {
        mClickListenersActive = value;
    }

    public void setThemeDirectives(JsonNode directives) {
        mNavThemeDirectives = directives;
    }

    /**
     * Keeps this row's values; the document's event specs are read on each click and run with
     * them.
     */
    protected void setViewClickListeners(final RenderValues mappingValues, View view) {
        final Context ctx = view.getContext();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<NavEvent> navEventSpecs = getNavDoc().getNavEventSpecs();
                NavEventsUtils.runEvents(navEventSpecs, mappingValues, ctx);
            }
        });
    }

    /**
     * Each sub-view is styled from its own key in the row directives, and a view the layout lacks
     * is skipped.
     */
    public void themeView(H viewHolder, RenderValues rowThemeMappings) {
        JsonNode rowDirectives = getRowDirectives();

        Themer.themeBackgroundView(viewHolder.itemView, rowDirectives, rowThemeMappings);
        if (viewHolder.titleView != null) {
            Themer.themeTextView("title", viewHolder.titleView, rowDirectives, rowThemeMappings);
        }
        if (viewHolder.subtitleView != null) {
            Themer.themeTextView("subtitle", viewHolder.subtitleView, rowDirectives, rowThemeMappings);
        }
        if (viewHolder.badgeView != null) {
            Themer.themeTextView("badge", viewHolder.badgeView, rowDirectives, rowThemeMappings);
        }
        if (viewHolder.arrow != null) {
            Themer.themeArrow("list_row", viewHolder.arrow, rowDirectives, rowThemeMappings);
        }
        if (viewHolder.imageView != null) {
            Themer.themeImageView("image_view", viewHolder.imageView, rowDirectives, rowThemeMappings);
        }
    }

    protected NavFragment.RowRenderType getRowRenderType() {
        return (getNavDoc().getRowRenderType());
    }

    /**
     * Starts from createInfoObject, so a subclass gets its own info type with these base fields
     * already set; the scale mode comes from ScaleMode.fromString on the rendered text.
     */
    public I preCalculateRow(RenderValues rv) {
        I baseRowInfo = createInfoObject();
        baseRowInfo.title = renderString(rv, TITLE);
        baseRowInfo.subtitle = renderString(rv, SUBTITLE);
        baseRowInfo.badge = renderString(rv, BADGE);
        baseRowInfo.img = renderString(rv, IMG);
        baseRowInfo.placeHolder = renderString(rv, PLACEHOLDER);
        baseRowInfo.imageScaleMode = ScaleMode.fromString(renderString(rv, IMG_SCALE_MODE));
        return baseRowInfo;
    }

    protected I createInfoObject() {
        //noinspection unchecked
        return (I) new BaseRowInfo();
    }

    /**
     * Looks up the standard row views by id; any the layout lacks stay null, and setupViews and
     * themeView check each one before use.
     */
    public static class BaseRowViewHolder {
        public View itemView;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView imageView;
        public TextView badgeView;
        public ImageView arrow;

        public BaseRowViewHolder(View rowView) {
            this.itemView = rowView;
            this.titleView = (TextView) rowView.findViewById(R.id.title);
            this.subtitleView = (TextView) rowView.findViewById(R.id.subtitle);
            this.imageView = (ImageView) rowView.findViewById(R.id.image);
            this.badgeView = (TextView) rowView.findViewById(R.id.badge);
            this.imageView = (ImageView) rowView.findViewById(R.id.image);
            this.arrow = (ImageView) rowView.findViewById(R.id.image_arrow);
        }
    }

    /**
     * Strings rendered once per row by preCalculateRow, so setupViews only copies them into views.
     */
    public static class BaseRowInfo implements Serializable {
        public String title;
        public String subtitle;
        public String badge;
        public String img;
        public String placeHolder;
        public ScaleMode imageScaleMode;

        public BaseRowInfo() {
        }
    }
}
