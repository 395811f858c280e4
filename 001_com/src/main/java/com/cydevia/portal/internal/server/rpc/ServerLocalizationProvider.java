/*
 * Supplies localization maps from a fixed locale-to-map table and picks the map by a per-thread
 * locale. That locale defaults to the one Localization reported when the provider was built, and
 * setThreadLocale can change it for each thread.
 */
package com.cydevia.portal.internal.server.rpc;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.reina.web.shared.localization.AbstractLocalizationProvider;

import java.util.Locale;
import java.util.Map;

public class ServerLocalizationProvider extends AbstractLocalizationProvider {

    private final Map<Locale, Map<String, String>> allLocalizationData;

    /**
     * The default locale is captured once, when this ThreadLocal is created along with the
     * provider, and every thread that has not set its own locale gets it.
     */
    private final class ThreadLocalExt extends ThreadLocal<Locale> {
        public ThreadLocalExt() {
        }

        final Locale locale = Localization.getLocale();

        @Override
        protected Locale initialValue() {
            return locale;
        }
    }

    private final ThreadLocal<Locale> localeTL = new ThreadLocalExt();
    
    public ServerLocalizationProvider(Map<Locale, Map<String, String>> allLocalizations, boolean showExternalization) {
        super(showExternalization);
        allLocalizationData = allLocalizations;
    }

    @Override
    public Map<String, String> getLocalizationMapForLocale(Object locale) {
        // Returns null for a locale with no entry in the table.
        return allLocalizationData.get(locale);
    }
    
    /**
     * Sets the locale used for the current thread.
     * @param locale the locale for the current thread
     */
    public void setThreadLocale(Locale locale) {
        localeTL.set(locale);
    }
    
    @Override
    public Locale getThreadLocale() {
        return localeTL.get();
    }

    @Override
    protected Map<String, String> getLocalizedData() {
        return getLocalizationMapForLocale(getThreadLocale());
    }

}
