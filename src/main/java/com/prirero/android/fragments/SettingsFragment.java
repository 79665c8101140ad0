/*
 * Shows the app settings screen from R.xml.app_settings and reacts to preference changes while it
 * is visible: a console logs change reloads the logging preferences, and a change to the override
 * switch or URL pushes the resulting URL into DirectoryService and refreshes the URL field's
 * summary. The listener is registered in onResume and removed in onPause, so changes made while
 * paused are not applied here.
 */
package com.prirero.android.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;
import com.prirero.android.utils.PrireRoLog;

/**
 * App settings (prirero://openappsettings): console logs and the directory service override. The
 * values live in the default shared preferences (keys in PreferenceKeys); the override is applied
 * to DirectoryService as soon as it changes, and again at every start by the application.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected static final String TAG = SettingsFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_settings);
        // The summary is set at creation too, since the listener only fires on later changes.
        updateDsUrlSummary(getPreferenceManager().getSharedPreferences());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added on top of the current screen, so it needs its own background and must not let
        // touches through.
        view.setBackgroundColor(Color.WHITE);
        view.setClickable(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(TrHelper.getInstance().find("settings.title"));
        }
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (PreferenceKeys.CONSOLE_LOGS.equals(key)) {
            PrireRoLog.loadLogsPrefs();
        } else if (PreferenceKeys.DS_OVERRIDE_ENABLED.equals(key) || PreferenceKeys.LAST_DS_OVERRIDE_URL.equals(key)) {
            applyDsOverride(prefs);
            updateDsUrlSummary(prefs);
        }
    }

    protected void applyDsOverride(SharedPreferences prefs) {
        // The switch off gives null even when a URL is saved; the switch on with no saved URL also
        // gives null.
        String customDsUrl = prefs.getBoolean(PreferenceKeys.DS_OVERRIDE_ENABLED, false)
                ? prefs.getString(PreferenceKeys.LAST_DS_OVERRIDE_URL, null)
                : null;
        DirectoryService.setCustomDsUrl(customDsUrl);
        PrireRoLog.i(TAG, "Directory service: " + DirectoryService.getDirectoryServiceUrl());
    }

    protected void updateDsUrlSummary(SharedPreferences prefs) {
        EditTextPreference dsUrl = (EditTextPreference) findPreference(PreferenceKeys.LAST_DS_OVERRIDE_URL);
        String url = prefs.getString(PreferenceKeys.LAST_DS_OVERRIDE_URL, null);
        // A missing or empty URL shows DEFAULT_DS instead of a blank summary; a saved URL is shown
        // whether or not the switch is on.
        dsUrl.setSummary(Strings.isNullOrEmpty(url) ? DirectoryService.DEFAULT_DS : url);
    }
}
