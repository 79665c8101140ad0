/*
 * Receiver filter for app reload broadcasts, built from one action name or from several.
 */
package com.prirero.android.appreload;

import android.content.IntentFilter;

import com.prirero.android.prirero.android.metadata.BroadcastActions;

import java.util.Collection;

/**
 * Matches the {@link AppReloadIntent}s sent under the given name, or under any of the given
 * names (for example a data source's ReloadTriggers).
 */
public class AppReloadFilter extends IntentFilter {

    public AppReloadFilter(String name) {
        super(name);
        // Required because an intent only matches a filter that holds every category the intent
        // carries, and every AppReloadIntent carries this one.
        addCategory(BroadcastActions.AppReload.CATEGORY);
    }

    public AppReloadFilter(Collection<String> names) {
        super();
        for (String name : names) {
            addAction(name);
        }
        addCategory(BroadcastActions.AppReload.CATEGORY);
    }
}
