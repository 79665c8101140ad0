/*
 * Jackson maps a navigation document's JSON keys onto fields, and the getters add defaults,
 * fallbacks and derived flags on top of those raw values. Several getters choose between a newer
 * key and an older one: doc_location over url, media_url_android over media_url, search_template
 * over the first entry of search, and _ds_ctx over _parent_ctx. The render map feeds three
 * readers: named templates used by render, theme overrides turned into JsonNode trees, and the row
 * render type. getHeaders, getNavEventSpecs and getTitle write defaults back into their fields on
 * first call. equals and hashCode look only at doc id, data source and render map.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.SessionsNavFragment;
import com.prirero.android.helpers.CollectionHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.navdocsections.ActionBarButtonData;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.models.navdocsections.LiveVotingSettings;
import com.prirero.android.models.pdf.AnnotationType;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NavDocument extends PrireRoDocument implements Serializable {
    public static final String OWNER_ROW_KEY = "owner_row";
    /**
     * Keys looked up inside the render map: mapping holds template strings by name, theme holds
     * row theme overrides, and navtype holds the row render type string.
     */
    public static final String RENDER_MAPPING_KEY = "mapping";
    public static final String RENDER_THEME_KEY = "theme";
    public static final String ROW_NAV_RENDER_TYPE_KEY = "navtype";

    /**
     * Fixed so Java-serialized instances stay readable while the field layout stays compatible;
     * changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 4796600871401286794L;

    protected static final String TAG = "NavDocument";

    @JsonProperty("navtype")        String mNavtype;
    @JsonProperty("fp_type")        String mFpType;
    @JsonProperty("url")            String mUrl;
    @JsonProperty("doc_id")         String mDocId;
    @JsonProperty("parent_doc_id")  String mParentDocId;
    @JsonProperty("title")          String mTitle;
    @JsonProperty("header")         List<NavDocument> mHeader;
    @JsonProperty("media_title")    String mMediaTitle;
    @JsonProperty("message")        String mMessage;
    @JsonProperty("method")         String mMethod;
    /**
     * Boxed so a missing autosave_interval stays null through getAutosaveInterval instead of
     * becoming 0.
     */
    @JsonProperty("autosave_interval")Integer mAutosaveInterval;
    @JsonProperty("topic_enabled")   boolean mMeetingTopicEnabled;
    @JsonProperty("text")           String mText;

    /**
     * Older search form; getDeprecatedSearchTemplate reads only the template value of its first
     * map, and only when search_template is null or empty.
     */
    @Deprecated
    @JsonProperty("search")         List<Map<String, String>> mSearchScope;

    @JsonProperty("search_template")String mSearchTemplate;
    @JsonProperty("search_on_demand") boolean mSearchOnDemand;

    @JsonProperty("link")           String mLink;
    @JsonProperty("doc_location")   String mDocLocation;

    /**
     * Boxed so absence is null; isStartDateEnabled turns that null into false.
     */
    @JsonProperty("edit_startdate_enabled") Boolean mEditStartDateEnabled;

    /**
     * Jackson sets only the keys present in the JSON, so these initializers are the defaults:
     * every flag here is off unless sent, except the thumbnails bar, which is on.
     */
    @JsonProperty("file_sharing_enabled") boolean mFileSharingEnabled = false;
    @JsonProperty("follow_link_enabled") boolean mDocumentLinksEnabled = false;
    @JsonProperty("text_reflow_enabled") boolean mTextReflowEnabled = false;
    @JsonProperty("text_select_and_copy_enabled") boolean mSelectAndCopyEnabled = false;
    @JsonProperty("text_search_enabled") boolean mTextSearchEnabled = false;
    @JsonProperty("thumbnails_bar_enabled") boolean mPageBarEnabled = true;
    @JsonProperty("scroll_enabled") boolean mScrollEnabled = false;

    @JsonProperty("media_url_android")        String mMediaUrlAndroid;
    @JsonProperty("media_url")        String mMediaUrl;
    @JsonProperty("onloadjs")         String mOnLoadJs;

    @JsonProperty("willappearjs")     String mWillAppearjs;
    @JsonProperty("didappearjs")      String mDidAppearjs;
    @JsonProperty("willdisappearjs")  String mWillDisappearjs;
    @JsonProperty("diddisappearjs")   String mDidDisappearjs;
    @JsonProperty("decoration")       String mDecoration;
    /**
     * Boxed and read through CouchTyper.toBoolean with false as the fallback.
     */
    @JsonProperty("fullscreen")       Boolean mFullscreen;

    @JsonProperty("availability")     NavDocument mAvailability;
    @JsonProperty("durations_list")   NavDocument mDurations_list;
    @JsonProperty("participants_list")NavDocument mParticipants;
    @JsonProperty("locations_list")   NavDocument mLocations;
    @JsonProperty("links")            List<String> mLinks;

    /**
     * This changes how the key should be fetched from the datasource.
     * Used in conjunction with mDatasource. This can be any string really.
     */
    @JsonProperty("index_key")        String mIndexKey;

    @JsonProperty("ds")               DataSource mDatasource;
    /**
     * May hold null entries from the JSON; getElements strips them, but getElement indexes this
     * raw list.
     */
    @JsonProperty("el")               List<SpotManRowNavDocument> mElements;
    @JsonProperty("on")               ArrayList<NavEvent> mNavEventSpecs;

    /**
     * Not bound directly; Jackson fills it through setFilterSettingsPersistent under the filter
     * key.
     */
    @JsonIgnore List<FilterSettings> mFilterSettings;
    @JsonIgnore private ArrayList<FilterSettings> mListFilterSettings;

    @JsonProperty("toolbar")    List<ToolbarItem>                     mToolbar;

    @JsonProperty("autoplay")   boolean                               mAutoPlay;
    @JsonProperty("nocontent")  NoDataPlaceholder                     mNothingFoundPlaceholder;
    @JsonProperty("noresult")   NoDataPlaceholder                     mNothingMatchPlaceholder;
    @JsonProperty("render")     Map<String, Object>                   mRender;

    @JsonProperty("annotations")    Object mAnnotations;
    @JsonProperty("editing")        Map<String, Object>   mEditing;
    @JsonProperty("voting")         Map<String, Object>   mVoteInfo;
    @JsonProperty("schedule")       Map<String, Object>   mSchedule;
    @JsonProperty("live_polling")   LiveVotingSettings    mLiveVotingSettings;
    @JsonProperty("slidesession")   LiveSlidesSettings    mLiveSlidesSettings;
    /**
     * Never read from JSON; only setLiveSlidesVotingSettings fills it.
     */
    @JsonIgnore LiveSlidesSettings mLiveSlidesVotingSettings;

    @JsonProperty("comments")       Map<String, Object>   mComments;
    @JsonProperty("navbar_right_items") List<ActionBarButtonData> mActionBarButtons;

    @JsonProperty("invited_participants") List<Map<String, Object>> mInvitedParticipants;
    @JsonProperty("recipients")     List<Map<String, Object>> mRecipients;

    @JsonProperty("start_time") NavDocument         mStartTime;

    @JsonProperty("i18n")         Map<String,Object>  mI18n;
    /**
     * Fallback context that getDsContext uses only when _ds_ctx is absent.
     */
    @JsonProperty("_parent_ctx")  @Deprecated         Map<String,Object>  mParentContext;
    @JsonProperty("_ds_ctx")      Map<String,Object>                      mDsContext;

    @JsonProperty("shows_cancel_warning")     boolean mShowsCancelWarning;

    /**
     * Primitive, so a missing rowHeight reads as 0.
     */
    @JsonProperty("rowHeight")     int mRowHeight;
    @JsonProperty("headers")          Map<String, Object> mRequestHeaders;

    @JsonProperty("cache")        boolean mShouldCache = false;

    @JsonProperty("webview_redirect_allowed") boolean mWebviewRedirectAllowed;

    //region Navigation blocks
    @JsonProperty("blocks") List<BlockInfo> blockInfos;

    public List<BlockInfo> getBlockInfos() {
        return blockInfos;
    }

    public void setBlockInfos(List<BlockInfo> blockInfos) {
        this.blockInfos = blockInfos;
    }
    //endregion

    @Override
    public String getId() {
        // Maps a null id to an empty string, so getBreadcrumbName and getSourceLoader never
        // receive null from here.
        String id = super.getId();
        if (id == null) {
            id = "";
        }
        return id;
    }

    public CharSequence render(String templateName) {
        // Looks up the template stored under templateName in the render mapping and runs it with
        // this document as context; when the render map, the mapping or the name is missing,
        // MustacheHelper.execute receives null as the template.
        return MustacheHelper.execute(getRenderMapping(templateName), this);
    }

    public LiveVotingSettings getLiveVotingSettings() {
        return mLiveVotingSettings;
    }

    public boolean isLiveVotingEnabled() {
        // Enabled only when live_polling is present and its own settings say enabled.
        return mLiveVotingSettings != null && mLiveVotingSettings.isEnabled();
    }

    public LiveSlidesSettings getLiveSlidesSettings() {
        return mLiveSlidesSettings;
    }

    public boolean isLiveSlidesEnabled() {
        // Unlike live voting, this checks isValid rather than an enabled flag.
        return mLiveSlidesSettings != null && mLiveSlidesSettings.isValid();
    }

    public List<ActionBarButtonData> getActionBarButtons() {
        // Returns an empty list rather than null when navbar_right_items is absent, so callers can
        // iterate without a check.
        return this.mActionBarButtons != null ? this.mActionBarButtons : Collections.<ActionBarButtonData>emptyList();
    }

    public void setLiveSlidesVotingSettings(LiveSlidesSettings liveSlidesVotingSettings) {
        mLiveSlidesVotingSettings = liveSlidesVotingSettings;
    }

    public LiveSlidesSettings getLiveSlidesVotingSettings() {
        return mLiveSlidesVotingSettings;
    }

    public boolean isLiveSlidesVotingEnabled() {
        return mLiveSlidesVotingSettings != null && mLiveSlidesVotingSettings.isValid();
    }

    public NoDataPlaceholder getNothingFoundPlaceholder() {
        return mNothingFoundPlaceholder;
    }

    public NoDataPlaceholder getNothingMatchPlaceholder() {
        return mNothingMatchPlaceholder;
    }

    public boolean isAutoPlay() {
        return mAutoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public NavDocument getAvailability() {
        return mAvailability;
    }

    public Integer getAutosaveInterval() {
        return mAutosaveInterval;
    }

    public Map<String, Object> getComments() {
        return mComments;
    }

    public DataSource getDataSource() {
        return mDatasource;
    }

    public String getDataSourceMapping(String key) {
        // Requires a data source; when ds is absent mDatasource is null and this call throws
        // NullPointerException.
        return mDatasource.getMapping(key);
    }

    public NavFragment.DecorationType getDecorationType() {
        return NavFragment.DecorationType.fromString(mDecoration);
    }

    public boolean getDidAppear() {
        // True whenever the key is present, even when its script is an empty string; the same
        // holds for the other appear and disappear checks.
        return (mDidAppearjs != null);
    }

    public String getDidAppearJs() {
        return mDidAppearjs;
    }

    public boolean getDidDisappear() {
        return (mDidDisappearjs != null);
    }

    public String getDidDisappearJs() {
        return mDidDisappearjs;
    }

    public String getDocId() {
        return mDocId;
    }

    public void setDocId(String docId) {
        mDocId = docId;
    }

    public String getDocLocation() {
        // Falls back when doc_location is null or empty: doc_location "" with url "a.pdf" gives
        // "a.pdf"; if both are empty the result is mUrl itself, which may be null.
        return !Strings.isNullOrEmpty(mDocLocation) ? mDocLocation : mUrl;
    }

    public String getMediaUrl() {
        return !Strings.isNullOrEmpty(mMediaUrlAndroid) ? mMediaUrlAndroid : mMediaUrl;
    }

    public Map<String, Object> getDsContext() {
        // Prefers _ds_ctx, then _parent_ctx, and returns null when neither is present.
        return mDsContext != null ? mDsContext : (mParentContext != null ? mParentContext : null);
    }

    public NavDocument getDurationsList() {
        return mDurations_list;
    }

    public Map<String, Object> getEditing() {
        return mEditing;
    }

    public NavDocument getElement(int index) {
        // No bounds or null check: throws when el is absent or the index is out of range, and
        // because this list keeps nulls that getElements drops, the same index can point at
        // different elements in the two.
        return mElements.get(index);
    }

    public List<? extends NavDocument> getElements() {
        // Null entries are removed through CollectionHelper.removeNulls; an absent el gives an
        // empty list.
        return mElements != null ? CollectionHelper.removeNulls(mElements) : Collections.<NavDocument>emptyList();
    }

    public List<FilterSettings> getFilterSettings() {
        return mFilterSettings;
    }

    @JsonProperty("filter")
    void setFilterSettingsPersistent(List<FilterSettings> mFilterSettings) {
        for (Iterator<FilterSettings> ite = mFilterSettings.iterator(); ite.hasNext();) {
            FilterSettings f = ite.next();
            if (f.isReset()) {
                ite.remove();
            }
        }
        this.mFilterSettings = mFilterSettings;
    }

    public List<ToolbarItem> getToolbar() {
        return mToolbar;
    }

    public String getFpType() {
        return mFpType;
    }

    public List<NavDocument> getHeaders() {
        // Creates and stores an empty list on first call, so callers can add headers to it and
        // later calls return the same list.
        if (null == this.mHeader) {
            this.mHeader = new ArrayList<NavDocument>();
        }
        return this.mHeader;
    }

    public Map<String, Object> getI18n() {
        return mI18n;
    }

    public String getIndexKey() {
        return mIndexKey;
    }

    public List<Map<String, Object>> getInvitedParticipants() {
        return mInvitedParticipants;
    }

    public String getLink() {
        return mLink;
    }

    public List<String> getLinks() {
        return mLinks;
    }

    public NavDocument getLocations() {
        return mLocations;
    }

    public String getMethod() {
        return mMethod;
    }

    public ArrayList<NavEvent> getNavEventSpecs() {
        // Same lazy creation as getHeaders: the returned list is stored, and changes to it stay on
        // this document.
        if(mNavEventSpecs == null){
            mNavEventSpecs = new ArrayList<NavEvent>();
        }
        return mNavEventSpecs;
    }

    public NavFragment.NavFragmentType getNavType() {
        return NavFragment.NavFragmentType.fromString(mNavtype);
    }

    public String getOnLoadJs() {
        return mOnLoadJs;
    }

    public String getParentDocId() {
        return mParentDocId;
    }

    public NavDocument getParticipants() {
        return mParticipants;
    }

    public List<Map<String, Object>> getRecipients() {
        return this.mRecipients;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSearchOnDemand() {
        return mSearchOnDemand;
    }

    public Map<String, Object> getRender() {
        return mRender;
    }

    public String getRenderMapping(String templateName) {
        String value = null;
        try {
            // Any exception is swallowed and null returned: a missing mapping block gives a
            // NullPointerException here, a non-string value a ClassCastException; with mapping
            // {"row": "{{title}}"}, "row" yields "{{title}}".
            value = (String) getRenderMappings().get(templateName);
        } catch(Exception e) { }
        return value;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getRenderMappings() {
        // Unchecked cast; if the mapping value is not a Map this throws ClassCastException, which
        // getRenderMapping catches but other callers do not.
        return mRender != null ? (Map<String, Object>) mRender.get(RENDER_MAPPING_KEY) : null;
    }

    public JsonNode getRowThemeOverride() {
        return getRowThemeOverride(this.mRender);
    }

    /**
     * Load up theme overrides for the row from provided Map.
     *
     * @param renderMap a render block with theme values.
     * @return JsonNode representing the theme, or a missing node if none could be found.
     */
    public JsonNode getRowThemeOverride(Map<String, Object> renderMap) {
        if (renderMap == null) {
            return MissingNode.getInstance();
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> themeOverrideMap = (Map<String, Object>) renderMap.get(RENDER_THEME_KEY);
        if (themeOverrideMap == null) {
            return MissingNode.getInstance();
        }

        // Converts the nested theme map into a JsonNode tree with the shared mapper; the
        // MissingNode returned above answers path lookups with further missing nodes instead of
        // null.
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        return mapper.valueToTree(themeOverrideMap);
    }

    public JsonNode getSessionRowThemeOverride(final SessionsNavFragment.SessionType type) {
        // Needs a render block, since getRender() is null without one and this line then throws; a
        // sub-block keyed by the session type's type string supplies its own theme, and without
        // one the document-wide theme is used.
        Object sessionTypeSpecificRenderBlock = getRender().get(type.type);
        JsonNode rowThemeOverride;
        if (sessionTypeSpecificRenderBlock != null) {
            // The sub-block is an untyped value, so CouchTyper.toMap converts it before its theme
            // key is read.
            Map<String, Object> sessionsRenderMap = CouchTyper.toMap(sessionTypeSpecificRenderBlock);
            rowThemeOverride = getRowThemeOverride(sessionsRenderMap);
        } else {
            rowThemeOverride =  getRowThemeOverride();
        }
        return rowThemeOverride;
    }

    public String getRowNavRenderType() {
        // Cast to String; a non-string navtype value in the render map throws ClassCastException.
        return mRender != null ? (String) mRender.get(ROW_NAV_RENDER_TYPE_KEY) : null;
    }

    public NavFragment.RowRenderType getRowRenderType() {
        return NavFragment.RowRenderType.fromString(getRowNavRenderType());
    }

    public Map<String, Object> getRequestHeaders() {
        // Empty map rather than null when headers is absent.
        return mRequestHeaders != null ? mRequestHeaders : Collections.<String, Object>emptyMap();
    }

    public int getRowHeight() {
        return mRowHeight;
    }

    public Map<String, Object> getSchedule() {
        return mSchedule;
    }

    public boolean getScrollEnabled() {
        return mScrollEnabled;
    }

    @Deprecated
    protected String getDeprecatedSearchTemplate() {
        // Only the first scope entry counts; any later entries are ignored.
        if (mSearchScope != null && !mSearchScope.isEmpty()) {
            return mSearchScope.get(0).get("template");
        }
        return null;
    }

    protected String getNewSearchTemplate() {
        return mSearchTemplate;
    }

    public String getSearchTemplate() {
        // search_template wins when non-empty: search_template "" with search [{"template": "t"}]
        // gives "t"; with neither, null, which makes isSearchable false.
        return !Strings.isNullOrEmpty(getNewSearchTemplate()) ? getNewSearchTemplate() : getDeprecatedSearchTemplate();
    }

    public boolean shouldCache() {
        return mShouldCache;
    }

    public NavDocument getStartTime() {
        return mStartTime;
    }

    public String getText() {
        return mText;
    }

    public String getTitle() {
        // A null title is replaced by "" and stored, then each call renders the title as a
        // Mustache template against the i18n values, so tags in the title resolve to translated
        // strings.
        if (Strings.isNullOrEmpty(mTitle)) {
            mTitle = "";
        }
        return MustacheHelper.execute(mTitle, new RenderValues(mI18n));
    }

    /**
     * A breadcrumb friendly name, containing both name and id of document.
     */
    public String getBreadcrumbName() {
        // Title "Agenda" with id "doc1" gives "Agenda (doc1)"; with no id, getId supplies "" and
        // the result is "Agenda ()".
        return getTitle() + " (" + getId() + ")";
    }

    public boolean isShowsCancelWarning() {
        return mShowsCancelWarning;
    }

    public String getMediaTitle() {
        return mMediaTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public Map<String, Object> getVoteInfo() {
        return mVoteInfo;
    }

    public boolean getWebviewRedirectAllowed() {
        return mWebviewRedirectAllowed;
    }

    public boolean getWillAppear() {
        return (mWillAppearjs != null);
    }

    public String getWillAppearJs() {
        return mWillAppearjs;
    }

    public boolean getWillDisappear() {
        return (mWillDisappearjs != null);
    }

    public String getWillDisappearJs() {
        return mWillDisappearjs;
    }

    public boolean hasComments() {
        // Needs both a comments block and an enabled value that CouchTyper.toBoolean reads as
        // true, with false as its fallback.
        return (mComments != null && CouchTyper.toBoolean(mComments.get("enabled"), false));
    }

    public boolean hasDocId() {
        return (mDocId != null);
    }

    public boolean isStartDateEnabled() {
        // A missing edit_startdate_enabled key counts as false.
        return mEditStartDateEnabled == null ? false : mEditStartDateEnabled;
    }

    public boolean isAnyAnnotationsAllowed() {
        // Needs a parent doc id and at least one of the text or highlight types; the two
        // single-type checks below do not look at hasParentDoc.
        List<String> annotationTypes = getAllowedAnnotationTypes();
        return hasParentDoc() &&
                (annotationTypes.contains(AnnotationType.TEXT.getStringValue())
                        || annotationTypes.contains(AnnotationType.HIGHLIGHT.getStringValue()));
    }

    public boolean isTextAnnotationsAllowed() {
        List<String> annotationTypes = getAllowedAnnotationTypes();
        return annotationTypes.contains(AnnotationType.TEXT.getStringValue());
    }

    public boolean isHighlightAnnotationsAllowed() {
        List<String> annotationTypes = getAllowedAnnotationTypes();
        return annotationTypes.contains(AnnotationType.HIGHLIGHT.getStringValue());
    }

    @SuppressWarnings("unchecked")
    protected List<String> getAllowedAnnotationTypes() {
        // annotations is untyped in the JSON, so the list comes from CouchTyper.toList and is cast
        // to strings unchecked.
        return CouchTyper.toList(mAnnotations);
    }

    public boolean isFileSharingEnabled() {
        return mFileSharingEnabled;
    }

    public boolean isDocumentLinksEnabled() {
        return mDocumentLinksEnabled;
    }

    public boolean isTextReflowEnabled() {
        return mTextReflowEnabled;
    }

    public boolean isSelectAndCopyEnabled() {
        return mSelectAndCopyEnabled;
    }

    public boolean isTextSearchEnabled() {
        return mTextSearchEnabled;
    }

    public boolean isPageBarEnabled() {
        return mPageBarEnabled;
    }

    public boolean hasParentDoc() {
        return (mParentDocId != null);
    }

    public boolean hasVotes() {
        return mVoteInfo != null && CouchTyper.toBoolean(mVoteInfo.get("enabled"), false);
    }

    public boolean isCouchDataSource() {
        // False when ds is absent; otherwise the data source decides.
        return mDatasource != null && mDatasource.isCouchSource();
    }

    public boolean isFullscreen() {
        return CouchTyper.toBoolean(mFullscreen, false);
    }

    public boolean isList() {
        // Depends on how fromString parses navtype, so an unrecognised value is never a list.
        return getNavType() == NavFragment.NavFragmentType.ListNav;
    }

    public boolean isSearchable() {
        return !Strings.isNullOrEmpty(getSearchTemplate());
    }

    public SourceLoader getSourceLoader() {
        // Passes the id through getId, so the loader receives "" rather than null for a document
        // without one.
        return SourceLoader.forDataSource(getDataSource(), getDsContext(), getId());
    }

    @Override
    public String toString() {
        // omitNullValues leaves absent fields out of the output; the annotations field is printed
        // under the label mTextAnnotations.
        return MoreObjects.toStringHelper(this)
                .add("id", getId())
                .add("mNavtype", mNavtype)
                .add("mTitle", mTitle)
                .add("mDatasource", mDatasource)
                .add("mRender", mRender)
                .add("mNavEventSpecs", mNavEventSpecs)
                .add("mText", mText)
                .add("mMediaTitle", mMediaTitle)
                .add("mDocId", mDocId)
                .add("mUrl", mUrl)
                .add("mMediaUrl", mMediaUrl)
                .add("mMediaUrlAndroid", mMediaUrlAndroid)
                .add("mDocLocation", mDocLocation)
                .add("mShouldCache", mShouldCache)
                .add("mTextAnnotations", mAnnotations)
                .add("mElements", mElements)
                .add("mFpType", mFpType)
                .add("mFullscreen", mFullscreen)
                .add("mLocations", mLocations)
                .add("mParentDocId", mParentDocId)
                .add("mSearchTemplate", mSearchTemplate)
                .omitNullValues()
                .toString();
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares, keeping equal documents at equal
        // hashes; title, url and the other fields do not affect either.
        return Objects.hashCode(mDocId, mDatasource, mRender);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof NavDocument)) {
            // Uses instanceof, so a subclass instance equals a plain NavDocument when the three
            // fields match.
            return false;
        }
        NavDocument that = (NavDocument) obj;
        return Objects.equal(this.mDocId, that.mDocId) &&
                Objects.equal(this.mDatasource, that.mDatasource) &&
                Objects.equal(this.mRender, that.mRender);
    }

    /**
     * Primitive, so a missing topic_enabled reads as false.
     */
    public boolean isMeetingTopicEnabled() {
        return mMeetingTopicEnabled;
    }
}
