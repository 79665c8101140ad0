/*
 * Base RecyclerView adapter whose rows are pairs of precomputed row info and the render values
 * they came from. preCalculateRow turns render values into row info by rendering each named field
 * through the nav document's mappings. setupViews then fills the title, subtitle, badge and image
 * views, and themeView styles the same views from the current event theme's row directives. Images
 * load in two stages: the placeholder first, then the row image once the placeholder completes or
 * fails. Subclasses supply view holder creation and binding, and can override createInfoObject to
 * use a richer row info type.
 */
package com.prirero.android.adapters.recyclerviews;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.prirero.android.R;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.elements.gif.Imager;
import com.prirero.android.ui.elements.gif.ScaleMode;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerModelAdapter<VH extends RecyclerModelAdapter.ViewHolder, I extends RecyclerModelAdapter.BaseRowInfo> extends RecyclerView.Adapter<VH> {

    /**
     * Field names passed to renderString by preCalculateRow; each is looked up in the nav
     * document's render and data-source mappings.
     */
    public static String TITLE = "title";
    public static String SUBTITLE = "subtitle";
    public static String BADGE = "badge";
    public static String IMG = "img";
    public static String PLACEHOLDER = "placeholder_img";
    public static String IMG_SCALE_MODE = "img_scale_mode";
    /**
     * Title and subtitle are cut to this many characters, but only when their TextView allows a
     * single line.
     */
    protected static final int MAX_CHARS_SINGLELINE = 150;

    /**
     * Source of the mappings and theme overrides. The no-argument constructor leaves it null, in
     * which case renderString returns null for every field.
     */
    protected NavDocument mNavDoc;
    /**
     * Backing rows. setList copies entries into this list rather than keeping the caller's list.
     */
    protected List<Pair<I, RenderValues>> list = new ArrayList<>();

    public RecyclerModelAdapter(){ }

    public RecyclerModelAdapter(NavDocument navDocument) {
        mNavDoc = navDocument;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Position may range from 0 to the current size, as with ArrayList.add. Only this insertion is
     * announced, so existing rows keep their bindings.
     */
    public void addItem(int position, Pair<I, RenderValues> data) {
        list.add(position, data);
        notifyItemInserted(position);
    }

    public Pair<I, RenderValues> getItem(int position) {
        return list.get(position);
    }

    /**
     * Replaces all rows and asks the RecyclerView to rebind everything.
     */
    public void setList(List<Pair<I, RenderValues>> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    protected JsonNode getNavThemeDirectives() {
        final EventTheme currentTheme = ThemeHelper.getInstance().getEventTheme();
        return currentTheme.getNav(mNavDoc);
    }

    /**
     * Looked up on every call, so a theme change takes effect at the next bind. The result
     * combines the row render type, the nav-level directives and the document's row override.
     */
    protected JsonNode getRowDirectives() {
        final EventTheme currentTheme = ThemeHelper.getInstance().getEventTheme();
        return currentTheme.getRow(mNavDoc.getRowRenderType(), getNavThemeDirectives(), mNavDoc.getRowThemeOverride());
    }

    /**
     * A non-empty render mapping is run as a Mustache template over the values. Otherwise the
     * data-source mapping string is used as it is. Empty results and any exception both become
     * null, so callers only ever see null or a non-empty string.
     */
    protected String renderString(RenderValues mappings, String name) {
        String res;

        try {
            String mapping;
            if(!Strings.isNullOrEmpty(mapping = mNavDoc.getRenderMapping(name))) {
                res = MustacheHelper.execute(mapping, mappings);
            } else {
                res = mNavDoc.getDataSourceMapping(name);
            }
            if(Strings.isNullOrEmpty(res)) {
                res = null;
            }
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

    /**
     * A null view is skipped, and missing text makes its view INVISIBLE, so it keeps its space.
     * Truncation writes back into data: a 200-character title in a one-line view is stored and
     * shown as its first 150 characters.
     */
    public void setupViews(VH holder, I data) {

        if(holder.titleView != null) {
            if(!Strings.isNullOrEmpty(data.title)) {
                if(holder.titleView.getMaxLines() == 1 && MAX_CHARS_SINGLELINE < data.title.length()) {
                    data.title = data.title.substring(0, MAX_CHARS_SINGLELINE);
                }
                holder.titleView.setText(data.title);
                holder.titleView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setVisibility(View.INVISIBLE);
            }
        }

        if(holder.subtitleView != null) {
            if(!Strings.isNullOrEmpty(data.subtitle)) {
                if(holder.subtitleView.getMaxLines() == 1 && MAX_CHARS_SINGLELINE < data.subtitle.length()) {
                    data.subtitle = data.subtitle.substring(0, MAX_CHARS_SINGLELINE);
                }
                holder.subtitleView.setText(data.subtitle);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.INVISIBLE);
            }
        }

        if(holder.badgeView != null) {
            // A non-numeric badge such as "new" is shown as text; a badge of "0" stays hidden.
            Float badgeNumber = CouchTyper.toFloat(data.badge);
            if(!Strings.isNullOrEmpty(data.badge) && (badgeNumber == null || badgeNumber != 0)) {
                holder.badgeView.setText(data.badge);
                holder.badgeView.setVisibility(View.VISIBLE);
            } else {
                holder.badgeView.setVisibility(View.INVISIBLE);
            }
        }
        // The row image view serves as both the placeholder target and the view revealed after
        // loading.
        loadAndScaleImage(holder.imageView, holder.imageView, data);

        // The whole row is made visible last, after its children are filled.
        displayView(holder.itemView, true);
    }

    /**
     * Each view that exists in the layout is styled from the same row directives fetched once
     * here. The arrow is only themed; setupViews never fills it.
     */
    public void themeView(VH holder, I data, RenderValues rv) {
        final JsonNode rowDirectives = getRowDirectives();
        Themer.themeBackgroundView("list_row", holder.itemView, rowDirectives, rv);

        if (holder.titleView != null) {
            Themer.themeTextView("title", holder.titleView, rowDirectives, rv);
        }
        if (holder.subtitleView != null) {
            Themer.themeTextView("subtitle", holder.subtitleView, rowDirectives, rv);
        }
        if (holder.badgeView != null) {
            Themer.themeTextView("badge", holder.badgeView, rowDirectives, rv);
        }
        if (holder.arrow != null) {
            Themer.themeArrow("list_row", holder.arrow, rowDirectives, rv);
        }

    }

    /**
     * Loads the placeholder into the ImageView, then the row image, applying the row's ScaleMode.
     *
     * @param placeholderView The ImageView that shows the placeholder and the image
     * @param viewToAdjust The view made visible once the image has loaded
     * @param data The row info holding the image and placeholder urls
     */
    protected void loadAndScaleImage(final ImageView placeholderView, final View viewToAdjust, final I data) {
        // If the place holder and image are empty then reset and show nothing
        if (Strings.isNullOrEmpty(data.img) && Strings.isNullOrEmpty(data.placeHolder)) {
            // The bitmap is cleared but visibility is left unchanged.
            if (placeholderView != null) {
                placeholderView.setImageBitmap(null);
            }
        } else {

            if (placeholderView != null) {
                placeholderView.setVisibility(View.VISIBLE);
                // Any display task still pending on this view is cancelled before new loads start.
                Imager.cancelDisplayTask(placeholderView);
                // The placeholder load runs even when only the image url is set. Its outcome
                // decides the flag passed on: true after the placeholder completes, false after it
                // fails.
                Imager.displayImage(data.placeHolder, placeholderView, new Imager.PrireRoLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUrl, ImageView view, Bitmap loadedImage, GifAnimationDrawable loadedGif) {
                        if (!Strings.isNullOrEmpty(data.img)) {
                            loadImage(placeholderView, viewToAdjust, data, true);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUrl, ImageView view) {
                        if (!Strings.isNullOrEmpty(data.img)) {
                            loadImage(placeholderView, viewToAdjust, data, false);
                        }
                    }
                });

            }// else no where to put it so just ignore it.
        }
    }

    /**
     * Skips loading when this url is already loaded into the view, and only forces a layout pass
     * in that case.
     */
    private void loadImage(final ImageView iconView, final View viewToAdjust, I data, final Boolean placeHolderPresent) {
        if (!Imager.isUrlLoaded(iconView, data.img)) {
            ScaleMode scaleMode = data.imageScaleMode;

            // A wrap_content height combined with ASPECT_FILL keeps the current scale type.
            if (iconView.getLayoutParams().height == FrameLayout.LayoutParams.WRAP_CONTENT &&
                    scaleMode == ScaleMode.ASPECT_FILL) {
                // Ignore
            } else {
                // The row's ScaleMode is mapped to the ImageView scale type before the image is
                // displayed.
                iconView.setScaleType(scaleMode.getImageViewScaleType());
            }

            Imager.displayImage(data.img, iconView, new Imager.PrireRoLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUrl, ImageView view) {
                    // When a placeholder is showing, a failed image leaves it in place. Without
                    // one, the view is cleared and hidden.
                    if (!placeHolderPresent) {
                        iconView.setImageDrawable(null);
                        iconView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUrl, ImageView view, Bitmap loadedImage, GifAnimationDrawable loadedGif) {
                    viewToAdjust.setVisibility(View.VISIBLE);
                }
            });
        }

        // Force an onGlobalLayout pass if the image is already loaded
        else {
            iconView.getViewTreeObserver().dispatchOnGlobalLayout();
        }
    }

    /**
     * Hiding uses GONE, so the view gives up its layout space, unlike the INVISIBLE used for empty
     * text.
     */
    protected void displayView(View v, boolean display) {
        v.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    /**
     * Subclasses whose row info type is narrower than BaseRowInfo must override this, since the
     * unchecked cast only holds for BaseRowInfo itself.
     */
    protected I createInfoObject() {
        return (I) new BaseRowInfo();
    }

    /**
     * Each field comes from renderString, so any field may be null. The scale mode string is
     * converted through ScaleMode.fromString.
     */
    public I preCalculateRow(RenderValues rv) {
        I ci = createInfoObject();

        ci.title = renderString(rv, TITLE);
        ci.subtitle = renderString(rv, SUBTITLE);
        ci.badge = renderString(rv, BADGE);
        ci.img = renderString(rv, IMG);
        ci.placeHolder = renderString(rv, PLACEHOLDER);
        ci.imageScaleMode = ScaleMode.fromString(renderString(rv, IMG_SCALE_MODE));
        return ci;
    }

    /**
     * Plain holder for rendered row fields. Null means the mapping was empty, rendered empty or
     * failed.
     */
    public static class BaseRowInfo implements Serializable {
        public String title;
        public String subtitle;
        public String img;
        public String placeHolder;
        public ScaleMode imageScaleMode;
        public String badge;
    }

    /**
     * Looks up optional child views by id. findViewById gives null when the layout lacks an id,
     * and setupViews and themeView skip those views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView arrow;
        public ImageView imageView;
        public TextView badgeView;

        public ViewHolder(View v) {
            super(v);
            itemView = v;
            titleView = (TextView) v.findViewById(R.id.title);
            subtitleView = (TextView) v.findViewById(R.id.subtitle);
            imageView = (ImageView) v.findViewById(R.id.image);
            badgeView = (TextView) v.findViewById(R.id.badge);
            arrow = (ImageView) v.findViewById(R.id.image_arrow);
        }
    }

    /**
     * Subclasses inflate their row layout and wrap it in their holder type.
     */
    @Override
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Subclasses bind the row at position, typically via setupViews and themeView.
     */
    @Override
    public abstract void onBindViewHolder(VH holder, int position);
}
