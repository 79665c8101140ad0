/*
 * Runs a loading screen: a themed splash background, a loading text, a determinate progress bar
 * and a rotating sponsor image. Theming waits for the splash background. The loading panel is
 * styled, positioned from the screen height and made visible inside the callback given to
 * setBackgroundImage. Callers report progress through showProgressBar, setProgress and
 * setLoadingText. startSponsors reads the theme document and its image attachments from the active
 * event's device database every two seconds, off the main thread, and posts each image change to
 * the main looper; destroyView shuts that scheduler down.
 */
package com.prirero.android.ui.views;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.Themer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyncFragmentView extends CoreFragmentView {
    protected SyncViewHolder mViewHolder;
    /**
     * Single worker thread, so runs of the sponsor task never overlap and its fields need no
     * locking.
     */
    private ScheduledExecutorService sponsorsExecutor= Executors.newSingleThreadScheduledExecutor();

    public SyncFragmentView(CoreFragment frg, View root) {
        // No nav document is passed; theme directives come from the instantiation nav instead, see
        // getNavThemeDirectives.
        super(frg, null, root);
        setupViews();
    }

    @Override
    public SyncViewHolder getViewHolder() {
        return mViewHolder;
    }

    public void showProgressBar() {
        mViewHolder.progressBar.setVisibility(View.VISIBLE);
    }

    public void setProgress(int value) {
        mViewHolder.progressBar.setProgress(value);
    }

    public void setLoadingText(String loadingText) {
        mViewHolder.progressText.setText(loadingText);
    }

    @Override
    public void setupViews() {
        // The holder is created once and reused on later calls.
        if (mViewHolder == null) {
            mViewHolder = new SyncViewHolder(mFragmentView);
        }

        mViewHolder.progressText.setText(getTrHelper().findBundled("general.loading_data"));
        themeViews();
    }

    @Override
    protected void themeViews() {
        final JsonNode navDirectives = getNavThemeDirectives();
        String themeFileName;
        // Tablets and phones use separate background images.
        if (mApp.isTablet()) {
            themeFileName = "background_tablet.png";
        } else {
            themeFileName = "background_phone.png";
        }
        // Everything in this callback runs after the background is applied, so the loading panel
        // stays hidden until it is styled and positioned; it is made visible last.
        getThemeHelper().setBackgroundImage(themeFileName, mViewHolder.splash, new Runnable() {
            @Override
            public void run() {
                mViewHolder.splash.setAlreadyRendered(false);
                Themer.themeTextView("title", mViewHolder.progressText, navDirectives);
                Themer.themeMaterialProgressBar("progress_view", mViewHolder.progressBar, navDirectives);
                Themer.themeBackgroundRoundedCorners("loading_view",mViewHolder.loadingLayout ,navDirectives, 10);
                if (DeviceHelper.isLollipop()){
                    Themer.themeEndlessProgressWheel("activity_indicator", mViewHolder.spinner,navDirectives);
                }
                reOrderViews();
                mViewHolder.loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    @Override
    public JsonNode getNavThemeDirectives() {
        // Always the event theme's instantiation nav, since this view has no nav document of its
        // own.
        return getThemeHelper().getEventTheme().getNav("instantiation_nav");
    }

    public void reOrderViews(){
        final JsonNode directives = getThemeHelper().getEventTheme().getNav("instantiation_nav");
        // Needs the fragment attached to an activity, since getActivity() returns null otherwise.
        final Display display = getFragment().getActivity().getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int screenHeight = size.y;
        // The screen height is passed so the loading panel's top margin can be set relative to it.
        Themer.themeViewTopMargin("loading_view", mViewHolder.loadingLayout, directives, screenHeight);
    }

    public class SyncViewHolder extends FragmentViewHolder {

        public SyncViewHolder(View view) {
            super(view);
            loadingLayout = (LinearLayout) view.findViewById(R.id.loading_view);
            splash = (FullScreenSplashImage) view.findViewById(R.id.splash);
            sponsors=  (ImageView)view.findViewById(R.id.sponsors);
            spinner = (ProgressBar) view.findViewById(R.id.progress_loading);
            progressText = (TextView) view.findViewById(R.id.text_loading);
            progressBar = (MaterialProgressBarDeterminate) view.findViewById(R.id.activation_horizontal_progress);
        }

        protected final LinearLayout loadingLayout;
        protected final MaterialProgressBarDeterminate progressBar;
        public final FullScreenSplashImage splash;
        public final ImageView sponsors;
        protected final ProgressBar spinner;
        protected final TextView progressText;
    }
    public void destroyView(){
        // shutdown prevents later sponsor runs; a run already in progress is not interrupted and
        // may still post one image update.
        if (sponsorsExecutor !=null)
            sponsorsExecutor.shutdown();
    }

    public void startSponsors() {
        // The runnable keeps its own state across runs: the theme document loaded once, decoded
        // images keyed by index, and a run counter.
        final Runnable sponsors = new Runnable() {
            private JsonNode doc;
            private Map<Integer, BitmapDrawable> sponsorImages = new HashMap<Integer, BitmapDrawable>();
            // Starts at -1 so the first increment gives index 0.
            private int runIndex = -1;

            public void run() {
                PrireRoDatabase database = mApp.getActiveEvent().getDeviceDatabase();
                // With no database the tick does nothing and runIndex stays unchanged.
                if (database != null) {

                    // Incremented before the theme load, so a failed load or an empty image list
                    // still advances the counter.
                    runIndex++;
                    final Display display = getFragment().getActivity().getWindowManager().getDefaultDisplay();
                    final Point size = new Point();
                    display.getSize(size);
                    final int screenWidth = size.x;
                    final int screenHeight = size.y;

                    // Loaded once; after an IOException doc stays null and the next tick tries
                    // again.
                    if (doc == null) {
                        try {
                            this.doc = database.get(JsonNode.class, "theme");
                        } catch (IOException e) {
                            return;
                        }
                    }

                    // path never returns null, so a missing key yields empty text and the default
                    // margin of 1.0 is kept.
                    String strMargin = doc.path("sponsors").path("margin_top").asText();
                    Float margin = 1.0f;
                    if (strMargin != null && !strMargin.isEmpty()) {
                        margin = CouchTyper.toFloat(strMargin, 1.0f);
                    }

                    int width = screenWidth;
                    int height = screenHeight;

                    // Orders the sides so width is the shorter and height the longer, which gives
                    // the same size in either orientation.
                    if (width > height) {
                        int tmp = width;
                        width = height;
                        height = tmp;
                    }

                    int sponsorsWidth;
                    if (mApp.isTablet()) {
                        sponsorsWidth = (int) Math.round(width * .6);
                    } else {
                        sponsorsWidth = (int) Math.round(width * .8);
                    }

                    final int sponsorWidth = sponsorsWidth;
                    final int sponsorHeight = Math.round(sponsorWidth * (10.0f / 16));
                    // Margin is a fraction of the space left under the image. Example on a
                    // 1080x1920 phone with margin 1.0: sponsorsWidth = round(1080*0.8) = 864,
                    // sponsorHeight = round(864*10/16) = 540, sponsorMargin =
                    // round((1920-540)*1.0) = 1380; a margin of 0.5 gives 690.
                    final int sponsorMargin = Math.round((height - sponsorHeight) * margin);

                    final JsonNode images = doc.path("sponsors").path("images");
                    // The size check skips the image update when the theme lists no images.
                    if (images != null && images.size() != 0) {

                        // runIndex % size cycles through the images. With 3 images the runs show
                        // 0,1,2,0,1,...
                        final JsonNode tip = images.path(runIndex % images.size());


                        BitmapDrawable bitmap = null;
                        try {
                            // Reuse the already decoded image if it was cached
                            if (sponsorImages.get(runIndex % images.size()) != null) {
                                bitmap = sponsorImages.get(runIndex % images.size());
                            } else {
                                // Each image is decoded once per index and cached, so later cycles
                                // skip the database read.
                                final InputStream bitmapFis = database.getAttachment("theme", tip.path("name").asText());
                                bitmap = new BitmapDrawable(mApp.getResources(), BitmapFactory.decodeStream(bitmapFis));
                                sponsorImages.put(runIndex % images.size(), bitmap);
                                try {
                                    bitmapFis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            // A failed attachment read ends this tick without changing the image
                            // on screen.
                            e.printStackTrace();
                            return;
                        }


                        bitmap.setDither(true);
                        final BitmapDrawable drawable = bitmap;
                        // View changes must happen on the main thread, so sizing and image updates
                        // are posted to the main looper while decoding stays on the scheduler
                        // thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                // Width and height overwrite the WRAP_CONTENT values; the image is
                                // centred horizontally below the computed top margin.
                                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                layoutParam.width = sponsorWidth;
                                layoutParam.height = sponsorHeight;
                                layoutParam.setMargins(0, sponsorMargin, 0, 0);
                                layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

                                mViewHolder.sponsors.setLayoutParams(layoutParam);
                                mViewHolder.sponsors.setImageDrawable(drawable);
                                mViewHolder.sponsors.setVisibility(View.VISIBLE);

                            }
                        });


                    }
                }
            }
        };

        // The first run starts at once, then one every two seconds; an exception escaping run
        // suppresses all later runs, as ScheduledExecutorService specifies.
        sponsorsExecutor.scheduleAtFixedRate(sponsors, 0, 2, TimeUnit.SECONDS);
    }
}
