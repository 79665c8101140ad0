/*
 * Binds session rows that show a start time, a coloured tag, a track indicator strip and a
 * registered checkmark on top of the base row views. getSessionType chooses the render block for
 * the row's session type and stores its "mapping" map in mMappings, which renderString reads.
 * preCalculateRow therefore calls it before rendering seven keys into a SessionRowInfo.
 * inflateView, setupViews and themeView store the session type first, because getRowRenderType
 * reads mSessionType. Per-row tag colours are applied in setupViews from the precomputed strings,
 * while themeView applies the styles from the directives.
 */
package com.prirero.android.ui.inflaters;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

public class SessionRowInflater extends BaseRowInflater<SessionRowInflater.SessionRowViewHolder, SessionRowInflater.SessionRowInfo> {

    protected static final String TAG = SessionRowInflater.class.getSimpleName();

    private static final String START = "start";
    private static final String TAG_KEY = "tag";
    /**
     * Colour keys are rendered to strings like any other key and passed as text to the theming
     * helpers.
     */
    private static final String TAG_TITLE_COLOR = "tag_title_color";
    private static final String TAG_COLOR = "tag_color";
    private static final String TAG_BORDER_COLOR = "tag_border_color";
    private static final String TRACK_INDICATOR_COLOR = "track_indicator_color";
    private static final String REGISTERED = "registered";

    /**
     * Type of the row last stored; getRowRenderType reads it, and it is null until the first
     * store.
     */
    protected SessionsNavFragment.SessionType mSessionType;
    /**
     * The current type's "mapping" map, replaced by every getSessionType call.
     */
    protected Map<String, Object> mMappings;

    public static class SessionRowViewHolder extends BaseRowViewHolder {
        TextView start;
        TextView tag;
        View trackIndicator;
        ImageView checkmark;
        ImageView expander;
        View separator;

        public SessionRowViewHolder(View rowView) {
            super(rowView);
        }
    }

    public static class SessionRowInfo extends BaseRowInfo {
        public String tag;
        public String tagColor;
        public String tagTitleColor;
        public String tagBorderColor;
        public String trackIndicatorColor;
        public String start;
        public String registered;
    }

    @Override
    public SessionRowViewHolder createViewHolder(View view) {
        SessionRowViewHolder viewHolderItem = new SessionRowViewHolder(view);

        viewHolderItem.itemView = view;

        viewHolderItem.titleView = (TextView) view.findViewById(R.id.title);
        viewHolderItem.subtitleView = (TextView) view.findViewById(R.id.subtitle);
        viewHolderItem.imageView = (ImageView) view.findViewById(R.id.image);
        viewHolderItem.badgeView = (TextView) view.findViewById(R.id.badge);

        viewHolderItem.tag = (TextView) view.findViewById(R.id.tag);
        viewHolderItem.start = (TextView) view.findViewById(R.id.start);
        viewHolderItem.trackIndicator = view.findViewById(R.id.track_indicator);
        // In this layout the checkmark is found under the image_orange_check id.
        viewHolderItem.checkmark = (ImageView) view.findViewById(R.id.image_orange_check);
        viewHolderItem.expander = (ImageView) view.findViewById(R.id.expander);
        viewHolderItem.separator = view.findViewById(R.id.separator);

        return viewHolderItem;
    }

    @Override
    public View inflateView(ViewGroup parent, Pair<SessionRowInfo, RenderValues> pair) {
        storeRowType(pair.second);
        return super.inflateView(parent, pair);
    }

    @Override
    protected View inflateView(int layoutId, ViewGroup parent, Pair<SessionRowInfo, RenderValues> pair) {
        // Same effect as storeRowType: the base inflation sees this row's render type.
        mSessionType = getSessionType(pair.second);
        return super.inflateView(layoutId, parent, pair);
    }

    protected void storeRowType(RenderValues mappingValues) {
        mSessionType = getSessionType(mappingValues);
    }

    /**
     * A key in the type's mapping takes precedence over the nav document's data source mapping; an
     * empty or missing mapping, or any exception, quietly gives an empty string.
     */
    @Override
    protected String renderString(RenderValues mappingValues, String key){
        String mapping = "";

        //use row tag to get a specific mapping or a global mapping
        try {
            mapping = (String) (mMappings.containsKey(key) ? mMappings.get(key) : getNavDoc().getDataSourceMapping(key));

            if(!Strings.isNullOrEmpty(mapping)){
                return MustacheHelper.execute(mapping, mappingValues);
            }
        } catch(Exception e){
        }

        return "";
    }

    @Override
    public void setupViews(SessionRowViewHolder viewHolder, SessionRowInfo data, RenderValues mappingValues) {
        storeRowType(mappingValues);

        super.setupViews(viewHolder, data, mappingValues);

        String tagText = data.tag;
        String tagColor = data.tagColor;
        String tagTitleColor = data.tagTitleColor;
        String borderColor = data.tagBorderColor;
        String trackIndicatorColor = data.trackIndicatorColor;
        String start = data.start;

        // Fetched during binding because the tag is themed here with per-row colours.
        JsonNode rowDirectives = getRowDirectives();

        if(viewHolder.tag != null) {
            if(!Strings.isNullOrEmpty(tagText)) {
                viewHolder.tag.setText(tagText);
                viewHolder.tag.setVisibility(View.VISIBLE);

                // The row's own tag, border and title colours from preCalculateRow are applied on
                // each bind.
                Themer.themeTagTextView("tag", viewHolder.tag, rowDirectives, tagColor, borderColor, tagTitleColor);
            } else {
                // INVISIBLE keeps the tag's space, so the row content stays in place whether or
                // not a tag is shown.
                viewHolder.tag.setVisibility(View.INVISIBLE);
            }
        }

        if(viewHolder.start != null) {
            if (!Strings.isNullOrEmpty(start)) {
                viewHolder.start.setText(start);
                viewHolder.start.setVisibility(View.VISIBLE);
            } else {
                viewHolder.start.setVisibility(View.INVISIBLE);
            }
        }

        ThemeHelper theme = getThemeHelper();

        if(viewHolder.trackIndicator != null) {
            // track_indicator_color wins; when it is empty, the tag colour is used, so a row with
            // only tag_color gets a strip in that colour. When both are empty, no background is
            // set here.
            if (!Strings.isNullOrEmpty(trackIndicatorColor)) {
                theme.setBackgroundColor(trackIndicatorColor, viewHolder.trackIndicator);
            } else if (!Strings.isNullOrEmpty(tagColor)) {
                theme.setBackgroundColor(tagColor, viewHolder.trackIndicator);
            }
        }

        if(viewHolder.checkmark != null) {
            // Hidden first, so only a row whose registered text parses as true shows it;
            // parseBoolean accepts "true" in any letter case and returns false for anything else,
            // including an empty string.
            viewHolder.checkmark.setVisibility(View.GONE);
            boolean registered = false;
            try {
                registered = Boolean.parseBoolean(data.registered);
                if(registered) {
                    viewHolder.checkmark.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                PrireRoLog.w(TAG, "Unable to parse boolean from registered string");
            }
        }
    }

    @Override
    public void themeView(SessionRowViewHolder viewHolder, RenderValues rv) {
        // The type is stored before the base theming so that getRowRenderType reflects this row.
        storeRowType(new RenderValues(rv));
        super.themeView(viewHolder, rv);
        JsonNode rowDirectives = getRowDirectives();

        if(viewHolder.tag != null) {
            Themer.themeTextView("tag", viewHolder.tag, rowDirectives, rv);
        }

        if(viewHolder.start != null) {
            Themer.themeTextView("datetime", viewHolder.start, rowDirectives, rv);
        }

        if(viewHolder.trackIndicator != null) {
            Themer.themeBackgroundView("track_tag", viewHolder.trackIndicator, rowDirectives, rv);
        }

        if(viewHolder.checkmark != null) {
            Themer.themeCheckmark(viewHolder.checkmark, rowDirectives, rv);
        }

        if(viewHolder.expander != null) {
            Themer.themeExpander("title", viewHolder.expander, rowDirectives, rv);
        }

        if (viewHolder.separator != null) {
            // The separator is themed from the nav-level directives, not the row directives used
            // above.
            Themer.themeBottomBorder(viewHolder.separator,
                    getNavThemeDirectives(), rv);
        }
    }

    @Override
    protected NavFragment.RowRenderType getRowRenderType() {
        return mSessionType.rowRenderType;
    }

    /**
     * Picks the render block named by the type, falling back to the whole render map, and as a
     * side effect sets mMappings for later renderString calls.
     */
    protected SessionsNavFragment.SessionType getSessionType(Map<String, Object> singleSessionData) {
        SessionsNavFragment.SessionType type = SessionsNavFragment.SessionType.fromSingleSessionData(singleSessionData);

        // determine mapping to use based on sub-type
        Map<String, Object> renderMapping = getNavDoc().getRender();
        Map<String, Object> mapping;
        if (renderMapping.containsKey(type.type)) {
            mapping = (Map<String, Object>) renderMapping.get(type.type);
        } else {
            mapping = renderMapping;
        }

        // assign local mappings and rendering
        mMappings = (Map<String, Object>) mapping.get("mapping");
        // The "navtype" string becomes the render type that getRowRenderType returns once this
        // type is stored.
        type.rowRenderType = NavFragment.RowRenderType.fromString((String) mapping.get("navtype"));

        return type;
    }

    @Override
    protected SessionRowInfo createInfoObject() {
        return new SessionRowInfo();
    }

    @Override
    public SessionRowInfo preCalculateRow(RenderValues rv) {
        // the type map must be computed, since rows can have many kinds of type with different mapping.
        getSessionType(rv);

        // Runs after getSessionType, so renderString calls here use this row's mapping;
        // mSessionType itself is left unchanged.
        SessionRowInfo sessionRowItem = super.preCalculateRow(rv);

        sessionRowItem.tag = renderString(rv, TAG_KEY);
        sessionRowItem.tagColor = renderString(rv, TAG_COLOR);
        sessionRowItem.tagTitleColor = renderString(rv, TAG_TITLE_COLOR);
        sessionRowItem.tagBorderColor = renderString(rv, TAG_BORDER_COLOR);
        sessionRowItem.trackIndicatorColor = renderString(rv, TRACK_INDICATOR_COLOR);
        sessionRowItem.start = renderString(rv, START);
        sessionRowItem.registered = renderString(rv, REGISTERED);

        return sessionRowItem;
    }
}
