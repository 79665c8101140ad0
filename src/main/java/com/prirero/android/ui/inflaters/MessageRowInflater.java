/*
 * Shows message rows. On top of the base title, subtitle, badge and image, they have a body, a
 * time, an unread marker and a rounded sender image. preCalculateRow renders the three extra
 * strings into a MessageRowInfo, and createViewHolder finds the extra views. setupViews binds the
 * base fields and then the extras, and themeView styles body and time after the base styling. The
 * sender image is loaded with Universal Image Loader from the document's "img" template unless the
 * "hide_img" mapping is true.
 */
package com.prirero.android.ui.inflaters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.ui.drawable.Circle;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

public class MessageRowInflater extends BaseRowInflater<MessageRowInflater.MessageRowViewHolder, MessageRowInflater.MessageRowInfo> {

    /**
     * Render mapping keys for the message's extra fields, read in preCalculateRow.
     */
    public static String BODY = "body";

    public static String TIME = "time";

    public static String STATUS = "status";

    /**
     * Sets every holder field itself; the image view is looked up under the sender image id and
     * cast to RoundedImageView, because setupViews sets its corner radius.
     */
    @Override
    public MessageRowViewHolder createViewHolder(View view) {
        MessageRowViewHolder viewHolderItem = new MessageRowViewHolder(view);
        viewHolderItem.itemView = view;
        viewHolderItem.titleView = (TextView) view.findViewById(R.id.title);
        viewHolderItem.subtitleView = (TextView) view.findViewById(R.id.subtitle);
        viewHolderItem.imageView = (RoundedImageView) view.findViewById(R.id.image_sender);
        viewHolderItem.badgeView = (TextView) view.findViewById(R.id.badge);
        viewHolderItem.body = (TextView) view.findViewById(R.id.body);
        viewHolderItem.time = (TextView) view.findViewById(R.id.time);
        viewHolderItem.imageSender = (ImageView) view.findViewById(R.id.image_sender);
        viewHolderItem.orbImage = (ImageView) view.findViewById(R.id.image_orb);
        return viewHolderItem;
    }

    @Override
    public void setupViews(MessageRowViewHolder viewHolder, MessageRowInfo data, RenderValues mappingValues) {
        super.setupViews(viewHolder, data, mappingValues);
        String bodyTitle = data.body;
        if (viewHolder.body != null) {
            if (!Strings.isNullOrEmpty(bodyTitle)) {
                viewHolder.body.setText(bodyTitle);
                viewHolder.body.setVisibility(View.VISIBLE);
            } else {
                viewHolder.body.setVisibility(View.INVISIBLE);
            }
        }

        String timeTitle = data.time;
        if (viewHolder.time != null) {
            if (!Strings.isNullOrEmpty(timeTitle)) {
                viewHolder.time.setText(timeTitle);
                viewHolder.time.setVisibility(View.VISIBLE);
            } else {
                viewHolder.time.setVisibility(View.INVISIBLE);
            }
        }

        // path() gives a missing node when "image_view" is absent, and its get() returns null, so
        // the radius falls back to 10; a "corner_radius" of 16 is passed through
        // DeviceHelper.fromDensity before use.
        JsonNode imageViewDirectives = getNavThemeDirectives().path("image_view");
        int cornerRadius;
        if (imageViewDirectives != null && imageViewDirectives.get("corner_radius") != null) {
            cornerRadius = imageViewDirectives.get("corner_radius").asInt();
        } else {
            cornerRadius = 10;
        }
        if (viewHolder.orbImage != null) {
            // Any status other than "read", null included, counts as unread and shows the orb; the
            // Circle drawable is created once and kept when the view is rebound.
            boolean messageRead = "read".equals(data.status);
            if (!messageRead) {
                viewHolder.orbImage.setVisibility(View.VISIBLE);
                if (viewHolder.orbImage.getDrawable() == null) {
                    viewHolder.orbImage.setImageDrawable(new Circle());
                }
            } else {
                viewHolder.orbImage.setVisibility(View.GONE);
            }
        }

        // "hide_img" is read from the render mappings and defaults to false when absent.
        boolean hideImage = CouchTyper.toBoolean(getNavDoc().getRenderMappings().get("hide_img"), false);
        if (viewHolder.imageView != null) {
            if (hideImage) {
                // Hide the image if we don't need it
                viewHolder.imageView.setVisibility(View.GONE);
            } else {
                // Any failure here, such as a template error or a view that is not a
                // RoundedImageView, is logged and the image is left as it was.
                try {

                    ((RoundedImageView) viewHolder.imageView).setCornerRadius(DeviceHelper.fromDensity(cornerRadius));
                    ImageLoader imageLoader = ImageLoader.getInstance();

                    // Render out img url
                    String mIconUrl = MustacheHelper.execute(getNavDoc().getRenderMapping("img"), mappingValues);

                    // Skips reloading when the loader already has this URL for the view, compared
                    // ignoring case; otherwise the old task is cancelled so a recycled view does
                    // not get an earlier row's image.
                    String oldUrl = imageLoader.getLoadingUriForView(viewHolder.imageView);
                    if (oldUrl == null || !oldUrl.equalsIgnoreCase(mIconUrl)) {
                        imageLoader.cancelDisplayTask(viewHolder.imageView);
                        imageLoader.displayImage(mIconUrl, viewHolder.imageView, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                viewHolder.imageView.setImageBitmap(loadedImage);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Oh well, we'll just not render an image.
                    PrireRoLog.v(TAG, "Hiding icon url in nav element: " + getNavDoc().getId());
                }
            }
        }
    }

    /**
     * Adds styling for body and time, under the keys "body" and "datetime", after the base row
     * styling.
     */
    @Override
    public void themeView(MessageRowViewHolder viewHolder, RenderValues rv) {
        super.themeView(viewHolder, rv);
        JsonNode listRowDirectives = getRowDirectives();
        if (viewHolder.body != null) {
            Themer.themeTextView("body", viewHolder.body, listRowDirectives, rv);
        }
        if (viewHolder.time != null) {
            Themer.themeTextView("datetime", viewHolder.time, listRowDirectives, rv);
        }
    }

    /**
     * The base method builds its object through the createInfoObject override, so it already is a
     * MessageRowInfo with the base fields filled.
     */
    @Override
    public MessageRowInfo preCalculateRow(RenderValues rv) {
        MessageRowInfo messageRowItem = super.preCalculateRow(rv);
        messageRowItem.body = renderString(rv, BODY);
        messageRowItem.time = renderString(rv, TIME);
        messageRowItem.status = renderString(rv, STATUS);
        return messageRowItem;
    }

    @Override
    protected MessageRowInfo createInfoObject() {
        return new MessageRowInfo();
    }

    /**
     * The extra views are package-private and filled by createViewHolder, not by this constructor,
     * which only runs the base lookups.
     */
    public static class MessageRowViewHolder extends BaseRowInflater.BaseRowViewHolder {

        TextView body;

        TextView time;

        ImageView imageSender;

        ImageView orbImage;

        public MessageRowViewHolder(View rowView) {
            super(rowView);
        }
    }

    /**
     * Body, time and status rendered per row; setupViews compares status with "read" to decide
     * whether the orb shows.
     */
    public static class MessageRowInfo extends BaseRowInflater.BaseRowInfo {
        public String body;
        public String time;
        public String status;
    }
}
