/*
 * Resolves translation keys against nested translation maps: the dot-separated key path leads
 * either straight to a string or to a map of language codes. Every public find method funnels into
 * findInner. findInner walks the path with getNodeOnPath and then picks a language: either the
 * requested one, or the device and event language rules of getStringByCurrentOrEventLocale. A miss
 * always comes back as the raw key, and findNative relies on that to detect misses and fall
 * through to the next section. The event's allowed languages are cached in a static list, with the
 * device language moved to the front, until cleanAllowedLanguage clears it.
 */
package com.prirero.android.helpers;

import android.util.Pair;

import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * In tr document all translations are organized as a hierarchical map structure:
 * the dot-separated key path (ex. catalog.item) leads to a map of language codes (ex. en, es)
 * to the translation itself, or directly to a translation string.
 */

public final class TrHelper {

	/**
	 * Application singleton, used for the active event and the bundled translation document.
	 */
	private final PrireRoApplication mApp;
	/**
	 * Static cache filled lazily by getAllowedLanguages; it stays null while no event is active.
	 */
	private static List<String> allowedLanguages;
	public static final TrHelper instance = new TrHelper();

	private TrHelper() {
		mApp = PrireRoApplication.getInstance();
	}

	public String find(String rawTranslationKey) {
		return findInner(rawTranslationKey, getGlobalTrDocument());
	}

	public String findBundled(String rawTranslationKey) {
		return findInner(rawTranslationKey, mApp.getBundledTrDocument());
	}

	public String find(String rawTranslationKey, Map<String, Object> translationTreeRoot) {
		return findInner(rawTranslationKey, translationTreeRoot);
	}

	private String findInner(String rawTranslationKey, Map<String, Object> translationTreeRoot) {
		return findInner(rawTranslationKey, translationTreeRoot, null);
	}

	private String findInner(String rawTranslationKey, Map<String, Object> translationTreeRoot, String preferredLanguageCode) {
		return findInner(rawTranslationKey, translationTreeRoot, preferredLanguageCode, false);
	}

	/**
	 * An empty or null key gives "", and a missing or empty tree gives the key itself. For
	 * "catalog.item", the path is walked to a node. A string leaf is returned as is, whatever the
	 * language. A language map is resolved by the preferred code when one is given, or by the
	 * locale rules otherwise. If that resolution yields null, the raw key is returned.
	 */
	private String findInner(String rawTranslationKey, Map<String, Object> translationTreeRoot, String preferredLanguageCode, boolean searchInSystemLocale) {
		String translatedString;
		if (Strings.isNullOrEmpty(rawTranslationKey)) {
			return "";
		}

		if ((translationTreeRoot == null) || translationTreeRoot.isEmpty()) {
			return rawTranslationKey;
		}

		// The dot is escaped because split takes a regular expression; an unescaped "." would
		// match every character.
		String[] lookUpPath = rawTranslationKey.split("\\.");
		Pair<Map<String, Object>, String> translationNode = getNodeOnPath(lookUpPath, translationTreeRoot);

		// We will return raw word if corresponding translation can not be found.
		if (translationNode == null) {
			return rawTranslationKey;
		}

		if (translationNode.second == null) {
			String foundTranslation;
			if (preferredLanguageCode == null) {
				foundTranslation = getStringByCurrentOrEventLocale(translationNode.first, searchInSystemLocale);
			} else {
				foundTranslation = getTranslationForLanguage(preferredLanguageCode, translationNode.first);
			}

			if (foundTranslation != null) {
				translatedString = foundTranslation;
			} else {
				translatedString = rawTranslationKey;
			}
		} else {
			translatedString = translationNode.second;
		}
		return translatedString;
	}

	/**
	 * Since getAllowedLanguages moves the device language to the front when the event allows it,
	 * this is the device language in that case, the event's first language otherwise, or the
	 * device language when no event languages exist.
	 */
	public String getCurrentOrEventLanguage() {
		return getAllowedLanguages().isEmpty() ? getDefaultLanguage() : getAllowedLanguages().get(0);
	}

	public String getStringByCurrentOrEventLocale(Map<String, Object> languageCodesWithTranslation) {
		return getStringByCurrentOrEventLocale(languageCodesWithTranslation, false);
	}

	// choose correct translation from languageCodesWithTranslation using current phone locale / active event langs.
	// without event languages (or when requested) fall back from the system language to english.
	public String getStringByCurrentOrEventLocale(Map<String, Object> languageCodesWithTranslation, boolean searchInSystemLocale) {
		String foundTranslation;
		// With no event languages, or when the system locale is requested, the choice is the
		// device language with English as fallback; otherwise the first event language present in
		// the map wins.
		if (getAllowedLanguages().isEmpty() || searchInSystemLocale) {
			foundTranslation = getStringBySystemOrEnglishLocale(languageCodesWithTranslation);
		} else {
			foundTranslation = getStringBySystemOrAllowedLocale(languageCodesWithTranslation);
		}

		return foundTranslation;
	}

	public String findWithProvidedLanguage(String rawTranslationKey, Map<String, Object> translationTreeRoot, String preferredLanguage) {
		return findInner(rawTranslationKey, translationTreeRoot, preferredLanguage);
	}

	public String findWithProvidedLanguage(String rawTranslationKey, String preferredLanguage) {
		return findInner(rawTranslationKey, getGlobalTrDocument(), preferredLanguage);
	}

	public String findWithSystemLanguage(String rawTranslationKey, Map<String, Object> translationTreeRoot) {
		return findInner(rawTranslationKey, translationTreeRoot, null, true);
	}

	/**
	 * Looks the key up only inside the global document's section named navKey; if that section is
	 * absent, the tree is null and the raw key comes back.
	 */
	public String findNative(String rawKey, String navKey) {
		Map<String, Object> globalDocNavTypeSection = (Map<String, Object>) getGlobalTrDocument().get(navKey);
		return findInner(rawKey, globalDocNavTypeSection);
	}

	/**
	 * Search order: the root of the overrides map, then its navKey section, then the navKey
	 * section of the global document. A miss is detected by the result equalling the raw key, so a
	 * translation whose text equals its own key also counts as a miss and falls through.
	 */
	public String findNative(String rawKey, String navKey, Map<String, Object> overridesSection) {
		String resultFromOverridesWithNavType;
		if ((overridesSection != null) && !overridesSection.isEmpty()) {
			// Look up in groups override section first
			resultFromOverridesWithNavType = findInner(rawKey, overridesSection);
			if (!resultFromOverridesWithNavType.equals(rawKey)) {
				return resultFromOverridesWithNavType;
			}

			// Otherwise look up specific nav type section in groups section.
			resultFromOverridesWithNavType = findInner(rawKey, (Map<String, Object>) overridesSection.get(navKey));
			if (!resultFromOverridesWithNavType.equals(rawKey)) {
				return resultFromOverridesWithNavType;
			}
		}

		// Fallback global tr document case.
		resultFromOverridesWithNavType = findNative(rawKey, navKey);
		return resultFromOverridesWithNavType;
	}

	/**
	 * Same lookup as findNative, restricted to the global document's "static" section.
	 */
	public String findStatic(String rawKey) {
		Map<String, Object> docStaticSection = (Map<String, Object>) getGlobalTrDocument().get("static");
		return findInner(rawKey, docStaticSection);
	}

	// translation for the provided language from the per-language map, or null without a language
	public String getTranslationForLanguage(String preferredLanguage, Map<String, Object> perLanguageTranslations) {
		// A null language yields null without touching the map; otherwise the map value is
		// converted by CouchTyper.toString with null as the default.
		return preferredLanguage != null ? CouchTyper.toString(perLanguageTranslations.get(preferredLanguage), null) : null;
	}

	// Picks the first allowed event language that has a translation.
	public String getStringBySystemOrAllowedLocale(Map<String, Object> perLanguageTranslations) {
		Set<String> availableForTranslationLanguages = perLanguageTranslations.keySet();
		String appropriateTranslationLanguageCode = null;
		// Allowed languages are checked in their stored order, so the device language wins when
		// the event allows it. When no allowed language appears in the map, the code stays null
		// and the result is null.
		for (String availableForEventLanguage : getAllowedLanguages()) {
			if (availableForTranslationLanguages.contains(availableForEventLanguage)) {
				appropriateTranslationLanguageCode = availableForEventLanguage;
				break;
			}
		}

		return getTranslationForLanguage(appropriateTranslationLanguageCode, perLanguageTranslations);
	}

	/**
	 * Uses the device language when the map has it, and otherwise the code of Locale.US, "en"; if
	 * "en" is absent too, the lookup for "en" is still made.
	 */
	public String getStringBySystemOrEnglishLocale(Map<String, Object> languageCodesWithTranslation) {
		Set<String> availableForTranslationLanguages = languageCodesWithTranslation.keySet();
		String appropriateTranslationLanguageCode;
		String defaultLanguage = getDefaultLanguage();

		if (availableForTranslationLanguages.contains(defaultLanguage)) {
			appropriateTranslationLanguageCode = defaultLanguage;
		} else {
			appropriateTranslationLanguageCode = Locale.US.getLanguage();
		}

		return getTranslationForLanguage(appropriateTranslationLanguageCode, languageCodesWithTranslation);
	}

	/**
	 * Pairs a Chinese language code used by translation documents with a Java locale;
	 * getDefaultLanguage uses these pairs to turn a Chinese device locale into a document code.
	 */
	public enum ChineseEquivalents {
		SIMPLIFIED_CHINESE("zh-Hant", Locale.TRADITIONAL_CHINESE),
		TRADITIONAL_CHINESE("zh-Hans", Locale.SIMPLIFIED_CHINESE);

		public final String prireroChineseCode;
		public final Locale javaChineseLocale;

		ChineseEquivalents(String prireroChineseCode, Locale javaChineseLocale) {
			this.prireroChineseCode = prireroChineseCode;
			this.javaChineseLocale = javaChineseLocale;
		}
	}

	/**
	 * A non-Chinese default, for example Spanish, gives its plain language code "es". For a
	 * Chinese default, the result is the TRADITIONAL_CHINESE constant's code when the locale
	 * equals that constant's Java locale. Any other Chinese locale gives the SIMPLIFIED_CHINESE
	 * constant's code.
	 */
	public String getDefaultLanguage() {
		Locale defaultLocale = Locale.getDefault();
		String systemLanguage = !Locale.CHINESE.getLanguage().equals(defaultLocale.getLanguage())
								? defaultLocale.getLanguage()
								: defaultLocale.equals(ChineseEquivalents.TRADITIONAL_CHINESE.javaChineseLocale)
								? ChineseEquivalents.TRADITIONAL_CHINESE.prireroChineseCode
								: ChineseEquivalents.SIMPLIFIED_CHINESE.prireroChineseCode;
		return systemLanguage;
	}

	public List<String> getAllowedLanguages() {
		// Locking on the singleton makes the check, the reorder and the assignment one step across
		// threads.
		synchronized (instance) {
			if (allowedLanguages == null) {
				PrireRoEvent lActiveEvent = mApp.getActiveEvent();
				// The empty result is not cached, so the list is built on the first call after an
				// event becomes active.
				if (lActiveEvent == null) {
					return Collections.emptyList();
				}
				List<String> eventAllowedLanguages = lActiveEvent.getEventDoc().getAllowedLanguages();
				String defaultLanguage = getDefaultLanguage();
				// Moves the device language to index 0, for example [es, en, de] on an English
				// device becomes [en, es, de]; the order of the others is kept.
				if (eventAllowedLanguages.contains(defaultLanguage)) {
					eventAllowedLanguages.remove(defaultLanguage);
					eventAllowedLanguages.add(0, defaultLanguage);
				}
				allowedLanguages = eventAllowedLanguages;
			}
			return allowedLanguages;
		}
	}


	/**
	 * Forces the next getAllowedLanguages call to rebuild the list, for example after the active
	 * event changes.
	 */
	public void cleanAllowedLanguage() {
		allowedLanguages = null;
	}

	/**
	 * Prefers the active event's translation document and falls back to the bundled one when there
	 * is no event or it has no document.
	 */
	public Map<String, Object> getGlobalTrDocument() {
		PrireRoEvent activeEvent = mApp.getActiveEvent();
		return (activeEvent != null && activeEvent.getTranslationDocument() != null)
			   ? activeEvent.getTranslationDocument()
			   : mApp.getBundledTrDocument();
	}

	public static synchronized TrHelper getInstance() {
		return instance;
	}

	/**
	 * Descends one path segment per step. For ["catalog","item"] and {catalog:{item:{en:"Item"}}},
	 * it returns (the en map, null). If "catalog" holds a string, it returns (null, that string)
	 * at once, even though "item" remains. A missing key or a non-map, non-string value gives
	 * null, and so does an empty path such as the one from the key ".".
	 */
	private Pair<Map<String, Object>, String> getNodeOnPath(String[] path, Map<String, Object> node) {
		for (int searchDepth = path.length; searchDepth > 0; searchDepth--) {
			if (!node.containsKey(path[path.length - searchDepth])) {
				return null;
			}

			Object tmp = node.get(path[path.length - searchDepth]);
			if (!(tmp instanceof Map)) {
				if (tmp instanceof String) {
					return new Pair<Map<String, Object>, String>(null, (String) tmp);
				} else {
					return null;
				}
			}
			node = (Map<String, Object>) tmp;
			if (searchDepth == 1) {
				return new Pair<Map<String, Object>, String>(node, null);
			}
		}
		return null;
	}
}
