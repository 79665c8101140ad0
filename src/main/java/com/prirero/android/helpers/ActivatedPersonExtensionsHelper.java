/*
 * Loads the data sources that back activated-person extensions and keeps them current. For each
 * named source, updateActivatedPersonExtensionsAndRegisterListeners loads the data at once and
 * registers a local broadcast receiver. That receiver reloads the source when one of its reload
 * triggers fires. Each load passes its rows to both RenderValues and AsActPax under the extension
 * name. Registered receivers are kept in a static list until clearListeners unregisters them all.
 */
package com.prirero.android.helpers;

import android.content.BroadcastReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.appscripts.context.AsActPax;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivatedPersonExtensionsHelper {

    protected static final ServiceManager mSmgr = ServiceManager.getInstance();

    /**
     * Static, so it collects receivers across every call until clearListeners empties it.
     */
    protected static List<BroadcastReceiver> singleDsUpdateReceivers = new ArrayList<>();

    protected final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    /**
     * Calling this twice without clearListeners in between registers a second receiver per name,
     * and both then reload on each trigger.
     */
    public static void updateActivatedPersonExtensionsAndRegisterListeners(Map<String, DataSource> dsValues) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        for (Map.Entry<String, DataSource> dataSourceEntry : dsValues.entrySet()) {
            // we have to declare it final because we use it in closure
            final String name = dataSourceEntry.getKey();
            final DataSource dataSource = dataSourceEntry.getValue();
            // The loader is keyed "activatedPersonExtension/<name>", so a source named "team" uses
            // "activatedPersonExtension/team".
            final SourceLoader sourceLoader = SourceLoader.forDataSource(dataSource, "activatedPersonExtension/" + name);
            loadSource(name, sourceLoader, dataSource.isRawResponse());
            // Captures the same loader and flags as the first load, so each reload repeats exactly
            // the same request.
            BaseAppReloadReceiver singleDsUpdateReceiver = new SimpleDelayedAppReloadReceiver() {
                @Override
                protected void onReloadTriggered() {
                    ActivatedPersonExtensionsHelper.loadSource(name, sourceLoader, dataSource.isRawResponse());
                }
            };
            singleDsUpdateReceivers.add(singleDsUpdateReceiver);
            broadcastManager.registerReceiver(singleDsUpdateReceiver,
                    new AppReloadFilter(dataSource.getReloadTriggers()));
        }
    }

    /**
     * The result arrives through the consumer callback, so the mappings are updated whenever the
     * loader delivers rather than when this method returns.
     */
    protected static void loadSource(final String extensionName, SourceLoader sourceLoader, final boolean rawResponse) {
        sourceLoader.loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> mapList) {
                // A null or empty result leaves the earlier mapping for this extension in place.
                if (mapList != null && !mapList.isEmpty()) {
                    // With raw responses only the "rows" value of each element is published, and
                    // elements without "rows" are skipped.
                    if (rawResponse) {
                        for (Map<String, Object> mapListElement : mapList) {
                            if (mapListElement.containsKey("rows")) {
                            	RenderValues.addActivatedPersonExtensionMapping(extensionName, mapListElement.get("rows"));
                                AsActPax.addActivatedPersonExtensionProperty(extensionName, mapListElement.get("rows"));
                            }
                        }
                    } else {
                        RenderValues.addActivatedPersonExtensionMapping(extensionName, mapList);
                        AsActPax.addActivatedPersonExtensionProperty(extensionName, mapList);
                    }
                }
            }
        });
    }

    /**
     * Unregisters each receiver and then empties the list, so a later registration starts from no
     * receivers.
     */
    public static void clearListeners(){
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        for (BroadcastReceiver singleDsUpdateReceiver : singleDsUpdateReceivers) {
            broadcastManager.unregisterReceiver(singleDsUpdateReceiver);
        }
        singleDsUpdateReceivers.clear();
    }
}
