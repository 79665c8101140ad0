/*
 * Broadcast intent naming what changed, tagged with the app reload category.
 */
package com.prirero.android.appreload;

import android.content.Intent;

import com.prirero.android.prirero.android.metadata.BroadcastActions;

/**
 * A local broadcast telling reload receivers that something they may show changed. Its action is
 * a name: a changed document's id or fp_type, a timer ("1min_timer") or an in-app notice name;
 * the app reload category sets it apart from the app's other broadcasts. An
 * {@link AppReloadFilter} built from the same name receives it.
 */
public class AppReloadIntent extends Intent {

    public AppReloadIntent(String name) {
        super(name);
        // Only filters holding this category match, so other receivers registered for the same
        // action string ignore it.
        addCategory(BroadcastActions.AppReload.CATEGORY);
    }
}
