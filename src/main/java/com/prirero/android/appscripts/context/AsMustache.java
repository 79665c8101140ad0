/*
 * Renders a Mustache template for scripts, using the given context when it is a map and an empty
 * value set otherwise.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.util.Map;

import org.mozilla.javascript.annotations.JSFunction;

public class AsMustache extends AsScriptableObject {

    @JSFunction
    public String render(String mustacheTemplateToRender, Object renderingContext) {
        RenderValues renderValues;
        // Any context that is not a map, null included, renders against empty values, so template
        // tags find no data.
        if (renderingContext instanceof Map) {
            //noinspection unchecked
            renderValues = new RenderValues((Map<String, Object>) renderingContext);
        } else {
            renderValues = new RenderValues();
        }

        return MustacheHelper.execute(mustacheTemplateToRender, renderValues);
    }

}
