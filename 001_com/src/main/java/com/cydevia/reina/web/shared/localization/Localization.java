/*
 * Static facade that forwards every lookup to the replaceable provider field. The default provider
 * translates nothing: it returns the key itself, followed by each parameter prefixed with ";", so
 * getString("a.b", 1, null) gives "a.b;1;".
 */
package com.cydevia.reina.web.shared.localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Localization {

    /**
     * Public, static and not final, so assigning another provider changes the result of every
     * static method here from then on.
     */
    public static ILocalizationProvider provider = new AbstractLocalizationProvider(false) {

        public String getMessage(String key) {
            return getFakeMessage(key, null);
        }

        public String getMessage(String key, List params) {
            return getFakeMessage(key, params);
        }

        @NotNull
        private String getFakeMessage(@NotNull String key, @Nullable List params) {
            StringBuilder builder = new StringBuilder(key);
            if (params != null) {
                for (Object param : params) {
                    builder.append(";");
                    // Each element must be a String or this cast fails; the varargs getString
                    // converts its values to strings before they arrive here.
                    String string = (String) param;
                    builder.append(string);
                }
            }
            return builder.toString();
        }

        protected Map<String, String> getLocalizedData() {
            // No translations are available here, so no key is ever reported as existing.
            return Collections.EMPTY_MAP;
        }
    };

    public static String getString(String key) {
        return provider.getMessage(key);
    }

    /**
     * Get message from properties associated with the specific key
     * with substitution of placeholders to input parameters.
     *
     * @return localized message
     */
    public static String getString(String key, Object... paramArray) {
        List<String> parameters = new ArrayList<String>();
        for (Object param : Arrays.asList(paramArray)) {
            // Null values become "" rather than "null"; every other value goes through toString.
            parameters.add(param == null ? "" : param.toString());
        }
        return provider.getMessage(key, parameters);
    }

    /**
     * A List argument selects this overload rather than the varargs one, so its elements are
     * passed on without conversion.
     */
    public static String getString(String key, List params) {
        return provider.getMessage(key, params);
    }

    public static String getStringWithSpace(String key) {
        return " " + getString(key);
    }

    public static String getStringWighSpace(String key, String param1) {
        return " " + getString(key, param1);
    }

    public static boolean keyExists(String key) {
        return provider.keyExists(key);
    }
}
