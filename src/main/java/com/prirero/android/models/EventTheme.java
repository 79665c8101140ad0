package com.prirero.android.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockType;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the "fonts", "layouts" and "navs" sections of a theme JSON tree and merges them into the
 * directives for navs, rows and blocks.
 */
public class EventTheme {
    protected boolean mBundledTheme = false;

    // Remember, these are references to JsonNode, not a copy of the data, sub-nodes from these should take care
    protected JsonNode mFonts;
    protected JsonNode mLayouts;
    protected JsonNode mNavs;



    /**
     * EventTheme holds the theme for an event
     *
     * @param rootNode
     * @param isBundled
     */
    public EventTheme(JsonNode rootNode, boolean isBundled) {
        mBundledTheme = isBundled;
        // path never returns null, so an absent section becomes a MissingNode and later path calls
        // on it stay safe.
        mFonts = rootNode.path("fonts");
        mLayouts = rootNode.path("layouts");
        mNavs = rootNode.path("navs");
    }

    public JsonNode getDefault() {
        return mLayouts;
    }

    /**
     * Using the nav document and its ID or TYPE, loads the highest level json block, for that document.
     * @param navDocument
     */
    public JsonNode getNav(NavDocument navDocument) {

        JsonNode navStylesList;

        // A null nav document yields a MissingNode, never null, so callers can keep calling path
        // on the result.
        if (navDocument == null) {
            navStylesList = MissingNode.getInstance();
        } else {
            List<JsonNode> mergeableNodes = new ArrayList<JsonNode>();
            NavFragment.NavFragmentType navFragType = navDocument.getNavType();

            // Passing layouts as the top take precedent
            mergeableNodes.add(mLayouts);

            // mNavs comes from path and is never null once constructed, so this check always
            // passes.
            if (mNavs != null) {
                mergeableNodes.add(mNavs.path(navFragType.getNavString()));
                mergeableNodes.add(mNavs.path(navDocument.getId()));
            }

            navStylesList = Themer.mergeItems(mergeableNodes);

        }
        return navStylesList;
    }


    /**
     * Loads the nav styles for the given nav id, merged with the default layouts.
     * @param navId
     */
    public JsonNode getNav(String navId) {
        // Unlike the NavDocument overload, this merges only the layouts with the styles of one nav
        // ID, with no nav type layer.
        return Themer.merge(mLayouts, mNavs.path(navId));
    }



    /**
     * Once the nav block is identified, the correct row object can be loaded using its type.
     * @param rowNavType
     * @param rowOverrideDirectives
     */
    public JsonNode getRow(NavFragment.RowRenderType rowNavType, JsonNode navDirectives,
                               JsonNode rowOverrideDirectives) {

        List<JsonNode> mergeableNodes = new ArrayList<JsonNode>();
        // Generic "list_row" styles go first, then the type-specific ones, then the per-row
        // overrides, in the same precedence order as getNav.
        mergeableNodes.add(navDirectives.path("list_row"));
        if (rowNavType != null) {
            mergeableNodes.add(navDirectives.path(rowNavType.getRowType()));
        }
        mergeableNodes.add(rowOverrideDirectives);

        return Themer.mergeItems(mergeableNodes);
    }

    /**
     * Once the nav block is identified, the correct block object can be loaded using its type.
     */
    public JsonNode getBlock(BlockType blockType, JsonNode navDirectives,
                           JsonNode rowOverrideDirectives) {

        List<JsonNode> mergeableNodes = new ArrayList<JsonNode>();
        // Uses the same "list_row" base as getRow, so blocks inherit row defaults before their own
        // type styles.
        mergeableNodes.add(navDirectives.path("list_row"));
        if (blockType != null) {
            mergeableNodes.add(navDirectives.path(blockType.getTypeString()));
        }
        mergeableNodes.add(rowOverrideDirectives);

        return Themer.mergeItems(mergeableNodes);
    }



    // Some getter functions
    public boolean isBundled() {
        return mBundledTheme;
    }

    public String getFontFilePath(Themer.ThemeFontSelector selector) {
        RenderValues rm = new RenderValues();
        // The font path is itself a Mustache template rendered with empty values; a missing
        // selector entry renders from an empty string.
        return MustacheHelper.execute(mFonts.path(selector.getFile()).asText(), rm);
    }
}
