/*
 * Base nav screen. createNavFragment picks the fragment class from the document's NavFragmentType,
 * stores the document both in a field and in the arguments, and sets the before-start and toolbar
 * flags. From onCreate to onDestroy, the fragment holds a local-broadcast receiver filtered by its
 * data source's reload triggers, and a fired reload reaches the subclass through
 * onReloadTriggered. The document's events are rendered with mustache values and run as URI
 * functions against this screen. The three enums turn strings from nav documents into fragment
 * classes, row inflaters and list decorations.
 */
package com.prirero.android.fragments;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NavEvent;
import com.prirero.android.reporting.utils.CrittercismUtils;
import com.prirero.android.ui.inflaters.BannerRowInflater;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.inflaters.EmptyRowInflater;
import com.prirero.android.ui.inflaters.HeadingRowInflater;
import com.prirero.android.ui.inflaters.MessageRowInflater;
import com.prirero.android.ui.inflaters.PersonRowInflater;
import com.prirero.android.ui.inflaters.RowInflater;
import com.prirero.android.ui.inflaters.Session2RowInflater;
import com.prirero.android.ui.inflaters.SessionRowInflater;
import com.prirero.android.ui.inflaters.SpotmanItemRowInflater;
import com.prirero.android.ui.inflaters.SpotmanProfileRowInflater;
import com.prirero.android.ui.inflaters.SyncRowInflater;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.ReloadTriggers;
import com.prirero.android.utils.RenderValues;

import java.util.List;

/**
 * Base of every screen described by a nav document. The document travels in the arguments
 * ("nav_doc"), so it survives the fragment being rebuilt. While the fragment lives it listens to
 * the app reloads named by {@link #getReloadTriggers()} and calls {@link #onReloadTriggered()}.
 */
public abstract class NavFragment<V extends NavFragmentView> extends CoreFragment {

    protected static final String TAG = NavFragment.class.getSimpleName();

    /**
     * Argument keys. The arguments survive the fragment being rebuilt, while its fields do not.
     */
    private static final String ARG_NAV_DOC = "nav_doc";
    private static final String ARG_BEFORE_START = "before_start";

    /**
     * Broadcast telling the loading screen that a before-start step ended.
     */
    private static final String BEFORE_START_EXECUTED = "before_start_executed";

    /**
     * Cache of the document kept in the arguments. After a rebuild it is null until getNavDoc
     * reads it back.
     */
    private NavDocument mNavDoc;
    /**
     * Created in onCreate and registered until unregisterFromChanges runs. It is null while no
     * receiver is registered.
     */
    private BaseAppReloadReceiver mAppReloadReceiver;
    /**
     * Set by registerBackStackListener, which adds at most one listener, and removed in onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener;

    /**
     * The kinds of nav screens, by the "navtype" of their documents. The nav string is also the
     * key of the kind's section in the theme's "navs" and in the translations.
     */
    public enum NavFragmentType {
        BlocksNav("blocks_nav", BlocksNavFragment.class),
        ListNav("list_nav", ListNavFragment.class),
        EnumNav("enum_nav", EnumNavFragment.class),
        CarouselNav("carousel_nav", CarouselNavFragment.class),
        SearchNav("search_nav", SearchNavFragment.class),
        SessionsNav("sessions_nav", SessionsNavFragment.class),
        SpotManNav("spotman_nav", SpotManNavFragment.class),
        WebViewNav("webview_nav", WebViewNavFragment.class),
        MailNav("mail_nav", MailNavFragment.class),
        MediaNav("media_nav", MediaNavFragment.class),
        DocumentNav("document_nav", DocumentNavFragment.class),
        NoteNav("note_nav", NoteNavFragment.class),
        /**
         * ScanNav's nav string "camera_nav" differs from its constant name. Both forms match in
         * fromString.
         */
        ScanNav("camera_nav", ScanNavFragment.class),
        ConversationNav("conversation_nav", ConversationNavFragment.class),
        /**
         * CommentNav and VoteNav map to CommentFragment and VoteFragment, which createNavFragment
         * gives the document as their own parent.
         */
        CommentNav("comment_nav", CommentFragment.class),
        VoteNav("vote_nav", VoteFragment.class),
        VoteCommentNav("votecomment_nav", VoteCommentNavFragment.class),
        TweetNav("tweet_nav", TweetNavFragment.class),
        NewMeetingNav("newmeeting_nav", NewMeetingNavFragment.class),
        LoadingNav("downloading_nav", LoadingFragment.class);

        private final String mNavString;
        private final Class<? extends NavFragment> mFragmentClass;

        NavFragmentType(String navString, Class<? extends NavFragment> fragmentClass) {
            mNavString = navString;
            mFragmentClass = fragmentClass;
        }

        public String getNavString() {
            return mNavString;
        }

        /**
         * Matches the nav string or the constant's name, ignoring case; null when none matches.
         */
        public static NavFragmentType fromString(String navType) {
            if (navType != null) {
                for (NavFragmentType type : values()) {
                    // For example, both "list_nav" and "LISTNAV" give ListNav. The first match in
                    // declaration order wins.
                    if (type.mNavString.equalsIgnoreCase(navType) || type.name().equalsIgnoreCase(navType)) {
                        return type;
                    }
                }
            }
            return null;
        }

        NavFragment newFragment() {
            try {
                // Every listed class needs a public no-argument constructor. Reflection failures
                // are rethrown as IllegalStateException with the class name.
                return mFragmentClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to create a " + mFragmentClass.getSimpleName(), e);
            }
        }
    }

    /**
     * The kinds of list rows, by the "navtype" of a nav's "render" section: each has its row
     * inflater and layout. The row type is also the key of its section in the nav's theme.
     */
    public enum RowRenderType {
        /**
         * DefaultRow, SubtitleRow, ImageRow and FullImageRow share RowInflater and differ only in
         * their layout.
         */
        DefaultRow("default_row", R.layout.row_default) {
            @Override
            protected BaseRowInflater newInflater() {
                return new RowInflater();
            }
        },
        SubtitleRow("subtitle_row", R.layout.row_subtitle) {
            @Override
            protected BaseRowInflater newInflater() {
                return new RowInflater();
            }
        },
        ImageRow("image_row", R.layout.row_image) {
            @Override
            protected BaseRowInflater newInflater() {
                return new RowInflater();
            }
        },
        FullImageRow("full_image_row", R.layout.row_full_image) {
            @Override
            protected BaseRowInflater newInflater() {
                return new RowInflater();
            }
        },
        PersonRow("person_row", R.layout.row_person) {
            @Override
            protected BaseRowInflater newInflater() {
                return new PersonRowInflater();
            }
        },
        HeadingRow("heading_row", R.layout.row_heading) {
            @Override
            protected BaseRowInflater newInflater() {
                return new HeadingRowInflater();
            }
        },
        MessageRow("message_row", R.layout.row_message) {
            @Override
            protected BaseRowInflater newInflater() {
                return new MessageRowInflater();
            }
        },
        EmptyRow("empty_row", R.layout.row_empty) {
            @Override
            protected BaseRowInflater newInflater() {
                return new EmptyRowInflater();
            }
        },
        BannerRow("banner_row", R.layout.row_banner) {
            @Override
            protected BaseRowInflater newInflater() {
                return new BannerRowInflater();
            }
        },
        SessionRow("session_row", R.layout.row_session) {
            @Override
            protected BaseRowInflater newInflater() {
                return new SessionRowInflater();
            }
        },
        Session2Row("session2_row", R.layout.row_session2) {
            @Override
            protected BaseRowInflater newInflater() {
                return new Session2RowInflater();
            }
        },
        /**
         * Shares Session2RowInflater with Session2Row but uses a layout of its own.
         */
        SessionMasterRow("session_master_row", R.layout.row_session_master) {
            @Override
            protected BaseRowInflater newInflater() {
                return new Session2RowInflater();
            }
        },
        SpotmanItemRow("spotman_item_row", R.layout.row_spotman_item) {
            @Override
            protected BaseRowInflater newInflater() {
                return new SpotmanItemRowInflater();
            }
        },
        SpotmanProfileRow("spotman_profile_row", R.layout.row_spotman_profile) {
            @Override
            protected BaseRowInflater newInflater() {
                return new SpotmanProfileRowInflater();
            }
        },
        SyncRow("sync_row", R.layout.row_sync) {
            @Override
            protected BaseRowInflater newInflater() {
                return new SyncRowInflater();
            }
        };

        private final String mRowType;
        private final int mResourceId;

        RowRenderType(String rowType, int resourceId) {
            mRowType = rowType;
            mResourceId = resourceId;
        }

        protected abstract BaseRowInflater newInflater();

        /**
         * A new inflater of this kind, bound to the nav document whose rows it draws.
         */
        public BaseRowInflater getInflater(NavDocument navDoc) {
            // A fresh inflater on every call, bound to the document before it is returned, so
            // inflaters never share a document.
            BaseRowInflater inflater = newInflater();
            inflater.setNavDoc(navDoc);
            return inflater;
        }

        public int getResourceId() {
            return mResourceId;
        }

        public String getRowType() {
            return mRowType;
        }

        /**
         * Matches the row type or the constant's name, ignoring case; null when none matches.
         */
        public static RowRenderType fromString(String rowType) {
            if (rowType != null) {
                for (RowRenderType type : values()) {
                    // Unlike DecorationType, an unknown row type gives null here, not a default.
                    if (type.mRowType.equalsIgnoreCase(rowType) || type.name().equalsIgnoreCase(rowType)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    /**
     * How list rows are grouped, by the nav document's "decoration": plain, with an alphabetical
     * index, or in groups with headers.
     */
    public enum DecorationType {
        PlainDecoration("plain"),
        IndexedDecoration("indexed"),
        GroupedDecoration("grouped");

        private final String mDecoration;

        DecorationType(String decoration) {
            mDecoration = decoration;
        }

        /**
         * Unknown or absent decorations are plain.
         */
        public static DecorationType fromString(String decoration) {
            if (decoration != null) {
                for (DecorationType type : values()) {
                    if (type.mDecoration.equalsIgnoreCase(decoration) || type.name().equalsIgnoreCase(decoration)) {
                        return type;
                    }
                }
            }
            // For example, "Grouped" or "GROUPEDDECORATION" give GroupedDecoration, while null, ""
            // or "tiles" give PlainDecoration.
            return PlainDecoration;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Factory
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public static NavFragment createNavFragment(NavDocument navDoc) {
        // By default the screen is not a before-start step and gets an own toolbar, except for
        // DocumentNav.
        return createNavFragment(navDoc, false, true);
    }

    /**
     * Builds the screen for the nav document's type.
     *
     * @param beforeStart the screen is a before-start step: closing it tells the loading screen
     * @param ownToolbar  the screen gets a toolbar of its own
     * @throws IllegalStateException for a document of unknown type
     */
    public static NavFragment createNavFragment(NavDocument navDoc, boolean beforeStart, boolean ownToolbar) {
        NavFragmentType type = navDoc.getNavType();
        // A document whose navtype matched no NavFragmentType is rejected before any fragment is
        // created.
        if (type == null) {
            throw new IllegalStateException("Unknown nav type for nav document " + navDoc.getId());
        }
        NavFragment fragment = type.newFragment();
        // The field gives immediate access to the document. The copy in the arguments is what
        // survives when the framework recreates the fragment.
        fragment.setNavDoc(navDoc);
        fragment.setArgumentsNavDoc(navDoc);
        // getArguments is not null here, because setArgumentsNavDoc has just created the bundle if
        // there was none.
        fragment.getArguments().putBoolean(ARG_BEFORE_START, beforeStart);
        // A document puts its buttons in the activity's action bar, so it keeps that bar.
        fragment.setOwnToolbar(ownToolbar && type != NavFragmentType.DocumentNav);
        // A comment or vote screen of its own reads its texts and theme from itself as its parent.
        if (fragment instanceof CommentFragment) {
            ((CommentFragment) fragment).setParentNavDoc(navDoc);
        } else if (fragment instanceof VoteFragment) {
            ((VoteFragment) fragment).setParentNavDoc(navDoc);
        }
        return fragment;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Life cycle
    // ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onStart, so reloads still reach this screen while it
        // is stopped under another one, up to onDestroy.
        registerForChanges();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the own toolbar, if requested, already exists and can take
        // the theme's colours.
        themeOwnToolbar();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Breadcrumbs pair onStart with onStop, so each showing of the screen leaves one open
        // entry and one close entry.
        CrittercismUtils.leaveOpenScreenBreadcrumb(getUserFlowFragmentName());
    }

    @Override
    public void onStop() {
        CrittercismUtils.leaveCloseScreenBreadcrumb(getUserFlowFragmentName());
        // The close breadcrumb is left before super.onStop, mirroring the open breadcrumb left
        // after super.onStart.
        super.onStop();
    }

    @Override
    public void onDestroy() {
        unregisterFromChanges();
        // The listener was added to this fragment manager, so it is removed from the same manager
        // before the fragment goes away.
        if (mBackStackListener != null && getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
            mBackStackListener = null;
        }
        // Skipped while the activity is only being recreated, for example on rotation, because the
        // screen is then rebuilt rather than closed.
        if (isBeforeStart() && getActivity() != null && !getActivity().isChangingConfigurations()) {
            // A before-start screen is done once it is closed; the loading screen runs the next step.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BEFORE_START_EXECUTED));
        }
        super.onDestroy();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Hooks
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Called when one of the reload triggers fired.
     */
    protected abstract void onReloadTriggered();

    /**
     * Called when this screen is on top again after the screens above it were popped; needs
     * {@link #registerBackStackListener()}.
     */
    protected void onPoppedFromBackStack() {
    }

    /**
     * Name of the screen in breadcrumbs.
     */
    protected String getUserFlowFragmentName() {
        // A document's breadcrumb name is used when there is a document. Without one, the class
        // name, such as "ListNavFragment", is used.
        return getNavDoc() != null ? getNavDoc().getBreadcrumbName() : getClass().getSimpleName();
    }

    /**
     * The app reloads this screen listens to: those of its data source.
     */
    protected ReloadTriggers getReloadTriggers() {
        DataSource dataSource = getNavDoc() != null ? getNavDoc().getDataSource() : null;
        // Without a document or a data source, ReloadTriggers(null) is passed instead of null.
        return dataSource != null ? dataSource.getReloadTriggers() : new ReloadTriggers(null);
    }

    /**
     * The receiver of this screen's app reloads; by default it calls {@link #onReloadTriggered()}
     * once the reloads of a short delay window are in.
     */
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // Called once per onCreate through registerForChanges. Overriding it replaces the default
        // delayed receiver.
        return new SimpleDelayedAppReloadReceiver() {
            @Override
            protected void onReloadTriggered() {
                NavFragment.this.onReloadTriggered();
            }
        };
    }

    /**
     * The nav document's title; without one, the title the screen set itself stays.
     */
    @Override
    public void setTitle() {
        String title = getNavDoc() != null ? getNavDoc().getTitle() : null;
        if (!Strings.isNullOrEmpty(title)) {
            setTitle(title);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Nav document
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public NavDocument getNavDoc() {
        // The arguments are read only while the field is empty. After a rebuild the field is null,
        // but the serialized document is still in the arguments.
        if (mNavDoc == null && getArguments() != null) {
            mNavDoc = (NavDocument) getArguments().getSerializable(ARG_NAV_DOC);
        }
        return mNavDoc;
    }

    public void setNavDoc(NavDocument navDoc) {
        mNavDoc = navDoc;
    }

    /**
     * Keeps the document in the arguments, so a rebuilt fragment finds it again.
     */
    public void setArgumentsNavDoc(NavDocument navDoc) {
        Bundle arguments = getArguments();
        // Arguments may not exist yet when the fragment has just been created, so a new bundle is
        // made and attached.
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putSerializable(ARG_NAV_DOC, navDoc);
    }

    protected boolean isBeforeStart() {
        // False when there are no arguments or the flag was never set, as for fragments not made
        // by createNavFragment.
        return getArguments() != null && getArguments().getBoolean(ARG_BEFORE_START, false);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Events
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Runs the nav document's tap events with the given values (e.g. those of the tapped row).
     */
    public void executeEvents(RenderValues rv) {
        executeEvents(NavEvent.NavEventType.Tap, rv);
    }

    public void executeEvents(NavEvent.NavEventType type, RenderValues rv) {
        // Requires a nav document, because the result of getNavDoc() is used without a null check.
        executeEvents(getNavDoc().getNavEventSpecs(), type, rv);
    }

    /**
     * Runs the events of the given type: each target is rendered with the values and its function
     * runs against this screen. A failing event is logged and the next one still runs.
     */
    public void executeEvents(List<NavEvent> events, NavEvent.NavEventType type, RenderValues rv) {
        // When the document has no events, the list is null and nothing runs.
        if (events == null) {
            return;
        }
        for (NavEvent event : events) {
            // Events of other types are skipped, so one list can hold tap, last-page-tap and other
            // events side by side.
            if (event.getType() != type) {
                continue;
            }
            try {
                // The target is a mustache template. For example, a target containing {{id}},
                // rendered with a row whose id is 42, gets 42 in that place.
                String target = MustacheHelper.execute(event.getTarget(), rv);
                // The rendered URI is parsed into a function, which runs with this fragment and
                // its activity.
                PrireRoUri.parse(target).getFunction().execute(this, getActivity());
            } catch (Exception e) {
                // Catching each event separately keeps one bad target, such as an unparsable URI
                // or a failing function, from stopping the events after it.
                PrireRoLog.e(TAG, "Unable to execute nav event: " + event.getTarget(), e);
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Reloads and back stack
    // ///////////////////////////////////////////////////////////////////////////////////////////

    private void registerForChanges() {
        mAppReloadReceiver = getAppReloadReceiver();
        // The filter only lets through the reloads named by this screen's triggers. The
        // registration is on the app-wide local broadcast manager and is undone in onDestroy
        // through unregisterFromChanges.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mAppReloadReceiver, new AppReloadFilter(getReloadTriggers()));
    }

    /**
     * Stops listening to app reloads.
     */
    protected void unregisterFromChanges() {
        if (mAppReloadReceiver != null) {
            // Setting the field to null makes a second call do nothing.
            LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mAppReloadReceiver);
            mAppReloadReceiver = null;
        }
    }

    /**
     * Calls {@link #onPoppedFromBackStack()} whenever the back stack shrinks back to this screen.
     */
    protected void registerBackStackListener() {
        final FragmentManager fragmentManager = getFragmentManager();
        // Does nothing without a fragment manager or when a listener is already in place, so
        // calling it again never adds a second listener.
        if (fragmentManager == null || mBackStackListener != null) {
            return;
        }
        mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
            // Starts from the count at the time of registration, so the first change is compared
            // with the stack as it was then.
            private int mLastCount = fragmentManager.getBackStackEntryCount();

            @Override
            public void onBackStackChanged() {
                int count = fragmentManager.getBackStackEntryCount();
                // Only a shrinking count counts as a pop. Pushes just update the stored count.
                boolean popped = count < mLastCount;
                mLastCount = count;
                // The screen is on top again when the name of the new top entry equals this
                // fragment's tag. For example, with entries A, B and C and this tag set to B,
                // popping C leaves a count of 2, and entry 1 is named B, so the hook runs.
                if (popped && count > 0 && getTag() != null
                        && getTag().equals(fragmentManager.getBackStackEntryAt(count - 1).getName())) {
                    onPoppedFromBackStack();
                }
            }
        };
        fragmentManager.addOnBackStackChangedListener(mBackStackListener);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Action bar
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Removes a custom view the screen put in the activity's action bar.
     */
    protected void clearCustomActionBar() {
        if (getActionBar() != null) {
            getActionBar().setCustomView(null);
            getActionBar().setDisplayShowCustomEnabled(false);
        }
    }

    /**
     * The own toolbar takes the "navigation_bar" colours of the nav's theme.
     */
    private void themeOwnToolbar() {
        Toolbar toolbar = getOwnToolbar();
        // Nothing to do when the screen uses the activity's bar or has no document.
        if (toolbar == null || getNavDoc() == null) {
            return;
        }
        // Jackson's path() never returns null. A missing key gives a missing node whose text is
        // empty, and the isNullOrEmpty checks below skip it.
        JsonNode bar = mThemeHelper.getEventTheme().getNav(getNavDoc()).path("navigation_bar");
        String background = bar.path("background_color").asText();
        String fontColor = bar.path("font_color").asText();
        try {
            if (!Strings.isNullOrEmpty(background)) {
                // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". For example,
                // "#FF0000" gives opaque red.
                toolbar.setBackgroundColor(Color.parseColor(background));
            }
            if (!Strings.isNullOrEmpty(fontColor)) {
                toolbar.setTitleTextColor(Color.parseColor(fontColor));
            }
        } catch (IllegalArgumentException e) {
            // A bad colour string throws IllegalArgumentException. A background colour that was
            // already applied stays, and only the warning is logged.
            PrireRoLog.w(TAG, "Invalid navigation bar colour in theme of " + getNavDoc().getId());
        }
    }
}
