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

    /** The texts by key, under the platform's locale (Localization.getLocale()); none where the bundle is missing. */
    public static Map<Locale, Map<String, String>> getAllLocalizations() {
        Map<Locale, Map<String, String>> result = new HashMap<Locale, Map<String, String>>();
        Map<String, String> texts = new HashMap<String, String>();
        result.put(Localization.getLocale(), texts);
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("localization", Locale.ENGLISH);
            for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                texts.put(key, bundle.getString(key));
            }
        } catch (MissingResourceException e) {
            // no texts
        }
        return result;
    }
}
