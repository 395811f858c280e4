package com.cydevia.reina.web.shared.localization;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Message lookup contract used through the static Localization facade. The List parameters of
 * getMessage fill placeholders in order.
 */
public interface ILocalizationProvider {
    /**
     * Returns string value of message associated
     * with the specified key and locale.
     *
     * @param key - message key
     * @return localized message or an exception message
     * when the message was not found for the locale and key.
     */
    public String getMessage(String key);

    /**
     * Returns string value of message associated
     * with the specified key and locale with substitution of placeholders to input parameters.
     *
     * @param key    - message key
     * @param params - placeholder parameters
     * @return localized message or an exception message
     * when the message was not found for the locale and key.
     */
    public String getMessage(String key, List params);

    public String getDate(Date date);

    /**
     * @param key message key for lookup
     * @return true if exists message for a defined key and false otherwise
     */
    public boolean keyExists(String key);

    /**
     * Returns locale.
     *
     * @return locale
     */
    public Object getThreadLocale();

    /**
     * Set locale.
     *
     * @param locale to set
     */
    public void setThreadLocale(Object locale);

    public Map<String, String> getLocalizationMapForLocale(Object locale);
}
