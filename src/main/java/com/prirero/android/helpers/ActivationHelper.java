/*
 * Loads the activation configuration and caches its translations for translateBranding.
 * loadActivationInfoWithCachedi18n fetches the remote activation pages for the app branding. If
 * the request, the parsing or the page list fails, it shows toast 1720 and reads the bundled
 * login_conf_fallback.json asset. Every successful parse passes through
 * convertToActivationInfoWithCachedi18n, which stores the i18n map in static state.
 */
package com.prirero.android.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.AppService;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.models.ActivationInfo;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ActivationHelper {
    private static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    private static final String TAG = ActivationHelper.class.getSimpleName();

    /**
     * Holds the i18n map of the last activation info that was parsed; null until a parse succeeds.
     */
    private static Map<String, Object> mActivationI18n;

    @SuppressWarnings("unchecked")
    public static ActivationInfo loadActivationInfoWithCachedi18n() throws IOException {
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(AppService.getActivationPages(mApp.getAppBranding()));
        ActivationInfo activationInfo;

        try {
            Response response = remoteUrlLoader.get();
            activationInfo = convertToActivationInfoWithCachedi18n(response.body().byteStream());
            // Throwing here sends a response that has no pages down the same fallback path as a
            // network or parsing failure.
            if (activationInfo.pages == null) {
                throw new Exception("no pages from the api");
            }
        } catch (Exception e) {

            PrireRoLog.w(TAG, "Unable to load login config [1720]", e);
            ErrorUiNotifier.toast(1720, "activation.login_conf_failed");
            // Errors from reading the fallback asset are not caught here, so they reach the caller
            // as IOException.
            activationInfo = getLoginConfigurationFallbackWithCachedi18n();
        }
        return activationInfo;
    }

    public static ActivationInfo getLoginConfigurationFallbackWithCachedi18n() throws IOException {
        // Clearing the cache first means that if the fallback fails to parse, translateBranding
        // returns "" rather than translations from an earlier load.
        mActivationI18n = null; // Let's clean it up before we check if the loaded content is fine.
        InputStream is = mApp.getResources().getAssets().open("login_conf_fallback.json");
        return convertToActivationInfoWithCachedi18n(is);
    }

    private static void cacheActivationi18n(ActivationInfo activationInfo) {
        mActivationI18n = activationInfo.i18n;
    }

    private static ActivationInfo convertToActivationInfoWithCachedi18n(InputStream input) throws IOException {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
        ActivationInfo activationInfo = mapper.readValue(input, ActivationInfo.class);
        input.close();

        cacheActivationi18n(activationInfo);

        return activationInfo;
    }

    public static String translateBranding (String input) {
        // Looks the input up in the cached map using the system language; gives "" until
        // activation info has been parsed.
        return mActivationI18n == null ? "" : TrHelper.getInstance().findWithSystemLanguage(input, mActivationI18n);
    }
}
