/*
 * Turns JSON theme directives into Android view properties. Each public theme method finds its
 * element with element(). For null directives that gives a MissingNode, so every later path() read
 * is absent and nothing is set. Values then pass through render (Mustache when RenderValues are
 * given) and then color or bool, and a setter runs only when a value was found, so other view
 * state is kept. The merge helpers combine layered themes into one directives tree before it
 * reaches these methods.
 */
package com.prirero.android.helpers;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Applies theme directives to views. A directives node maps element keys ("title", "view",
 * "button", ...) to style objects with fields such as "font_color", "font_size", "font",
 * "background_color", "border_color", "border_width", "corner_radius" and "hidden". String values
 * may be Mustache templates; the variants taking RenderValues render them first. Absent
 * directives leave the view as it is.
 */
public final class Themer {

    protected static final String TAG = Themer.class.getSimpleName();

    /**
     * Field names read inside an element's style object.
     */
    public static final String FONT_COLOR = "font_color";
    public static final String FONT_SIZE = "font_size";
    public static final String FONT = "font";
    public static final String BACKGROUND_COLOR = "background_color";
    public static final String BORDER_COLOR = "border_color";
    public static final String BORDER_WIDTH = "border_width";
    public static final String CORNER_RADIUS = "corner_radius";
    public static final String TEXT_ALIGNMENT = "text_alignment";
    public static final String HIDDEN = "hidden";

    /**
     * Selects an alternative style nested under an element's directives.
     */
    public enum SpecificThemeSelector {
        Secondary("secondary");

        private final String mText;

        SpecificThemeSelector(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }

    /**
     * The font kinds a theme can name in its "fonts" section, by their key there.
     */
    public enum ThemeFontSelector {
        Regular("regular"),
        Bold("bold"),
        Italic("italic"),
        BoldItalic("bold_italic"),
        Light("light");

        private final String mFile;

        ThemeFontSelector(String file) {
            mFile = file;
        }

        public String getFile() {
            return mFile;
        }

        /**
         * Matched case-insensitively, so "Bold_Italic" finds BoldItalic. Unknown text or null
         * gives null, and applyText then sets no font.
         */
        public static ThemeFontSelector fromString(String value) {
            for (ThemeFontSelector selector : values()) {
                if (selector.mFile.equalsIgnoreCase(value)) {
                    return selector;
                }
            }
            return null;
        }
    }

    private Themer() {
        //static
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Merging
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Deep merge: values of the overrides win; objects present in both are merged key by key.
     * Neither input is changed.
     */
    public static JsonNode merge(JsonNode base, JsonNode overrides) {
        boolean baseIsObject = base != null && base.isObject();
        boolean overridesIsObject = overrides != null && overrides.isObject();
        if (!overridesIsObject) {
            // A non-object override leaves the base as it is. An object base is returned as a
            // copy, a non-object base is returned itself, and null becomes MissingNode, so callers
            // never get null.
            return baseIsObject ? base.deepCopy() : (base == null ? MissingNode.getInstance() : base);
        }
        // The base is deep-copied so that setting fields never changes the caller's tree.
        ObjectNode result = baseIsObject ? ((ObjectNode) base).deepCopy() : ObjectMapperFactory.getObjectMapper().createObjectNode();
        Iterator<Map.Entry<String, JsonNode>> fields = overrides.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode existing = result.get(field.getKey());
            // Objects on both sides merge recursively, and any other pair is replaced by a copy of
            // the override. E.g. base {"title":{"font_color":"#000","font_size":14}} merged with
            // {"title":{"font_size":18}} gives {"title":{"font_color":"#000","font_size":18}},
            // while {"title":"#fff"} would replace the whole title object.
            if (existing != null && existing.isObject() && field.getValue().isObject()) {
                result.set(field.getKey(), merge(existing, field.getValue()));
            } else {
                result.set(field.getKey(), field.getValue().deepCopy());
            }
        }
        return result;
    }

    /**
     * Merges the nodes in order, each one overriding the ones before it.
     */
    public static JsonNode mergeItems(List<JsonNode> nodes) {
        // Starting from MissingNode, an empty list gives MissingNode and the first object node is
        // copied in. Later non-object or null nodes leave the result unchanged.
        JsonNode result = MissingNode.getInstance();
        for (JsonNode node : nodes) {
            result = merge(result, node);
        }
        return result;
    }

    /**
     * Value of a field of an element's secondary style, e.g. ("title", "font_color") reads
     * title.secondary.font_color; null when absent.
     */
    public static String getSecondaryValue(String key, String field, JsonNode directives) {
        // path() never returns null, so a missing element or a missing secondary style ends in a
        // MissingNode and therefore null.
        JsonNode value = element(key, directives).path(SpecificThemeSelector.Secondary.getText()).path(field);
        // Numbers and booleans count as values and come back as text, e.g. 14 gives "14"; objects
        // and arrays give null.
        return value.isValueNode() ? value.asText() : null;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Texts
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public static void themeTextView(String key, TextView view, JsonNode directives) {
        themeTextView(key, view, directives, null);
    }

    public static void themeTextView(String key, TextView view, JsonNode directives, RenderValues rv) {
        if (view == null) {
            return;
        }
        JsonNode element = element(key, directives);
        // Text style first, then background, then visibility, each rendered with the same
        // RenderValues.
        applyText(view, element, rv);
        applyBackgroundColor(view, element, rv);
        applyHidden(view, element, rv);
    }

    /**
     * Like a button: text style plus background, with rounded corners and border when given.
     */
    public static void themeButton(String key, TextView button, JsonNode directives) {
        if (button == null) {
            return;
        }
        JsonNode element = element(key, directives);
        // No RenderValues here, so template text in button directives is used as written.
        applyText(button, element, null);
        // -1 lets the directives' "corner_radius" decide whether a shape is drawn.
        applyShapeBackground(button, element, null, -1);
        applyHidden(button, element, null);
    }

    public static void themeTextField(String key, EditText field, JsonNode directives) {
        if (field == null) {
            return;
        }
        JsonNode element = element(key, directives);
        applyText(field, element, null);
        // The hint colour comes from "placeholder_color"; the field's visibility is not changed.
        Integer placeholderColor = color(element.path("placeholder_color"), null);
        if (placeholderColor != null) {
            field.setHintTextColor(placeholderColor);
        }
        applyShapeBackground(field, element, null, -1);
    }

    /**
     * A tag label: the row's own colours (when given) override the theme's for fill, border and
     * text.
     */
    public static void themeTagTextView(String key, TextView tag, JsonNode directives, String tagColor,
                                        String borderColor, String tagTitleColor) {
        if (tag == null) {
            return;
        }
        JsonNode element = element(key, directives);
        applyText(tag, element, null);

        // A row colour that is null, empty or malformed falls back to the element's colour. The
        // title colour has no fallback beyond the font colour applyText already set.
        Integer fill = parseColor(tagColor);
        if (fill == null) fill = color(element.path(BACKGROUND_COLOR), null);
        Integer border = parseColor(borderColor);
        if (border == null) border = color(element.path(BORDER_COLOR), null);
        Integer title = parseColor(tagTitleColor);
        if (title != null) {
            tag.setTextColor(title);
        }

        GradientDrawable shape = new GradientDrawable();
        // A tag always gets a shape, transparent when no fill colour is known.
        shape.setColor(fill != null ? fill : Color.TRANSPARENT);
        // The radius defaults to 4 dp and the border to 1 dp, which at density 2 are 8 px and 2
        // px.
        shape.setCornerRadius(DeviceHelper.fromDensity(element.path(CORNER_RADIUS).asInt(4)));
        if (border != null) {
            shape.setStroke((int) DeviceHelper.fromDensity(element.path(BORDER_WIDTH).asInt(1)), border);
        }
        tag.setBackground(shape);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Backgrounds
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public static void themeBackgroundView(String key, View view, JsonNode directives) {
        themeBackgroundView(key, view, directives, null);
    }

    public static void themeBackgroundView(String key, View view, JsonNode directives, RenderValues rv) {
        if (view == null) {
            return;
        }
        JsonNode element = element(key, directives);
        // For a value node only the colour is set; shape and visibility are skipped.
        if (element.isValueNode()) {
            // The key names the colour itself, e.g. "background_color".
            Integer color = color(element, rv);
            if (color != null) {
                view.setBackgroundColor(color);
            }
            return;
        }
        applyShapeBackground(view, element, rv, -1);
        applyHidden(view, element, rv);
    }

    /**
     * Background of a row or block: its own "background_color", else the one of its "view".
     */
    public static void themeBackgroundView(View view, JsonNode directives, RenderValues rv) {
        if (view == null || directives == null) {
            return;
        }
        // The directives are used directly when they carry their own background colour, otherwise
        // their "view" style. A missing "view" gives a MissingNode and changes nothing.
        JsonNode element = directives.has(BACKGROUND_COLOR) ? directives : directives.path("view");
        applyShapeBackground(view, element, rv, -1);
    }

    public static void themeBackgroundRoundedCorners(String key, View view, JsonNode directives, int radiusDp) {
        if (view == null) {
            return;
        }
        // A radius of zero or more overrides "corner_radius". Unlike -1, a positive radius draws a
        // shape even when no colours are given.
        applyShapeBackground(view, element(key, directives), null, radiusDp);
    }

    /**
     * The separator under a row takes the "separator" colour and height; hidden separators are
     * GONE.
     */
    public static void themeBottomBorder(View separator, JsonNode directives, RenderValues rv) {
        if (separator == null) {
            return;
        }
        JsonNode element = element("separator", directives);
        // "background_color" wins over "color" when both are present.
        Integer color = color(element.has(BACKGROUND_COLOR) ? element.path(BACKGROUND_COLOR) : element.path("color"), rv);
        if (color != null) {
            separator.setBackgroundColor(color);
        }
        // The height is in dp and needs existing layout params; at density 3, a height of 2
        // becomes 6 px.
        if (element.has("height") && separator.getLayoutParams() != null) {
            separator.getLayoutParams().height = (int) DeviceHelper.fromDensity(element.path("height").asInt());
            // The params were changed in place, so a new layout must be requested for the height
            // to take effect.
            separator.requestLayout();
        }
        applyHidden(separator, element, rv);
    }

    /**
     * Top margin given as a percentage of the screen height.
     */
    public static void themeViewTopMargin(String key, View view, JsonNode directives, int screenHeight) {
        if (view == null) {
            return;
        }
        JsonNode margin = element(key, directives).path("top_margin");
        // Only a numeric "top_margin" with margin-capable params is used; e.g. 10 on a 1920 px
        // screen gives 192 px.
        if (margin.isNumber() && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.topMargin = (int) (screenHeight * margin.asDouble() / 100d);
            view.setLayoutParams(params);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Images
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public static void themeImageView(String key, ImageView view, JsonNode directives, RenderValues rv) {
        if (view == null) {
            return;
        }
        JsonNode element = element(key, directives);
        applyShapeBackground(view, element, rv, -1);
        // The tint recolours the image's drawable, not the background set just above.
        applyTint(view, element.path("tint_color"), rv);
        applyHidden(view, element, rv);
    }

    public static void themeRoundedImageView(String key, RoundedImageView view, JsonNode directives, RenderValues rv) {
        if (view == null) {
            return;
        }
        JsonNode element = element(key, directives);
        if (element.has(CORNER_RADIUS)) {
            // RoundedImageView takes pixels, so the dp radius is scaled first.
            view.setCornerRadius(DeviceHelper.fromDensity((float) element.path(CORNER_RADIUS).asDouble()));
        }
        if (element.has("oval")) {
            view.setOval(element.path("oval").asBoolean());
        }
        Integer border = color(element.path(BORDER_COLOR), rv);
        if (border != null) {
            // The border width defaults to 1 dp and is set only together with a border colour.
            view.setBorderColor(border);
            view.setBorderWidth(DeviceHelper.fromDensity((float) element.path(BORDER_WIDTH).asDouble(1)));
        }
        Integer background = color(element.path(BACKGROUND_COLOR), rv);
        if (background != null) {
            view.setBackgroundColor(background);
        }
        applyHidden(view, element, rv);
    }

    /**
     * The disclosure arrow of a row takes the element's "arrow_color"; "hide_arrow" hides it.
     */
    public static void themeArrow(String key, ImageView arrow, JsonNode directives, RenderValues rv) {
        if (arrow == null) {
            return;
        }
        JsonNode element = element(key, directives);
        applyTint(arrow, element.path("arrow_color"), rv);
        if (element.has("hide_arrow")) {
            // When "hide_arrow" is present it decides both ways: true hides the arrow, and
            // anything else shows it.
            arrow.setVisibility(bool(element.path("hide_arrow"), rv) ? View.GONE : View.VISIBLE);
        }
    }

    public static void themeCheckmark(ImageView checkmark, JsonNode directives, RenderValues rv) {
        if (checkmark == null) {
            return;
        }
        applyTint(checkmark, element("checkmark", directives).path(FONT_COLOR), rv);
    }

    public static void themeCheckmarkRight(ImageView checkmark, JsonNode directives, RenderValues rv) {
        if (checkmark == null) {
            return;
        }
        JsonNode element = element("checkmark_right", directives);
        // Without its own "checkmark_right" style, the right checkmark uses the colour of the left
        // one.
        if (element.isMissingNode()) {
            element = element("checkmark", directives);
        }
        applyTint(checkmark, element.path(FONT_COLOR), rv);
    }

    /**
     * The expander icon takes the font colour of the element it stands beside.
     */
    public static void themeExpander(String key, ImageView expander, JsonNode directives, RenderValues rv) {
        if (expander == null) {
            return;
        }
        applyTint(expander, element(key, directives).path(FONT_COLOR), rv);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Containers and widgets
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Background of the list, and with dividers its "separator_color" and "separator_height".
     */
    public static void themeList(String key, ListView list, JsonNode directives, boolean withDividers) {
        if (list == null) {
            return;
        }
        JsonNode element = element(key, directives);
        Integer background = color(element.path(BACKGROUND_COLOR), null);
        if (background != null) {
            list.setBackgroundColor(background);
            // The cache colour hint matches the background, so rows being scrolled are drawn on
            // the same colour.
            list.setCacheColorHint(background);
        }
        if (withDividers) {
            Integer separator = color(element.path("separator_color"), null);
            if (separator != null) {
                list.setDivider(new ColorDrawable(separator));
                // The divider height defaults to 1 dp and never goes below 1 px, so
                // "separator_height": 0 still draws a line.
                list.setDividerHeight((int) Math.max(1, DeviceHelper.fromDensity(element.path("separator_height").asInt(1))));
            }
        }
    }

    public static void themeRecyclerView(String key, RecyclerView list, JsonNode directives, boolean withDividers) {
        if (list == null) {
            return;
        }
        Integer background = color(element(key, directives).path(BACKGROUND_COLOR), null);
        if (background != null) {
            list.setBackgroundColor(background);
        }
    }

    public static void themeScrollView(String key, ScrollView scroller, JsonNode directives) {
        if (scroller == null) {
            return;
        }
        Integer background = color(element(key, directives).path(BACKGROUND_COLOR), null);
        if (background != null) {
            scroller.setBackgroundColor(background);
        }
    }

    /**
     * Divider drawn between the rows of a vertical LinearLayout, from "separator_color".
     */
    public static void themeEnumViewDivider(String key, LinearLayout layout, JsonNode directives) {
        if (layout == null) {
            return;
        }
        JsonNode element = element(key, directives);
        Integer separator = color(element.path("separator_color"), null);
        if (separator != null) {
            GradientDrawable divider = new GradientDrawable();
            divider.setColor(separator);
            // The width of 1 is only a minimum; in a vertical layout only the height shows.
            // SHOW_DIVIDER_MIDDLE draws the divider between children, not before the first or
            // after the last.
            divider.setSize(1, (int) Math.max(1, DeviceHelper.fromDensity(element.path("separator_height").asInt(1))));
            layout.setDividerDrawable(divider);
            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
    }

    public static void themeCirclePagerIndicator(String key, CirclePageIndicator indicator, JsonNode directives) {
        if (indicator == null) {
            return;
        }
        JsonNode element = element(key, directives);
        Integer current = color(element.path("current_page_color"), null);
        if (current != null) {
            indicator.setFillColor(current);
        }
        Integer page = color(element.path("page_color"), null);
        if (page != null) {
            indicator.setPageColor(page);
            // The page colour is also the circles' stroke, so unselected pages show one colour.
            indicator.setStrokeColor(page);
        }
        Integer background = color(element.path(BACKGROUND_COLOR), null);
        if (background != null) {
            indicator.setBackgroundColor(background);
        }
    }

    /**
     * An endless spinner takes the element's "font_color" (its tint colour).
     */
    public static void themeEndlessProgressWheel(String key, ProgressBar spinner, JsonNode directives) {
        if (spinner == null) {
            return;
        }
        JsonNode element = element(key, directives);
        // "spinner_color" takes precedence over "font_color".
        Integer color = color(element.has("spinner_color") ? element.path("spinner_color") : element.path(FONT_COLOR), null);
        if (color != null) {
            spinner.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * A determinate progress bar takes "progress_color" and its track "background_color".
     */
    public static void themeMaterialProgressBar(String key, View progressBar, JsonNode directives) {
        if (progressBar == null) {
            return;
        }
        JsonNode element = element(key, directives);
        Integer progress = color(element.path("progress_color"), null);
        // Views that are not a ProgressBar take only the background colour.
        if (progress != null && progressBar instanceof ProgressBar) {
            ((ProgressBar) progressBar).setProgressTintList(ColorStateList.valueOf(progress));
        }
        Integer background = color(element.path(BACKGROUND_COLOR), null);
        if (background != null) {
            if (progressBar instanceof ProgressBar) {
                ((ProgressBar) progressBar).setProgressBackgroundTintList(ColorStateList.valueOf(background));
            } else {
                progressBar.setBackgroundColor(background);
            }
        }
    }

    /**
     * The tab strip takes the background of the element and the font colour for its tab titles.
     */
    public static void themeSlidingTabs(String key, ViewGroup tabs, JsonNode directives) {
        if (tabs == null) {
            return;
        }
        JsonNode element = element(key, directives);
        Integer background = color(element.path(BACKGROUND_COLOR), null);
        if (background != null) {
            tabs.setBackgroundColor(background);
        }
        // Only children present at this moment are styled, so this must run after the tabs have
        // been added.
        themeChildTexts(tabs, element);
    }

    private static void themeChildTexts(ViewGroup group, JsonNode element) {
        // Walks the whole subtree, giving every TextView at any depth the element's text style.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                applyText((TextView) child, element, null);
            } else if (child instanceof ViewGroup) {
                themeChildTexts((ViewGroup) child, element);
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Directive readers
    // ///////////////////////////////////////////////////////////////////////////////////////////

    private static JsonNode element(String key, JsonNode directives) {
        if (directives == null) {
            return MissingNode.getInstance();
        }
        // A null key makes the whole directives node the element, and path() gives MissingNode for
        // an absent key, never null.
        return key == null ? directives : directives.path(key);
    }

    private static void applyText(TextView view, JsonNode element, RenderValues rv) {
        Integer fontColor = color(element.path(FONT_COLOR), rv);
        if (fontColor != null) {
            view.setTextColor(fontColor);
        }
        JsonNode fontSize = element.path(FONT_SIZE);
        // A number or a text size is read as sp, e.g. 16, or "{{size}}" rendered to "16". Other
        // node types are ignored, and text that can't be parsed is logged.
        if (fontSize.isNumber() || fontSize.isTextual()) {
            try {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(render(fontSize, rv)));
            } catch (NumberFormatException e) {
                PrireRoLog.w(TAG, "Invalid font size: " + fontSize);
            }
        }
        String font = render(element.path(FONT), rv);
        if (!Strings.isNullOrEmpty(font)) {
            ThemeFontSelector selector = ThemeFontSelector.fromString(font);
            // A theme font file wins. Without one, the bold and italic kinds fall back to a
            // synthetic style of the current typeface, while regular and light leave it unchanged.
            Typeface typeface = selector != null ? ThemeHelper.getInstance().getTypeface(selector) : null;
            if (typeface != null) {
                view.setTypeface(typeface);
            } else if (selector == ThemeFontSelector.Bold) {
                view.setTypeface(view.getTypeface(), Typeface.BOLD);
            } else if (selector == ThemeFontSelector.Italic) {
                view.setTypeface(view.getTypeface(), Typeface.ITALIC);
            } else if (selector == ThemeFontSelector.BoldItalic) {
                view.setTypeface(view.getTypeface(), Typeface.BOLD_ITALIC);
            }
        }
        String alignment = render(element.path(TEXT_ALIGNMENT), rv);
        // Center aligns on both axes, left and right keep vertical centring, and any other value
        // leaves the gravity as it is.
        if ("center".equalsIgnoreCase(alignment)) {
            view.setGravity(Gravity.CENTER);
        } else if ("right".equalsIgnoreCase(alignment)) {
            view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else if ("left".equalsIgnoreCase(alignment)) {
            view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    private static void applyBackgroundColor(View view, JsonNode element, RenderValues rv) {
        Integer background = color(element.path(BACKGROUND_COLOR), rv);
        if (background != null) {
            view.setBackgroundColor(background);
        }
    }

    /**
     * Plain colour when no corners or border are asked for, otherwise a shape drawable.
     * radiusDp below zero means: take "corner_radius" from the directives.
     */
    private static void applyShapeBackground(View view, JsonNode element, RenderValues rv, int radiusDp) {
        Integer background = color(element.path(BACKGROUND_COLOR), rv);
        Integer border = color(element.path(BORDER_COLOR), rv);
        // A negative radiusDp reads "corner_radius" in dp, defaulting to 0.
        float radius = radiusDp >= 0 ? radiusDp : (float) element.path(CORNER_RADIUS).asDouble(0);

        // With no corners and no border, a plain colour is set; when there is no colour either,
        // the existing background is kept.
        if (radius <= 0 && border == null) {
            if (background != null) {
                view.setBackgroundColor(background);
            }
            return;
        }
        // A theme radius with neither colour draws nothing, but an explicit radiusDp still draws a
        // transparent rounded shape.
        if (background == null && border == null && radiusDp < 0) {
            return;
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(background != null ? background : Color.TRANSPARENT);
        shape.setCornerRadius(DeviceHelper.fromDensity(radius));
        if (border != null) {
            // The border width defaults to 1 dp and is at least 1 px after scaling.
            shape.setStroke((int) Math.max(1, DeviceHelper.fromDensity((float) element.path(BORDER_WIDTH).asDouble(1))), border);
        }
        view.setBackground(shape);
    }

    private static void applyTint(ImageView view, JsonNode colorNode, RenderValues rv) {
        Integer color = color(colorNode, rv);
        if (color != null) {
            // SRC_ATOP keeps the image's alpha and replaces its colour, so an icon takes the tint
            // within its own shape.
            view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private static void applyHidden(View view, JsonNode element, RenderValues rv) {
        // Only a present "hidden" changes visibility. An explicit false makes the view VISIBLE
        // again, and an absent one leaves it alone.
        if (element.has(HIDDEN)) {
            view.setVisibility(bool(element.path(HIDDEN), rv) ? View.GONE : View.VISIBLE);
        }
    }

    private static boolean bool(JsonNode node, RenderValues rv) {
        // JSON booleans are used directly. Other values are rendered, and only "true" in any case
        // counts, so 1 or "yes" is false.
        return node.isBoolean() ? node.asBoolean() : "true".equalsIgnoreCase(render(node, rv));
    }

    private static String render(JsonNode node, RenderValues rv) {
        // Objects, arrays and missing nodes give null, which every caller treats as absent.
        if (node == null || !node.isValueNode()) {
            return null;
        }
        String text = node.asText();
        // With RenderValues the text is a Mustache template, e.g. "{{event_color}}" filled from
        // the values; without them it is used as written.
        return rv != null ? MustacheHelper.execute(text, rv) : text;
    }

    private static Integer color(JsonNode node, RenderValues rv) {
        return parseColor(render(node, rv));
    }

    private static Integer parseColor(String color) {
        if (Strings.isNullOrEmpty(color)) {
            return null;
        }
        try {
            // Trimmed before parsing; a malformed value is logged and treated as absent rather
            // than thrown.
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            PrireRoLog.w(TAG, "Invalid colour: " + color);
            return null;
        }
    }
}
