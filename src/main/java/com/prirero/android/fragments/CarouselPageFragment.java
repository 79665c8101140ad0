/*
 * Builds one carousel page from its fragment arguments: a title, three captions (top, golden,
 * bottom) and an image path. onCreateView fills each text view only when its string is non-empty,
 * then asks Imager to load the image; once it loads, a posted runnable sizes the image's parent to
 * the image and places the golden caption at 62% of the image height. Theme directives must be
 * passed to setDirectives before onCreateView runs, because they are applied only there. showData,
 * hideData and addOnTapAction use the view fields that onCreateView assigns, so they must be
 * called after it.
 */
package com.prirero.android.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NavEvent;
import com.prirero.android.ui.elements.gif.Imager;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

public class CarouselPageFragment extends Fragment {
  protected static final String TAG = CarouselPageFragment.class.getSimpleName();

  /**
   * The argument strings are kept after onCreateView because showData, hideData and the image-load
   * callback use them to decide which caption views apply.
   */
  private String imageTitle;
  private String imageCaptionGolden;
  private String imageCaptionTop;
  private String imageCaptionBottom;
  private String imgPath;
  private TextView title;
  private TextView captionTop;
  private TextView captionGolden;
  private TextView captionBottom;
  private ImageView imageView;

  /**
   * JSON theming directives; while null, onCreateView skips theming entirely.
   */
  private JsonNode mDirectives;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Not retained, so the fragment is rebuilt with its activity and every field is refilled from
    // the arguments in onCreateView.
    setRetainInstance(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_carousel_page, container, false);

    imageView = (ImageView) rootView.findViewById(R.id.image);

    title = (TextView) rootView.findViewById(R.id.title);
    captionTop = (TextView) rootView.findViewById(R.id.caption_top);
    captionGolden = (TextView) rootView.findViewById(R.id.caption_golden);
    captionBottom = (TextView) rootView.findViewById(R.id.caption_bottom);

    // getArguments() must be non-null here; a missing key yields null, which the checks below
    // treat like an empty string, leaving that view's layout text in place.
    imageTitle = getArguments().getString("title");
    imageCaptionTop = getArguments().getString("caption_top");
    imageCaptionGolden = getArguments().getString("caption_golden");
    imageCaptionBottom = getArguments().getString("caption_bottom");
    imgPath = getArguments().getString("img");

    if (!Strings.isNullOrEmpty(imageTitle)) {
      title.setText(imageTitle);
    }

    if (!Strings.isNullOrEmpty(imageCaptionTop)) {
      captionTop.setText(imageCaptionTop);
    }

    if (!Strings.isNullOrEmpty(imageCaptionGolden)) {
      captionGolden.setText(imageCaptionGolden);
    }

    if (!Strings.isNullOrEmpty(imageCaptionBottom)) {
      captionBottom.setText(imageCaptionBottom);
    }

    // The failure callback does nothing, so on a failed load the container keeps its layout size
    // and the golden caption keeps its layout margin.
    Imager.displayImage(imgPath, imageView, new Imager.PrireRoLoadingListener() {
      @Override
      public void onLoadingFailed(String s, ImageView imageView) {

      }

      @Override
      public void onLoadingComplete(String s, ImageView imageView, Bitmap normalBitmap, GifAnimationDrawable gifAnimationDrawable) {
        // Posted to the image view's queue so the sizes are read later on the UI thread, once the
        // view has had a chance to lay out the new image, rather than inside the callback.
        CarouselPageFragment.this.imageView.post(new Runnable() {
          @Override
          public void run() {
            // Resize image container to match the image
            ((View) CarouselPageFragment.this.imageView.getParent()).getLayoutParams().width = CarouselPageFragment.this.imageView.getWidth();
            ((View) CarouselPageFragment.this.imageView.getParent()).getLayoutParams().height = CarouselPageFragment.this.imageView.getHeight();

            // Set margin for golden caption
            if (!Strings.isNullOrEmpty(CarouselPageFragment.this.imageCaptionGolden)) {
              RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CarouselPageFragment.this.captionGolden.getLayoutParams();
              // The top margin is truncated by the int cast; for example, a 500 px tall image
              // gives (int)(500 * 0.62) = 310 px.
              params.setMargins(0, (int) (CarouselPageFragment.this.imageView.getHeight() * 0.62), 0, 0);
              CarouselPageFragment.this.captionGolden.setLayoutParams(params);
            }
          }
        });
      }
    });

    // Later calls to setDirectives do not re-theme an existing view; only directives set before
    // this point take effect.
    if (mDirectives != null) {
      themeViews(mDirectives);
    }

    return rootView;
  }

  /**
   * Only views whose strings are non-empty are made visible, so an absent caption keeps whatever
   * visibility the layout gives it.
   */
  public void showData() {
    if (!Strings.isNullOrEmpty(imageTitle)) {
      title.setVisibility(View.VISIBLE);
    }

    if (!Strings.isNullOrEmpty(imageCaptionTop)) {
      captionTop.setVisibility(View.VISIBLE);
    }

    if (!Strings.isNullOrEmpty(imageCaptionGolden)) {
      captionGolden.setVisibility(View.VISIBLE);
    }

    if (!Strings.isNullOrEmpty(imageCaptionBottom)) {
      captionBottom.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The title becomes INVISIBLE and keeps its space, while the captions become GONE and collapse,
   * so hiding does not shift the title.
   */
  public void hideData() {
    if (!Strings.isNullOrEmpty(imageTitle)) {
      title.setVisibility(View.INVISIBLE);
    }

    if (!Strings.isNullOrEmpty(imageCaptionTop)) {
      captionTop.setVisibility(View.GONE);
    }

    if (!Strings.isNullOrEmpty(imageCaptionGolden)) {
      captionGolden.setVisibility(View.GONE);
    }

    if (!Strings.isNullOrEmpty(imageCaptionBottom)) {
      captionBottom.setVisibility(View.GONE);
    }
  }

  /**
   * On a tap, fires the LastPageTap events from navDocument's specs through the given fragment,
   * with empty render values; each call replaces the previous listener.
   */
  public void addOnTapAction(final NavFragment fragment, final NavDocument navDocument) {
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fragment.executeEvents(navDocument.getNavEventSpecs(), NavEvent.NavEventType.LastPageTap, new RenderValues());
      }
    });
  }

  /**
   * The title is themed from the whole directives node, and each caption from its own sub-node
   * (header_view, content_view, footer_view), always under the "title" key.
   */
  protected void themeViews(JsonNode directives) {
    Themer.themeTextView("title", title, directives);
    Themer.themeTextView("title", captionTop, directives.get("header_view"));
    Themer.themeTextView("title", captionGolden, directives.get("content_view"));
    Themer.themeTextView("title", captionBottom, directives.get("footer_view"));

    //set alignment for captions
    String alignment;
    // Each caption's alignment sits in its own try block: Jackson's get returns null for a missing
    // field, so the chained lookup throws and only that caption is skipped. Values other than
    // "left" or "right" add no rule.
    try {
      RelativeLayout.LayoutParams lp;
      alignment = directives.get("header_view").get("title").get("alignment").asText();
      lp = (RelativeLayout.LayoutParams) captionTop.getLayoutParams();
      if (alignment.equals("left")) {
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else if (alignment.equals("right")) {
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      }
      captionTop.setLayoutParams(lp);
    } catch (Exception e) {
      PrireRoLog.v(TAG, "No alignment for top caption");
    }
    try {
      RelativeLayout.LayoutParams lp;
      alignment = directives.get("content_view").get("title").get("alignment").asText();
      lp = (RelativeLayout.LayoutParams) captionGolden.getLayoutParams();
      if (alignment.equals("left")) {
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else if (alignment.equals("right")) {
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      }
      captionGolden.setLayoutParams(lp);
    } catch (Exception e) {
      PrireRoLog.v(TAG, "No alignment for golden caption");
    }
    try {
      RelativeLayout.LayoutParams lp;
      alignment = directives.get("footer_view").get("title").get("alignment").asText();
      lp = (RelativeLayout.LayoutParams) captionBottom.getLayoutParams();
      if (alignment.equals("left")) {
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else if (alignment.equals("right")) {
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      }
      captionBottom.setLayoutParams(lp);
    } catch (Exception e) {
      PrireRoLog.v(TAG, "No alignment for bottom caption");
    }
  }

  public JsonNode getDirectives() {
    return mDirectives;
  }

  /**
   * Stores the node as given; it must be set before onCreateView to affect theming.
   */
  public void setDirectives(JsonNode directives) {
    mDirectives = directives;
  }
}
