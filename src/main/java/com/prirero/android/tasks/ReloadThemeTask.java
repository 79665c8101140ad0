/*
 * Reloads the visual theme of the active event from the theme document in its local database. The
 * document is read as JSON and wrapped in an EventTheme. The shared ThemeHelper's font cache is
 * cleared, and the new theme is loaded into the helper. A local broadcast then tells listeners
 * that the theme changed.
 */
package com.prirero.android.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.InputStream;

public class ReloadThemeTask extends LocalDbTask<PrireRoEvent, Void, Void> {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    @Override
    protected Void doInBackground(final PrireRoEvent... params) throws Exception {
        ThemeHelper currentThemeHelper = ThemeHelper.getInstance();

        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        // The event comes from the application's active event; the task's parameters are not read.
        PrireRoEvent event = mApp.getActiveEvent();

        String eventDatabaseName = PrireRoApi.getEventLocalDatabaseName(event);
        PrireRoDatabase eventDatabase = mApp.getDeviceServer().openDatabase(eventDatabaseName, true);

        // Builds the URL of the document with id theme inside the event's local database.
        UrlBuilder theme_url = eventDatabase.getUrlBuilder().pathSegment("theme");

        InputStream stream = eventDatabase.getStream(theme_url, "GET", null, null);
        JsonNode node = mapper.readTree(stream);
        stream.close();

        EventTheme currentTheme = new EventTheme(node, false);

        currentThemeHelper.clearFontCache();
        currentThemeHelper.loadEventTheme(currentTheme);

        // Receivers registered for this action with LocalBroadcastManager learn of the change only
        // after the new theme has been loaded into the helper.
        Intent broadcast = new Intent("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION");
        LocalBroadcastManager.getInstance(PrireRoApplication.getInstance()).sendBroadcast(broadcast);

        return null;
    }
}
