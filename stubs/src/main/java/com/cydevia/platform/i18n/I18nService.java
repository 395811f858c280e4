// Stand-in for the host platform's localization service: the texts of the resource bundle "localization" on the class path.
package com.cydevia.platform.i18n;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class I18nService {

    private I18nService() {
    }

    /** The texts by key, under the locale of the bundle (English); none, under the platform's locale, where the bundle is missing. */
    public static Map<Locale, Map<String, String>> getAllLocalizations() {
        Map<Locale, Map<String, String>> result = new HashMap<Locale, Map<String, String>>();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("localization", Locale.ENGLISH);
            Map<String, String> texts = new HashMap<String, String>();
            for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                texts.put(key, bundle.getString(key));
            }
            result.put(Locale.ENGLISH, texts);
        } catch (MissingResourceException e) {
            // no texts, under the locale the platform reports
            result.put(Localization.getLocale(), new HashMap<String, String>());
        }
        return result;
    }
}
