package com.prirero.android.adapters.recyclerviews;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;
import com.prirero.android.utils.RenderValues;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Conversation Adapter
 */

public class ConversationAdapter extends RecyclerModelAdapter<ConversationAdapter.ConversationViewHolder, ConversationAdapter.ConversationRowInfo> {

    protected static final String TAG = ConversationAdapter.class.getSimpleName();

    public static String UNREAD = "unread";
    public static String IN_PROGRESS = "in_progress";
    public static String STATUS = "status";
    public static final String DISPLAY_PHOTO = "display_photo";

    private static final int LEFT_BACKGROUND_COLOR = Color.parseColor("#F1F1F1");
    private static final int RIGHT_BACKGROUND_COLOR = Color.parseColor("#FFFFFF");

    public ConversationAdapter(NavDocument navDocument) {
        super(navDocument);

    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation, null);
        return new ConversationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        Pair<ConversationRowInfo, RenderValues> data = list.get(position);
        setupViews(holder, data.first);
        themeView(holder, data.first, data.second);
    }

    @Override
    public void setupViews(final ConversationViewHolder holder, final ConversationRowInfo data) {
        super.setupViews(holder, data);

        // Mark an unread message as read in the background
        if (UNREAD.equals(data.status)) {
            // Setting IN_PROGRESS before the task starts means a rebind of the same row info won't
            // queue a second status write; the row info keeps this value even if the write later
            // fails.
            data.status = IN_PROGRESS;
            new SimpleTask() {
                @Override
                protected void doInBackground() throws Exception {
                    // Runs off the main thread; an IOException from the database create ends the
                    // task and the row stays IN_PROGRESS.
                    writeStatusDocument(data.id, data.conversationId);
                }
            }.execute();

        }

        // The title view is hidden with GONE here, but the base setupViews has already set it
        // VISIBLE or INVISIBLE, so on a recycled holder it stays GONE until a later bind changes
        // it.
        if (!data.showPhoto) {
            holder.titleView.setVisibility(View.GONE);
            holder.imageOthers.setVisibility(View.INVISIBLE);
            holder.imageMe.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setBackgroundColor(data.rightAlign ? RIGHT_BACKGROUND_COLOR : LEFT_BACKGROUND_COLOR);
        holder.titleView.setGravity(data.rightAlign ? Gravity.RIGHT : Gravity.LEFT);
        holder.body.setGravity(data.rightAlign ? Gravity.RIGHT : Gravity.LEFT);

        if (!Strings.isNullOrEmpty(data.body)) {
            holder.body.setText(data.body);
            holder.body.setVisibility(View.VISIBLE);
        } else {
            holder.body.setVisibility(View.INVISIBLE);
        }

        holder.time.setGravity(data.rightAlign ? Gravity.RIGHT : Gravity.LEFT);
        // Visibility of the time view depends on the title, not on the time itself, so a row with
        // a title but a null time shows an empty time view.
        if (!Strings.isNullOrEmpty(data.title)) {
            holder.time.setText(data.time);
            holder.time.setVisibility(View.VISIBLE);
        } else {
            holder.time.setVisibility(View.INVISIBLE);
        }

        // Both avatars are reset first because holders are recycled; only the one on the row's
        // side is then shown, and only when showPhoto is true.
        holder.imageOthers.setVisibility(View.INVISIBLE);
        holder.imageMe.setVisibility(View.INVISIBLE);

        // Right-aligned rows put the image in imageMe, all other rows in imageOthers.
        final RoundedImageView viewToSetImage = data.rightAlign ? holder.imageMe : holder.imageOthers;

        viewToSetImage.setVisibility(data.showPhoto ? View.VISIBLE : View.INVISIBLE);
        viewToSetImage.setCornerRadius(DeviceHelper.fromDensity(10));

        holder.layoutText.setGravity(!data.rightAlign ? Gravity.LEFT : Gravity.RIGHT);

        // Load the placeholder first, then the actual image
        loadPlaceHolder(viewToSetImage, data);
    }

    /**
     * Shows the placeholder and then chains into loadImage from the listener, so the real image
     * always replaces the placeholder whether it loaded or failed.
     */
    private void loadPlaceHolder(final RoundedImageView viewToSetImage, final ConversationRowInfo data) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        String oldUrl = imageLoader.getLoadingUriForView(viewToSetImage);
        // Skips reloading when the view is already loading the same URL (case-insensitive), which
        // keeps rebinds from restarting the same request.
        if (data.placeHolder != null && (oldUrl == null || !oldUrl.equalsIgnoreCase(data.placeHolder))) {
            imageLoader.cancelDisplayTask(viewToSetImage);
            imageLoader.displayImage(data.placeHolder, viewToSetImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    loadImage(viewToSetImage, data);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    viewToSetImage.setImageBitmap(loadedImage);
                    loadImage(viewToSetImage, data);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            // With no placeholder, or the placeholder already loading, this goes straight to the
            // real image.
            loadImage(viewToSetImage, data);
        }
    }

    private void loadImage(final RoundedImageView viewToSetImage, final ConversationRowInfo data) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        String oldUrl = imageLoader.getLoadingUriForView(viewToSetImage);
        // A null img leaves whatever the view last showed, which can be the placeholder or a
        // recycled row's image.
        if (data.img != null && (oldUrl == null || !oldUrl.equalsIgnoreCase(data.img))) {
            imageLoader.cancelDisplayTask(viewToSetImage);
            imageLoader.displayImage(data.img, viewToSetImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    viewToSetImage.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    @Override
    public void themeView(ConversationViewHolder holder, ConversationRowInfo data, RenderValues rv) {
        super.themeView(holder, data, rv);

        // Row directives are fetched from the theme on every bind rather than cached.
        final JsonNode listRowDirectives = getRowDirectives();
        if (holder.body != null) {
            Themer.themeTextView("body", holder.body, listRowDirectives, rv);
        }
        if (holder.time != null) {
            Themer.themeTextView("datetime", holder.time, listRowDirectives, rv);
        }

        Themer.themeImageView("image_view", holder.imageMe, listRowDirectives, rv);
        Themer.themeImageView("image_view", holder.imageOthers, listRowDirectives, rv);

        // Left-aligned rows use the secondary "view" background colour; right-aligned rows use the
        // row's background_color directive. This overrides the fixed colours set in setupViews.
        String viewSecondaryBackgroundColor = Themer.getSecondaryValue("view", "background_color", listRowDirectives);

        if (data.rightAlign) {
            Themer.themeBackgroundView("background_color", holder.itemView, listRowDirectives);
        } else {
            ThemeHelper.getInstance().setBackgroundColor(viewSecondaryBackgroundColor, holder.itemView);
        }

    }

    /**
     * Writes a new mail_status document marking messageId as read; it is created in the device
     * database with a timestamp in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
     */
    protected void writeStatusDocument(String messageId, String conversationId) throws IOException {
        PrireRoApplication app = PrireRoApplication.getInstance();

        Map<String, Object> message = new HashMap<String, Object>();
        message.put("fp_type", "mail_status");
        // Requires an active event with an activated person; otherwise this throws inside the
        // background task.
        message.put("fp_owner", app.getActiveEvent().getActivatedPerson().get("_id"));
        message.put("parent_mail", messageId);
        message.put("timestamp", System.currentTimeMillis() / 1000);
        message.put("status", "read");
        message.put("conversation_id", conversationId);
        message.put("fp_repl", "safe");

        PrireRoDatabase db = app.getActiveEvent().getDeviceDatabase();
        db.create(message);
    }

    @Override
    public ConversationRowInfo preCalculateRow(RenderValues rv) {
        ConversationRowInfo ci = super.preCalculateRow(rv);
        ci.id = CouchTyper.toString(rv.get("_id"));
        ci.conversationId = CouchTyper.toString(rv.get("conversation_id"));
        ci.status = CouchTyper.toString(rv.get("status"));
        // Alignment and time are rendered through mappings, while body, status and ids are read
        // straight from the raw values.
        ci.rightAlign = CouchTyper.toBoolean(renderString(rv, "right_aligned"));
        ci.body = CouchTyper.toString(rv.get("body"));
        ci.time = CouchTyper.toString(renderString(rv, "time"));
        ci.fpOwner = CouchTyper.toString(rv.get("fp_owner"));
        ci.showPhoto = CouchTyper.toBoolean(rv.get(DISPLAY_PHOTO));

        // img takes precedence; placeHolder is only reset here when no img mapping produces text.
        // If img is set, placeHolder keeps the value from the base preCalculateRow.
        if(mNavDoc.getRenderMapping(IMG) != null && !"".equals(MustacheHelper.execute(mNavDoc.getRenderMapping(IMG), rv))) {
            ci.img = MustacheHelper.execute(mNavDoc.getRenderMapping(IMG), rv);
        } else if(mNavDoc.getRenderMapping(PLACEHOLDER) != null && !"".equals(MustacheHelper.execute(mNavDoc.getRenderMapping(PLACEHOLDER), rv))) {
            ci.placeHolder = MustacheHelper.execute(mNavDoc.getRenderMapping(PLACEHOLDER), rv);
        }

        return ci;
    }

    @Override
    protected ConversationRowInfo createInfoObject() {
        return new ConversationRowInfo();
    }

    /**
     * Row data computed once per item in preCalculateRow and mutated in setupViews, where status
     * and title can change.
     */
    public static class ConversationRowInfo extends BaseRowInfo {
        public String id;
        public String time;
        public String conversationId;
        public String status;
        public String body;
        public boolean rightAlign;
        public String fpOwner;
        public boolean showPhoto;
    }

    /**
     * image_others and image_me are the left and right avatar slots; body, time and layout_text
     * must exist in row_conversation or setupViews fails with a null pointer.
     */
    public static class ConversationViewHolder extends ViewHolder {

        public TextView body;
        public TextView time;
        public RoundedImageView imageOthers;
        public RoundedImageView imageMe;
        public LinearLayout layoutText;

        public ConversationViewHolder(View v) {
            super(v);
            body = (TextView) v.findViewById(R.id.body);
            time = (TextView) v.findViewById(R.id.time);
            imageOthers = (RoundedImageView) v.findViewById(R.id.image_others);
            imageMe = (RoundedImageView) v.findViewById(R.id.image_me);
            layoutText = (LinearLayout) v.findViewById(R.id.layout_text);
        }

    }
}
