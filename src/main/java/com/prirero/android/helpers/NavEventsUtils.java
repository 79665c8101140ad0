/*
 * Runs navigation events and action strings by broadcasting them. Each target is rendered as a
 * Mustache template against the given render values, then sent as a local broadcast whose "target"
 * extra holds the rendered text. Every list overload loops into runEvent, which is the method that
 * broadcasts. Overloads without a context use the application instance, and the one without values
 * passes a new RenderValues.
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.RenderValues;

import java.util.List;

public class NavEventsUtils {
    private static final String TAG = NavEventsUtils.class.getSimpleName();

    private NavEventsUtils() {

    }

    public static void runEvents(List<NavEvent> navEvents, RenderValues mappingValues, Context ctx) {
        runEvents(navEvents, null, mappingValues, ctx);
    }

    public static void runEvents(List<NavEvent> navEvents, NavEvent.NavEventType typeFilter, RenderValues mappingValues, Context ctx) {
        // A null list does nothing, and an empty list sends nothing.
        if (navEvents==null) return;

        for (NavEvent navEvent : navEvents) {
            // A null filter runs every event; otherwise events whose type differs by != are
            // skipped.
            if (typeFilter!=null && navEvent.getType()!=typeFilter) continue;
            runEvent(mappingValues, ctx, navEvent.getTarget());
        }
    }

    public static void runEvent(RenderValues mappingValues, Context ctx, String targetTemplate) {
        // A null or empty template, or a failed render, yields "", and the broadcast is still sent
        // with that empty target.
        String target = MustacheHelper.execute(targetTemplate, mappingValues);

        //then broadcast the rendered target to have the function executed
        final String ACTION = "com.prirero.android.EXECUTE_PRIRERO_FUNCTION";
        Intent intent = new Intent(ACTION);
        intent.putExtra("target", target);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void runAction(String action, RenderValues mappingValues) {
        runEvent(mappingValues, PrireRoApplication.getInstance(), action);
    }

    public static void runActions(List<String> actions) {
        runActions(actions, new RenderValues(), PrireRoApplication.getInstance());
    }

    public static void runActions(List<String> actions, RenderValues mappingValues) {
        runActions(actions, mappingValues, PrireRoApplication.getInstance());
    }

    public static void runActions(List<String> actions, RenderValues mappingValues, Context ctx) {
        if (actions==null) return;

        for (String action : actions) {
            runEvent(mappingValues, ctx, action);
        }
    }
}
