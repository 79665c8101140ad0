/*
 * Flattens a reload_on map into a set of trigger names, ignoring the map's keys.
 */
package com.prirero.android.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * The names of the app reload broadcasts a screen, block or data source reloads on: document ids,
 * fp_types, timer names ("1min_timer") and in-app notification names, read from the "reload_on"
 * part of a data source. Every text value of that map, alone or in a list, is a trigger.
 */
public class ReloadTriggers extends HashSet<String> {

    private static final long serialVersionUID = -5214077431602219335L;

    public ReloadTriggers(Map<String, Object> reloadOn) {
        // A null map gives an empty set.
        if (reloadOn != null) {
            for (Object value : reloadOn.values()) {
                addTriggers(value);
            }
        }
    }

    /**
     * Nested lists are walked recursively, and duplicates collapse into one entry. Empty text and
     * other values such as numbers or maps are skipped, so {"a": ["x", ["y"]], "b": "x", "c": 5}
     * gives {x, y}.
     */
    private void addTriggers(Object value) {
        if (value instanceof String) {
            if (!((String) value).isEmpty()) {
                add((String) value);
            }
        } else if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                addTriggers(element);
            }
        }
    }
}
