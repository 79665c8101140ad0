package com.prirero.android.helpers;

import com.google.common.base.Strings;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.prirero.android.utils.DoNotRenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class MustacheHelper {

    /**
     * Compiled templates are keyed by template source text and never evicted, so the cache grows
     * with every distinct template.
     */
    protected static ConcurrentMap<String, Template> tplCache = new ConcurrentHashMap<String, Template>(500);
    private static final String TAG = MustacheHelper.class.getSimpleName();

    private MustacheHelper() {

    }

    /**
     * Render mustache template on corresponding target.
     *
     * @param template template (if empty or null, then no template will be used)
     * @param target   object for template to render over
     * @return rendered string
     */
    public static String execute(String template, Object target) {

        // The DoNotRenderValues marker returns the template text unrendered, null included,
        // instead of an empty string.
        if (target == DoNotRenderValues.instance) return (template);

        try {
            //if template is empty then no funs
            if (Strings.isNullOrEmpty(template)) return "";

            //compile
            Template tpl;
            // Check then put is not atomic; two threads may both compile the same template, and
            // the later put simply wins.
            if (!tplCache.containsKey(template)) {
                // Missing variables render as an empty string rather than failing.
                tpl = Mustache.compiler().defaultValue("").compile(template);
                tplCache.put(template, tpl);
            } else {
                tpl = tplCache.get(template);
            }

            //execute and return
            return tpl.execute(target);
        } catch (Exception ex) {
            PrireRoLog.e(TAG, "Failed to execute template:" + template + " error: " + ex.getMessage());
            return "";
        }
    }

    /**
     * Renders templates from map, "substitutes" map vars using values
     *
     * @param templatesMap given map of templates to fill
     * @param values       values to substitute "many" times to mustache templates
     * @return map with template values converted to actual ones
     */
    public static Map<String, Object> renderMap(Map<String, Object> templatesMap, Object values) {
        // LinkedHashMap keeps the input key order. Keys are rendered too, so two keys rendering to
        // the same text collapse into one entry and the last one wins.
        Map<String, Object> renderedMap = new LinkedHashMap<String, Object>(templatesMap.size());
        for (Map.Entry<String, Object> entry : templatesMap.entrySet()) {
            String renderedKey = MustacheHelper.execute(entry.getKey(), values);
            Object rawValue = entry.getValue();
            Object renderedValue = renderInner(rawValue, values);
            renderedMap.put(renderedKey, renderedValue);
        }
        return renderedMap;
    }

    /**
     * Renders value by checking its type and then use one of the "map render" or "crude string renderer"
     *
     * @param rawValue     - value to convert
     * @param renderValues variables to fill templates
     * @return rendered object
     */
    private static Object renderInner(Object rawValue, Object renderValues) {
        Object result;
        if (rawValue instanceof Map) {
            result = renderMap((Map<String, Object>) rawValue, renderValues);
        } else if (rawValue instanceof Collection) {
            result = renderCollection((Collection) rawValue, renderValues);
        } else if (rawValue instanceof String || rawValue instanceof Number || rawValue instanceof Boolean || rawValue == null) {
            String valueTemplate = String.valueOf(rawValue);
            result = execute(valueTemplate, renderValues);
        } else {
            // Any other value type aborts the whole render of the enclosing map or list.
            throw new IllegalArgumentException("Only strings, maps and lists are supported. But got: " + rawValue);
        }
        return result;
    }

    /**
     * Renders each element in order into a new list, recursing into nested maps and lists.
     */
    public static Object renderCollection(Collection templatesCollection, Object renderValues) {
        List<Object> renderedList = new ArrayList<Object>(templatesCollection.size());
        for (Object rawValue : templatesCollection) {
            Object renderedValue = renderInner(rawValue, renderValues);
            renderedList.add(renderedValue);
        }
        return renderedList;
    }
}
