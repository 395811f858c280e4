/*
 * Implements cookie reading, writing and change notification on top of two raw accessors supplied
 * by subclasses. Values longer than 2000 characters are written as numbered pieces (name0, name1,
 * ...) and getCookie joins them back, so callers see one value. Registering the first listener
 * starts a repeating browser task that polls each watched cookie through getCookie; removing the
 * last listener cancels it.
 */
package com.cydevia.alm.shared;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Provides inner logic to implement cookies
 *
 */
public abstract class BaseCookies implements SharedCookies {
    private static final int CHECK_PERIOD_MILLIS = 100;

    // Longer values are split into several numbered cookies
    private static final int MAX_COOKIE_SIZE = 2000;

    /**
     * Maps a cookie name to its listeners; a name is kept only while its list is non-empty, which
     * checkWatchdog relies on.
     */
    private Map<String, List<CookieListener>> listeners = new HashMap<String, List<CookieListener>>();
    /**
     * Holds the last value the polling task saw for each name; a name with no entry counts as
     * unset, so cookies already present when polling starts are reported through cookieSet on the
     * first run.
     */
    private Map<String, String> oldValues = new HashMap<String, String>();

    private SharedTask watchdog;
    private SharedBrowserProxy browserProxy;

    protected abstract String getCookieInternal(String name);

    protected abstract void setCookieInternal(String name, String value, Date expire);

    public BaseCookies(SharedBrowserProxy browserProxy) {
        this.browserProxy = browserProxy;
    }

    private SharedTask createWatchdog() {
        return browserProxy.createTask(new Runnable() {
            @Override
            public void run() {
                for (String cookieName : listeners.keySet()) {
                    String cookieValue = getCookie(cookieName);
                    // Three transitions are reported: absent to present (cookieSet), present with
                    // a different value (cookieChanged) and present to absent (cookieRemoved); an
                    // unchanged value fires nothing.
                    if (cookieValue != null) {
                        if (!oldValues.containsKey(cookieName)) {
                            oldValues.put(cookieName, cookieValue);
                            for (CookieListener listener : listeners.get(cookieName)) {
                                listener.cookieSet(cookieName, cookieValue);
                            }
                        } else if (oldValues.containsKey(cookieName)
                                && !cookieValue.equals(oldValues.get(cookieName))) {
                            oldValues.put(cookieName, cookieValue);
                            for (CookieListener listener : listeners.get(cookieName)) {
                                listener.cookieChanged(cookieName, cookieValue);
                            }
                        }
                    } else {
                        if (oldValues.containsKey(cookieName)) {
                            oldValues.remove(cookieName);
                            for (CookieListener listener : listeners.get(cookieName)) {
                                listener.cookieRemoved(cookieName);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void addListener(String name, CookieListener listener) {
        List<CookieListener> cookieListeners = listeners.get(name);
        if (cookieListeners == null) {
            cookieListeners = new LinkedList<CookieListener>();
            listeners.put(name, cookieListeners);
        }
        // A listener added twice for the same name sits twice in the list and is notified twice.
        cookieListeners.add(listener);

        checkWatchdog();
    }

    @Override
    public void addListener(List<String> nameList, CookieListener listener) {
        for (String name : nameList) {
            addListener(name, listener);
        }
    }

    @Override
    public void removeListener(CookieListener listener) {
        Iterator<Map.Entry<String, List<CookieListener>>> iter = listeners.entrySet().iterator();
        while (iter.hasNext()) {
            List<CookieListener> cookieListeners = iter.next().getValue();
            cookieListeners.remove(listener);
            if (cookieListeners.isEmpty()) {
                iter.remove();
            }
        }
        checkWatchdog();
    }

    private void checkWatchdog() {
        // Starts the polling task only once and cancels it when no name is watched, so an idle
        // instance does not poll.
        if (listeners.isEmpty()) {
            if (watchdog != null) {
                watchdog.cancel();
                watchdog = null;
            }
        } else if (watchdog == null) {
            watchdog = createWatchdog();
            watchdog.scheduleRepeating(CHECK_PERIOD_MILLIS);
        }
    }

    @Override
    public void refreshCookie(String name, Date expire) {
        String value = getCookie(name);
        // Rewriting the current value is what applies the new expiry; a missing cookie stays
        // absent.
        if (value != null) {
            setCookie(name, value, expire);
        }
    }

    @Override
    public Map<String, String> splitCookie(String cookieName, String cookieValue) {
        Map<String, String> result = new HashMap<String, String>();
        String value = cookieValue;
        int index = 0;
        // Cuts the value into 2000-character pieces keyed name0, name1, ...; e.g. 4500 characters
        // give name0 and name1 of 2000 each and name2 of 500.
        while (value != null) {
            if (value.length() > MAX_COOKIE_SIZE) {
                result.put(cookieName + String.valueOf(index), value.substring(0, MAX_COOKIE_SIZE));
                value = value.substring(MAX_COOKIE_SIZE);
                index++;
            } else {
                result.put(cookieName + String.valueOf(index), value);
                value = null;
            }
        }
        return result;
    }

    @Override
    public String getCookie(String cookieName) {
        // Pieces are read only when the plain name is absent and name0 exists, then joined from
        // index 0 up to the first missing index.
        if (getCookieInternal(cookieName) == null && getCookieInternal(cookieName + "0") != null) {
            String actualValue = "";
            int index = 0;
            while (getCookieInternal(cookieName + String.valueOf(index)) != null) {
                String steadValue = getCookieInternal(cookieName + String.valueOf(index));
                actualValue += steadValue;
                ++index;
            }
            return actualValue;
        } else {
            return getCookieInternal(cookieName);
        }
    }

    @Override
    public void setCookie(String name, String value, Date expire) {
        // A value of exactly 2000 characters is still stored under the plain name; 2001 characters
        // split into 2000 plus 1.
        if (value.length() > MAX_COOKIE_SIZE) {
            Map<String, String> cookies = splitCookie(name, value);
            for (String key : cookies.keySet()) {
                setCookie(key, cookies.get(key), expire);
            }
            // Expiring the plain cookie keeps getCookie from preferring it over the new pieces.
            if (getCookieInternal(name) != null) {
                setCookieInternal(name, "", new Date(0));
            }
            // Pieces left from an earlier, longer value are expired from the first unused index
            // upward, e.g. after a 3-piece write name3, name4 and so on until one is missing.
            int index = cookies.size();
            while (getCookieInternal(name + String.valueOf(index)) != null) {
                setCookieInternal(name + String.valueOf(index), "", new Date(0));
                index++;
            }
        } else {
            setCookieInternal(name, value, expire);
        }
    }
}
