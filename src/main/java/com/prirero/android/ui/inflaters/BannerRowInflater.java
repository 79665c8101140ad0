/*
 * Builds a banner row: setupViews asks the nav doc's source loader for data, renders the "images"
 * render mapping through Mustache into a JSON list of URLs, and pairs those URLs with the source's
 * image names and "on_tap" contexts. It then refills the ViewFlipper with one ImageView per
 * banner. Tapping a banner renders every nav event target with that banner's tap context and sends
 * each result as a local broadcast. mViewFlipper and bannerInfo are instance state replaced on
 * each load, and click handlers read bannerInfo at tap time, so they act on the latest data.
 */
package com.prirero.android.ui.inflaters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BannerRowInflater extends BaseRowInflater {

    protected static final String TAG = BannerRowInflater.class.getSimpleName();

    /**
     * One banner: its URL from the rendered list and its tap context from the "on_tap" entry at
     * the same index.
     */
    public class BannerInfo {
        public String url;

        public Map<String, Object> tapContext;
    }

    /**
     * Reassigned on every setupViews; the source callback reads this field rather than the holder.
     */
    ViewFlipper mViewFlipper;

    /**
     * Keyed by image name; LinkedHashMap keeps source order, and a repeated name keeps its first
     * position but takes the later entry.
     */
    Map<String, BannerInfo> bannerInfo = new LinkedHashMap<String, BannerInfo>();

    public BannerRowInflater() {
    }

    @Override
    public void setupViews(final BaseRowViewHolder viewHolder, final BaseRowInfo data, final RenderValues mappings) {
        super.setupViews(viewHolder, data, mappings);

        mViewFlipper = (ViewFlipper) viewHolder.itemView;

        this.mNavDoc.getSourceLoader().loadSource(new SourceConsumer() {

            @Override
            @SuppressWarnings("unchecked")
            public void onSourceLoaded(List<Map<String, Object>> bannerDataContainer) {
                // Only the first source item is read; an empty list shows no banners.
                if (bannerDataContainer == null || bannerDataContainer.isEmpty()) {
                    mViewFlipper.removeAllViews();
                    return;
                }
                Map<String, Object> bannerData = bannerDataContainer.get(0);

                Map<String, Object> renderMapping = mNavDoc.getRenderMappings();

                List<String> srcImageNames = (List<String>) bannerData.get("images");
                // This writes into the caller's mappings so that the "images" template can
                // reference the raw names.
                mappings.put("images", srcImageNames);

                List<String> urls;
                try {
                    // On a render or JSON parse failure the method returns early, leaving the
                    // previous views and bannerInfo in place.
                    String s = MustacheHelper.execute((String) renderMapping.get("images"), mappings);
                    urls = ObjectMapperFactory.getObjectMapper().readValue(s, List.class);
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Failed to parse urls", e);
                    return;
                }

                setupBannerInfo(srcImageNames, urls, bannerData);

                // A height of zero or less after density conversion falls back to FILL_PARENT, so
                // the row fills its parent.
                int rowHeight = (int) DeviceHelper.toDensity(mNavDoc.getRowHeight());
                if (rowHeight <= 0) {
                    rowHeight = FrameLayout.LayoutParams.FILL_PARENT;
                }
                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT, rowHeight);

                // The flipper is cleared before refilling, so rebinding does not stack duplicate
                // banners.
                mViewFlipper.removeAllViews();
                for (String key : bannerInfo.keySet()) {
                    BannerInfo info = bannerInfo.get(key);

                    if (info.url == null) {
                        continue;
                    }

                    ImageView imageView = new ImageView(viewHolder.itemView.getContext());
                    // These params apply while loadAndScaleImage runs; addView below replaces them
                    // with imageLayoutParams.
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));

                    loadAndScaleImage(info.url, imageView, mViewFlipper, data, "");

                    mViewFlipper.addView(imageView, imageLayoutParams);

                    if (info.tapContext != null) {
                        // The key goes in the tag so a tap looks up current bannerInfo; if a later
                        // load drops that key, the tap does nothing.
                        imageView.setTag(key);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String key = (String) v.getTag();
                                BannerInfo info = bannerInfo.get(key);
                                if (info != null && info.tapContext != null) {
                                    Context context = viewHolder.itemView.getContext();

                                    // populate the renderValues with the tap context.
                                    RenderValues renderValues = new RenderValues(info.tapContext);

                                    // use the renderValues to generate each event target from its template.
                                    List<NavEvent> navEvents = getNavDoc().getNavEventSpecs();
                                    // One broadcast is sent per nav event, each carrying its own
                                    // rendered target.
                                    for (NavEvent navEvent : navEvents) {

                                        String target = MustacheHelper.execute(navEvent.getTarget(), renderValues);
                                        Intent intent = new Intent("com.prirero.android.EXECUTE_PRIRERO_FUNCTION");
                                        intent.putExtra("target", target);
                                        LocalBroadcastManager.getInstance(mApp).sendBroadcast(intent);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Pairs entries by index, e.g. tags [a,b,c], urls [u1,u2], on_tap [t1] gives a:{u1,t1} and
     * b:{u2,null}, and c is dropped for lack of a URL; clearing first means null tags or urls
     * leave the map empty.
     */
    @SuppressWarnings("unchecked")
    protected void setupBannerInfo(List<String> tags, List<String> urls, Map<String, Object> dsMapping) {
        bannerInfo.clear();
        if (tags == null || urls == null) {
            return;
        }
        List<Map<String, Object>> tapContexts = (List<Map<String, Object>>) dsMapping.get("on_tap");
        for (int i = 0; i < tags.size(); i++) {
            BannerInfo info = new BannerInfo();
            if (i < urls.size()) {
                info.url = urls.get(i);
            }
            // A banner without a tap context gets no click listener in setupViews.
            if (tapContexts != null && i < tapContexts.size()) {
                info.tapContext = tapContexts.get(i);
            }
            if (info.url != null) {
                bannerInfo.put(tags.get(i), info);
            }
        }
    }

    /**
     * Delegates unchanged to the base inflater.
     */
    @Override
    public BaseRowViewHolder createViewHolder(View v) {
        return super.createViewHolder(v);
    }

}
