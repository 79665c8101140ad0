package com.prirero.android.ui.inflaters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.couchbase.lite.replicator.Replication;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.listeners.ReplicationServicesCallBack;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.services.ReplicationService;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.RenderValues;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Inflates a Sync row
 */
public class SyncRowInflater extends BaseRowInflater<BaseRowInflater.BaseRowViewHolder, BaseRowInflater.BaseRowInfo> {

    /**
     * One fixed id for every sync row, so adding a listener for a new row goes under the same key
     * as earlier rows, and removing it stops updates for all of them.
     */
    public static final String REPLICATORS_LISTENER_ID = "syncrow_nav";
    protected final ServiceManager mSmgr = ServiceManager.getInstance();

    /**
     * Will set data views
     *
     * @param viewHolder         viewHolder of the sync row
     * @param data                the information to be set on views
     * @param mappingValues the values to replace on mustache
     */
    @Override
    public void setupViews(final BaseRowViewHolder viewHolder, BaseRowInfo data, final RenderValues mappingValues) {
        super.setupViews(viewHolder, data, mappingValues);
        // Work is deferred until the replication service is connected, because replicator status
        // is read from it.
        mSmgr.addServiceConnectedCallBack(new ReplicationServicesCallBack() {
            @Override
            public void onServiceConnected() {
                ReplicationService.ReplicatorsStatus replStatus = mSmgr.getReplicatorsStatus();
                // Held weakly so the listener, which outlives the row, does not keep a recycled or
                // removed view alive; a cleared reference is the signal to unregister.
                final WeakReference<View> weakView = new WeakReference<>(viewHolder.itemView);
                // Create listener with context in order to be able to request re-render
                final ReplicatorsStatusListener listener = new ReplicatorsStatusListener() {
                    @Override
                    public void onGlobalStatusChanged(final Replication.ReplicationStatus status) {
                        // Status changes may arrive off the main thread, and views must only be
                        // touched on the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                updateSyncStatus(status, weakView, mappingValues);
                            }
                        });
                    }
                };
                replStatus.addListener(REPLICATORS_LISTENER_ID, listener);
                // Render immediately as callback won't trigger if status doesn't change
                updateSyncStatus(replStatus.getCurrentReplicationStatus(), weakView, mappingValues);
            }
        });
    }

    /**
     * Displays the title and image matching the server replication status
     * on the sync row
     *
     * @param status      status of the replication
     * @param weakView   view to be updated displaying sync status and sync animation
     * @param mappingValues values to replace on mustache
     */
    protected void updateSyncStatus(final Replication.ReplicationStatus status, final WeakReference<View> weakView, RenderValues mappingValues) {

        // Listener cleanup happens lazily on the next status change after the view is gone, not
        // when the row is destroyed.
        if (weakView.get() == null) {
            // View has been removed, so stop listening to the changes
            mSmgr.getReplicatorsStatus().removeListener(REPLICATORS_LISTENER_ID);
            return;
        }

        String title;
        String imgUrl;
        final String rotate;
        final View view = weakView.get();
        // Each status reads three render mappings (title, image, rotating flag), resolved through
        // mustache with the row's values.
        Map<String, Object> render = getNavDoc().getRenderMappings();

        // TODO: Once we have different status icons for different errors
        // TODO: There will be several 'else if` to handle different icons
        if (status == Replication.ReplicationStatus.REPLICATION_ACTIVE) {
            title = MustacheHelper.execute((String) render.get("syncing_title"), mappingValues);
            imgUrl = MustacheHelper.execute((String) render.get("syncing_img"), mappingValues);
            rotate = MustacheHelper.execute((String) render.get("syncing_img_rotating"), mappingValues);
        } else if (status == Replication.ReplicationStatus.REPLICATION_IDLE ||
                status == Replication.ReplicationStatus.REPLICATION_STOPPED) {
            // we may want to display title only on press action
            title = MustacheHelper.execute((String) render.get("synced_title"), mappingValues);
            imgUrl = MustacheHelper.execute((String) render.get("synced_img"), mappingValues);
            rotate = MustacheHelper.execute((String) render.get("synced_img_rotating"), mappingValues);
        } else if (status == Replication.ReplicationStatus.REPLICATION_OFFLINE) {
            // TODO: There should be a tooltip when pressing the icon saying that we cannot reach internet
            title = MustacheHelper.execute((String) render.get("error_title"), mappingValues);
            imgUrl = MustacheHelper.execute((String) render.get("error_img"), mappingValues);
            rotate = MustacheHelper.execute((String) render.get("error_img_rotating"), mappingValues);
        } else {
            // Any other status leaves the row as it is, keeping whatever was shown last.
            return;
        }

        TextView titleView = (TextView) view.findViewById(R.id.title);
        if (titleView != null) {
            if (!Strings.isNullOrEmpty(title)) {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the title's space so the layout does not shift
                // between states.
                titleView.setVisibility(View.INVISIBLE);
            }
        }

        final ImageView imageView = (ImageView) view.findViewById(R.id.image);
        if (imageView != null) {
            // The image is shown and the animation chosen only once loading completes; on failure
            // or cancel the view keeps its previous state.
            ImageLoader.getInstance().displayImage(imgUrl, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) { }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
                @Override
                public void onLoadingCancelled(String imageUri, View view) { }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    // Only the exact text "true", case ignored, starts spinning; rotate is
                    // dereferenced here, so the mapping must resolve to a non-null string.
                    if (rotate.equalsIgnoreCase("true")) {
                        // Spins about the image's centre from 0 to 359 degrees, one turn per
                        // second, forever; 359 avoids a repeated frame where 360 and 0 meet.
                        RotateAnimation rotation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotation.setDuration(1000);
                        rotation.setInterpolator(new LinearInterpolator());
                        rotation.setRepeatCount(Animation.INFINITE);
                        imageView.startAnimation(rotation);
                    } else {
                        // Clears the spinning animation left from an earlier active state.
                        imageView.setAnimation(null);
                    }
                    imageView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
