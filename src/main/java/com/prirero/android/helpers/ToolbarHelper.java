/*
 * Builds a toolbar inside a container view from a nav document's list of toolbar items, and first
 * clears whatever the container held. setupToolbar handles the items in order. Button and
 * image-button items become an inflated button layout with a mustache-rendered title or image and
 * a tap listener. Space items become fixed or flexible gaps, but only when the container is a
 * FlexibleLayout. Segmented-control items become a SegmentedControl whose segments each carry
 * their own tap events. Each tap parses the rendered event targets with PrireRoUri and runs the
 * resulting function against the given fragment and its activity.
 */
package com.prirero.android.helpers;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.ToolbarItem;
import com.prirero.android.ui.elements.FlexibleLayout;
import com.prirero.android.ui.elements.SegmentedControl;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

public final class ToolbarHelper {

	protected static final String TAG = ToolbarHelper.class.getSimpleName();

	private ToolbarHelper() {
		//static
	}

	/**
	 * Leaves the container untouched when the document has no toolbar; otherwise the toolbar
	 * rebuilds the container's content from scratch on every call.
	 */
	public static void setupToolbar(
				final NavDocument navDoc,
				final RenderValues renderValues,
				final ViewGroup container,
				final Fragment fragment
				) {
		if (navDoc.getToolbar() == null) {
			return;
		}

		final ImageLoader loader = ImageLoader.getInstance();
		LayoutInflater inflater = LayoutInflater.from(container.getContext());

		// Clearing first keeps repeated calls from stacking a second set of items after the first.
		container.removeAllViews();

		for (final ToolbarItem item : navDoc.getToolbar()) {
			ToolbarItem.ToolbarItemType type = item.getItemType();

			if (type == ToolbarItem.ToolbarItemType.Button || type == ToolbarItem.ToolbarItemType.ImageButton) {

				String title = MustacheHelper.execute(item.getTitle(), renderValues);
				String img   = MustacheHelper.execute(item.getImage(), renderValues);
				// Targets are rendered once, here at setup time, and the listener captures this
				// final list, so later changes to the render values do not reach an existing
				// button.
				final List<String> tapEvents = getEventTargets(item.getEvents(), NavEvent.NavEventType.Tap, renderValues);

				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Events run in list order, and each one has its own try block, so a
						// target that fails to parse or execute is logged and the remaining
						// targets still run.
						for (String event : tapEvents) {
							try {
								PrireRoFunction smf = PrireRoUri.parse(event).getFunction();
								if (smf != null) {
									smf.execute(fragment, fragment.getActivity());
								}
							} catch (Exception e) {
								PrireRoLog.w(TAG, "Unable to execute event string: " + event);
							}
						}
					}
				};

				// The layout is inflated unattached and only added to the container after it is
				// configured; it holds both a text button and an image button, and only the one
				// matching the item type is made visible.
				ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.button_toolbar, container, false);
				// Make sure container height and item height does not conflict.
				LayoutHelper.matchParentHeight(layout);

				if (type == ToolbarItem.ToolbarItemType.Button) {
					Button lButton = (Button)layout.findViewById(R.id.button);
					lButton.setText(title);
					lButton.setOnClickListener(listener);
					lButton.setVisibility(View.VISIBLE);
					themeButton(navDoc, lButton);
				} else if (type == ToolbarItem.ToolbarItemType.ImageButton) {
					ImageButton lButton = (ImageButton)layout.findViewById(R.id.image_button);
					lButton.setOnClickListener(listener);
					lButton.setVisibility(View.VISIBLE);

					// The image loads asynchronously; the layout is requested again on completion
					// because the button's size can change once the bitmap is set.
					loader.displayImage(img, lButton, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String s, View view) {}

						@Override
						public void onLoadingFailed(String s, View view, FailReason failReason) {}

						@Override
						public void onLoadingComplete(String s, View view, Bitmap bitmap) {
							// Re-layout once the image is in place.
							view.requestLayout();
						}

						@Override
						public void onLoadingCancelled(String s, View view) {}
					});
				}

				container.addView(layout);
			} else if (type == ToolbarItem.ToolbarItemType.Space && container instanceof FlexibleLayout) {
				int width = item.getWidth();
				// A positive width gives a fixed gap of that width; zero or a negative width gives
				// a flexible gap.
				if (width > 0) {
					((FlexibleLayout) container).addFixedSpace(width);
				} else {
					((FlexibleLayout) container).addFlexibleSpace();
				}
			} else if (type == ToolbarItem.ToolbarItemType.SegmentedControl) {
				final SegmentedControl c = (SegmentedControl)inflater.inflate(R.layout.segmentedcontrol_toolbar, container, false);

				// We will have to theme the buttons themselves.
				ThemeHelper themeHelper = ThemeHelper.getInstance();
				EventTheme theme = themeHelper.getEventTheme();
				// The nav theme directives are fetched once per control and passed to every
				// segment button.
				final JsonNode directives = theme.getNav(navDoc);

				for (ToolbarItem.SegmentedControlElement segmentedControlElement : item.getElements()) {
					String title = MustacheHelper.execute(segmentedControlElement.getTitle(), renderValues);
					final SegmentedControl.SegmentedButton b = c.addButton(title, directives);
					final List<String> tapEvents = getEventTargets(segmentedControlElement.getEvents(), NavEvent.NavEventType.Tap, renderValues);

					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tapped segment is selected before its events run, so the
							// selection shows even if an event fails.
							b.select();

							for (String url : tapEvents) {
								try {
									PrireRoFunction smf = PrireRoUri.parse(url).getFunction();

									if (smf != null) {
										smf.execute(fragment, fragment.getActivity());
									}
								} catch (Exception e) {
									PrireRoLog.w(TAG, "Unable to execute event: " + url);
								}
							}
						}
					});
				}
				// Called after every segment has been added, so the control is laid out with its
				// full button set.
				c.displayButtons();
				container.addView(c);
			}
		}
	}

	/**
	 * Keeps only events of type Tap and renders each target through MustacheHelper with the given
	 * values, preserving their order; an item with no tap events yields an empty list and a
	 * listener that does nothing.
	 */
	private static List<String> getEventTargets(List<NavEvent> events, NavEvent.NavEventType type, RenderValues renderValues) {
		List<String> tapEvents = new ArrayList<String>();
		for (NavEvent event : events) {
			if (event.getType() == NavEvent.NavEventType.Tap) {
				String target = MustacheHelper.execute(event.getTarget(), renderValues);
				tapEvents.add(target);
			}
		}

		return tapEvents;
	}

	/**
	 * Styles a text toolbar button with the "bar_button" rules taken from the active event theme's
	 * nav directives for this document.
	 */
	private static void themeButton(NavDocument navDoc, Button button) {
		ThemeHelper themeHelper = ThemeHelper.getInstance();
		EventTheme theme = themeHelper.getEventTheme();
		JsonNode directives = theme.getNav(navDoc);
		Themer.themeButton("bar_button", button, directives);
	}
}
