// Stand-in for the host platform's localization: texts come from the resource bundle "localization" on the class path when it has the key; otherwise the key itself stands for the text.
package com.cydevia.platform.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Localization {

    private static final String BUNDLE = "localization";

    public Localization() {
    }

    public static String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** The text of the key with {0}, {1} … replaced by the arguments; without a text, the key followed by the arguments. */
    public static String getString(String key, String... args) {
        String text = getString(key);
        if (text.equals(key) && args != null && args.length > 0) {
            return key + " " + String.join(", ", args);
        }
        return MessageFormat.format(text, (Object[]) args);
    }

    /** As getString(String, String...) for arguments of any type. */
    public static String getString(String key, Object... args) {
        String text = getString(key);
        if (text.equals(key) && args != null && args.length > 0) {
            StringBuilder sb = new StringBuilder(key);
            for (int i = 0; i < args.length; i++) {
                sb.append(i == 0 ? " " : ", ").append(args[i]);
            }
            return sb.toString();
        }
        return MessageFormat.format(text, args);
    }

    public static boolean keyExists(String key) {
        return !getString(key).equals(key);
    }

    /** Whether texts are shown with their keys (to find where a text comes from): setting alm.i18n.showExternalized. */
    public static boolean isShowExternalized() {
        return Boolean.getBoolean("alm.i18n.showExternalized");
    }

    /** The locale of the texts: the bundle's, the default locale where there is no bundle. */
    public static java.util.Locale getLocale() {
        try {
            return ResourceBundle.getBundle(BUNDLE).getLocale();
        } catch (MissingResourceException e) {
            return java.util.Locale.getDefault();
        }
    }
}
