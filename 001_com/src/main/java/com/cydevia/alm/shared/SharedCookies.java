/*
 * Declares cookie access for shared code: read, write with an expiry, refresh, remove, and value
 * splitting. Listeners can be registered per cookie name or per list of names. They are told
 * separately when a value changes, is set or is removed.
 */
package com.cydevia.alm.shared;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface SharedCookies {

    String getCookie(String cookieName);

    void setCookie(String cookieName, String value, Date expire);

    void refreshCookie(String cookieName, Date expire);

    void removeCookie(String cookieName);

    /**
     * The two overloads differ only in watching one name or a list of names with the same
     * listener.
     */
    void addListener(String cookieName, CookieListener listener);

    void addListener(List<String> cookiesNames, CookieListener listener);

    void removeListener(CookieListener listener);

    Map<String, String> splitCookie(String cookieValue, String stringToSplit);

    public interface CookieListener {
        void cookieChanged(String cookieName, String value);

        void cookieSet(String cookieName, String value);

        void cookieRemoved(String cookieName);
    }
}
