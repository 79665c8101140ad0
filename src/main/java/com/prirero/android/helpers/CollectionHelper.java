/*
 * Removes null elements from lists, working in place when the list allows it and on a mutable copy
 * when it does not.
 */
package com.prirero.android.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class CollectionHelper {

    private CollectionHelper() {

    }

    private static <T, C extends Collection<T>> C removeNullInner(C collection) {
        // Checking contains first means a list with no nulls is never modified, so an unmodifiable
        // list without nulls is returned as it is without an exception.
        if (collection.contains(null)) {
            collection.removeAll(Collections.singleton(null));
        }
        return collection;
    }

    /**
     * Returns the same list with its nulls removed, or a new ArrayList if removal is not
     * supported, or an immutable empty list when the input is null.
     */
    public static <T> List<T> removeNulls(List<T> collection) {

        List<T> copy;
        if (collection == null) {
            copy = Collections.emptyList();
        } else {
            try {
                copy = removeNullInner(collection);
            } catch (UnsupportedOperationException e) {
                // fixed-size or unmodifiable lists can't remove elements, so we work on a mutable copy
                copy = removeNullInner(new ArrayList<>(collection));
            }
        }
        return copy;
    }


}
