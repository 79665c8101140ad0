/*
 * Exposes translation to scripts: getters for the current language and the device locale, plus tr
 * for string keys and trdata for per-language data objects. Both lookups first try the language
 * passed in, or the current or event language when none is given. If that lookup finds nothing,
 * they retry once in a fallback language, which defaults to English.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TrHelper;

import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Allows App Scripts to use PrireRo internationalization features.
 */
@SuppressWarnings("unused")
public class AsInternationalization extends AsScriptableObject {

    private static final long serialVersionUID = -8607995161437588063L;

    /**
     * Used by both lookups. getLanguage asks TrHelper.getInstance() again for each call.
     */
    private final TrHelper mTrHelper = TrHelper.getInstance();

    @JSGetter
    public String getLanguage() {
        return TrHelper.getInstance().getCurrentOrEventLanguage();
    }

    @JSGetter
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    @JSFunction
    public Object tr(Object input, Object lang, Object fallback) {
         /* ignore translation if not string */
        if (input instanceof String == false) return input;
        // Reached only for strings. The string itself is the lookup key.
        String key = CouchTyper.toString(input);

        // A null or undefined argument keeps these defaults. Locale.ENGLISH.getLanguage() gives
        // "en".
        String lookupLang = getLanguage();
        String fallbackLang = Locale.ENGLISH.getLanguage();

        if (!isNullOrUndefined(lang)) lookupLang = CouchTyper.toString(lang);
        if (!isNullOrUndefined(fallback)) fallbackLang = CouchTyper.toString(fallback);

        /* fallback to the fallback language if no tr exists for given lang */
        String result = mTrHelper.findWithProvidedLanguage(key, lookupLang);

        // A result equal to the key counts as no translation for lookupLang. Whatever the fallback
        // lookup returns is then the result.
        if (result.equals(key))
            result = mTrHelper.findWithProvidedLanguage(key, fallbackLang);

        return result;
    }

    @JSFunction
    public Object trdata(Object input, Object lang, Object fallback) {
        /* ignore translation if not data object */
        if (input instanceof NativeObject == false) return input;

        Map<String, Object> data = CouchTyper.toMap(input);

        String lookupLang = getLanguage();
        String fallbackLang = Locale.ENGLISH.getLanguage();

        if (!isNullOrUndefined(lang)) lookupLang = CouchTyper.toString(lang);
        if (!isNullOrUndefined(fallback)) fallbackLang = CouchTyper.toString(fallback);

        /* fallback to the fallback language if no tr exists for given lang */
        Object result = mTrHelper.getTranslationForLanguage(lookupLang, data);

        // A null result means the data object has no entry for lookupLang. The fallback result may
        // also be null and is returned unchanged.
        if (result == null)
            result = mTrHelper.getTranslationForLanguage(fallbackLang, data);

        return result;
    }
}
