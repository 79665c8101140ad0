/*
 * Binds session rows that can show start and end hours, a tag, a registered checkmark and an
 * expander on top of the base row views. Each row's render values select a session type, and
 * getSessionType stores that type's "mapping" map in mMappings, which renderString reads.
 * preCalculateRow therefore calls it before rendering the start, end, full_line_title, tag and
 * registered keys into a Session2RowInfo. inflateView, setupViews and themeView call storeRowType
 * first, so that mSessionType, which supplies the row render type and the theme override, matches
 * the row being handled. Both fields are shared instance state, and each entry point recomputes
 * them instead of relying on an earlier row.
 */
package com.prirero.android.ui.inflaters;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.EventTheme;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

/**
 * Represents rows that contain start/end hours and/or tag information.
 */
public class Session2RowInflater extends BaseRowInflater<Session2RowInflater.SessionRowViewHolder, Session2RowInflater.Session2RowInfo> {

    /**
     * Keys rendered through renderString into the matching Session2RowInfo fields; TAG_KEY is
     * separate from TAG, which is the log tag.
     */
    private static final String START = "start";
    private static final String END = "end";
    private static final String FULL_LINE_TITLE = "full_line_title";
    private static final String REGISTERED = "registered";
    private static final String TAG_KEY = "tag";

    protected static final String TAG = Session2RowInflater.class.getSimpleName();

    /**
     * Type of the row last passed to storeRowType; getRowRenderType and getRowDirectives read it,
     * so it must be set before inflating or theming.
     */
    protected SessionsNavFragment.SessionType mSessionType;
    /**
     * The "mapping" map of the current type's render block, set by getSessionType; renderString
     * checks it before the nav document's global mapping, and it is null when the block has no
     * "mapping" entry.
     */
    protected Map<String, Object> mMappings;

    /**
     * Session-specific subviews; each stays null when the inflated layout lacks its id, so every
     * use below checks for null.
     */
    public static class SessionRowViewHolder extends BaseRowViewHolder {

        public TextView startTV;
        public TextView endTV;
        public TextView tagTV;
        public View sideBar;
        public View separator;
        public ImageView expander;
        public LinearLayout hourLayout;
        public ImageView checkmark;
        public TextView number;

        public SessionRowViewHolder(View rowView) {
            super(rowView);
        }
    }

    /**
     * Rendered strings for one row, filled in preCalculateRow and read in setupViews; an empty
     * string means the key had no mapping or failed to render.
     */
    public static class Session2RowInfo extends BaseRowInfo {
        public String end;
        public String fullLineTitle;
        public String registered;
        public String start;
        public String tag;
    }

    /**
     * Both inflateView overloads store the session type first, so the base inflation sees this
     * row's render type rather than the previous row's.
     */
    @Override 
    public View inflateView(ViewGroup parent, Pair<Session2RowInfo, RenderValues> pair) {
        storeRowType(pair.second);
        return super.inflateView(parent, pair);
    }

    @Override
    protected View inflateView(int layoutId, ViewGroup parent, Pair<Session2RowInfo, RenderValues> pair) {
        storeRowType(pair.second);
        return super.inflateView(layoutId, parent, pair);
    }

    protected void storeRowType(RenderValues mappingValues) {
        mSessionType = getSessionType(mappingValues);
    }

    /**
     * A key found in the type's own mapping wins over the nav document's data source mapping: for
     * example, when mMappings holds "start", the global "start" is never read. A null or empty
     * mapping, or any exception such as a null mMappings or a non-string value failing the cast,
     * gives an empty string.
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
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public SessionRowViewHolder createViewHolder(View view) {
        SessionRowViewHolder viewHolderItem = new SessionRowViewHolder(view);

        viewHolderItem.itemView = view;

        // Views are looked up once here, so binding a recycled row needs no further findViewById
        // calls.
        viewHolderItem.titleView = (TextView) view.findViewById(R.id.title);
        viewHolderItem.subtitleView = (TextView) view.findViewById(R.id.subtitle);
        viewHolderItem.imageView = (ImageView) view.findViewById(R.id.image);
        viewHolderItem.badgeView = (TextView) view.findViewById(R.id.badge);

        viewHolderItem.startTV = (TextView) view.findViewById(R.id.start);
        viewHolderItem.endTV = (TextView) view.findViewById(R.id.end);
        viewHolderItem.tagTV = (TextView) view.findViewById(R.id.tag);
        viewHolderItem.hourLayout = (LinearLayout) view.findViewById(R.id.layout_hours);

        viewHolderItem.checkmark = (ImageView) view.findViewById(R.id.checkmark);
        viewHolderItem.expander = (ImageView) view.findViewById(R.id.expander);
        viewHolderItem.number = (TextView) view.findViewById(R.id.number);
        viewHolderItem.separator = view.findViewById(R.id.separator);
        viewHolderItem.sideBar = view.findViewById(R.id.side_bar);

        return viewHolderItem;
    }

    @Override
    public void setupViews(SessionRowViewHolder viewHolder, Session2RowInfo data, RenderValues mappingValues) {

        // Set before the base call so that any getRowRenderType or renderString call the base
        // makes uses this row's type.
        storeRowType(mappingValues);
        super.setupViews(viewHolder, data, mappingValues);

        String start = data.start;
        String end = data.end;
        String fullLineTitle = data.fullLineTitle;
        String tag = data.tag;
        String registered = data.registered;

        //A single-line title leaves room for a two-line subtitle
        if (viewHolder.titleView != null && viewHolder.subtitleView != null && viewHolder.titleView.getLineCount() == 1) {
            viewHolder.subtitleView.setMaxLines(2);
        } else if(viewHolder.subtitleView != null) {
            // Before the title has been laid out, getLineCount returns 0, so such a row takes this
            // one-line branch; a row without a title view also gets one subtitle line.
            viewHolder.subtitleView.setMaxLines(1);
        }

        if (viewHolder.startTV != null) {
            // Visibility follows this row's text only, so a recycled view hidden for an earlier
            // row is shown again when this row has a start, end or tag.
            if(!Strings.isNullOrEmpty(start)) {
                viewHolder.startTV.setText(start);
                viewHolder.startTV.setVisibility(View.VISIBLE);
            } else {
                // GONE takes the empty hour out of layout, so it leaves no blank space in the
                // hours column.
                viewHolder.startTV.setVisibility(View.GONE);
            }
        }

        if (viewHolder.endTV != null) {
            if(!Strings.isNullOrEmpty(end)) {
                viewHolder.endTV.setText(end);
                viewHolder.endTV.setVisibility(View.VISIBLE);
            } else {
                viewHolder.endTV.setVisibility(View.GONE);
            }
        }

        if (viewHolder.tagTV != null) {
            if(!Strings.isNullOrEmpty(tag)) {
                viewHolder.tagTV.setText(tag);
                viewHolder.tagTV.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tagTV.setVisibility(View.GONE);
            }
        }

        // A full-line title hides the hours column and moves the tag under the title, with the
        // subtitle to its right; other rows show the hours column again and clear these rules, so
        // they do not stay on a recycled view.
        if(!Strings.isNullOrEmpty(fullLineTitle)) {
            // Any non-empty rendered full_line_title takes the whole hours column out of layout.
            if(viewHolder.hourLayout != null) viewHolder.hourLayout.setVisibility(View.GONE);

            if(viewHolder.tagTV != null) {
                RelativeLayout.LayoutParams tagParams = (RelativeLayout.LayoutParams) viewHolder.tagTV.getLayoutParams();
                tagParams.addRule(RelativeLayout.BELOW, R.id.title);
                viewHolder.tagTV.setLayoutParams(tagParams);

                if(viewHolder.subtitleView != null) {
                    RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) viewHolder.subtitleView.getLayoutParams();
                    // Anchors on the id R.id.tag, the same view createViewHolder stores as tagTV.
                    subtitleParams.addRule(RelativeLayout.RIGHT_OF, R.id.tag);
                    viewHolder.subtitleView.setLayoutParams(subtitleParams);
                }
            }
        } else {
            if(viewHolder.hourLayout != null) viewHolder.hourLayout.setVisibility(View.VISIBLE);

            if(viewHolder.tagTV != null) {
                RelativeLayout.LayoutParams tagParams = (RelativeLayout.LayoutParams) viewHolder.tagTV.getLayoutParams();
                // An anchor of 0 clears the BELOW rule left by an earlier full-line row on this
                // recycled view.
                tagParams.addRule(RelativeLayout.BELOW, 0);
                viewHolder.tagTV.setLayoutParams(tagParams);

                if(viewHolder.subtitleView != null) {
                    RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) viewHolder.subtitleView.getLayoutParams();
                    // Likewise clears RIGHT_OF, so the subtitle returns to the position its layout
                    // defines.
                    subtitleParams.addRule(RelativeLayout.RIGHT_OF, 0);
                    viewHolder.subtitleView.setLayoutParams(subtitleParams);
                }
            }
        }

        
        // Any non-empty rendered value shows the checkmark, whatever its text; an empty one hides
        // it, so a recycled row does not keep it.
        if(!Strings.isNullOrEmpty(registered)) {
            if(viewHolder.checkmark != null) {
                viewHolder.checkmark.setVisibility(View.VISIBLE);
            }
        } else {
            if (viewHolder.checkmark != null) {
                viewHolder.checkmark.setVisibility(View.GONE);
            }
        }

        // The expander is made visible on every bound row and is never hidden here.
        if(viewHolder.expander != null) {
            viewHolder.expander.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void themeView(SessionRowViewHolder viewHolder, RenderValues rv) {
        // Stored first because getRowDirectives below reads mSessionType for both the render type
        // and the theme override.
        storeRowType(rv);
        super.themeView(viewHolder, rv);
        JsonNode rowDirectives = getRowDirectives();

        if(viewHolder.startTV != null) {
            Themer.themeTextView("datetime", viewHolder.startTV, rowDirectives, rv);            
        }

        if(viewHolder.endTV != null) {
            try {
                // The end time uses the secondary selector under the "datetime" directives; with
                // no "datetime" entry, get returns null, the chained path throws, and the end view
                // is left unthemed with a debug log.
                final JsonNode jsonNode = rowDirectives.get("datetime")
                        .path(Themer.SpecificThemeSelector.Secondary.getText());
                Themer.themeTextView("datetime", viewHolder.endTV, jsonNode, rv);
            } catch (Exception e) {
                PrireRoLog.d(TAG, "unable to apply secondary on datetime");
            }
        }

        if(viewHolder.tagTV != null) {
            Themer.themeTextView("tag", viewHolder.tagTV, rowDirectives, rv);
        }

        if(viewHolder.sideBar != null) {
            Themer.themeBackgroundView("image_view", viewHolder.sideBar,rowDirectives, rv);
        }

        if(viewHolder.checkmark != null) {
            Themer.themeCheckmarkRight(viewHolder.checkmark, getRowDirectives(), rv);
        }

        if(viewHolder.number != null) {
            // The number view shares the "tag" text style.
            Themer.themeTextView("tag", viewHolder.number, rowDirectives, rv);
        }

        if(viewHolder.expander != null) {
            Themer.themeExpander("title", viewHolder.expander, rowDirectives, rv);
        }

        if (viewHolder.separator != null) {
            Themer.themeBottomBorder(viewHolder.separator, rowDirectives, rv);
        }
    }

    /**
     * Resolves directives from the event theme for this render type, merged with the nav theme
     * directives and the nav document's override for the current session type; both depend on
     * mSessionType, so storeRowType must run first.
     */
    @Override
    protected JsonNode getRowDirectives() {
        EventTheme theme = getThemeHelper().getEventTheme();
        return theme.getRow(getRowRenderType(), getNavThemeDirectives(), getNavDoc().getSessionRowThemeOverride(mSessionType));
    }

    /**
     * Requires storeRowType or an inflateView overload to have run, because mSessionType is null
     * until then.
     */
    @Override
    protected NavFragment.RowRenderType getRowRenderType() {
        return mSessionType.rowRenderType;
    }

    /**
     * True only for non-empty text on a view that is not GONE; an INVISIBLE view still counts.
     */
    protected boolean checkVisibility(View v, String text) {
        return !Strings.isNullOrEmpty(text) && v.getVisibility() != View.GONE;
    }

    /**
     * Builds the type from the row data, then picks the nav document's render block: the entry
     * keyed by type.type when present, otherwise the whole render map. If render holds a key equal
     * to type.type, that nested map supplies "mapping" and "navtype"; otherwise both are read from
     * the top level. As a side effect it replaces mMappings, which changes what every later
     * renderString call uses.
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
        // The "navtype" string sets the row render type on the returned type, which
        // getRowRenderType later returns.
        type.rowRenderType = NavFragment.RowRenderType.fromString((String) mapping.get("navtype"));

        return type;
    }

    @Override
    public Session2RowInfo preCalculateRow(RenderValues rv) {
        // the type map must be computed, since rows can have many kinds of type with different mapping.
        getSessionType(rv);

        // Runs after mMappings is set, so any renderString call the base makes also uses this
        // row's mapping.
        Session2RowInfo session2Item = super.preCalculateRow(rv);

        // Only mMappings was updated above, not mSessionType; renderString reads only the former.
        session2Item.start = renderString(rv, START);
        session2Item.end = renderString(rv, END);
        session2Item.fullLineTitle = renderString(rv, FULL_LINE_TITLE);
        session2Item.tag = renderString(rv, TAG_KEY);
        session2Item.registered = renderString(rv, REGISTERED);

        return session2Item;
    }

    @Override
    protected Session2RowInfo createInfoObject() {
        return new Session2RowInfo();
    }
}
