/*
 * Backs the shared cookie logic with GWT's browser Cookies API: the base class calls the two
 * internal hooks, while removal goes straight to the browser.
 */
package com.cydevia.alm.client;

import com.google.gwt.user.client.Cookies;
import com.cydevia.alm.shared.BaseCookies;
import com.cydevia.alm.shared.SharedBrowserProxy;

import java.util.Date;

public class ClientCookies extends BaseCookies {

    public ClientCookies(SharedBrowserProxy browserProxy) {
        super(browserProxy);
    }

    @Override
    protected String getCookieInternal(String cookieName) {
        return Cookies.getCookie(cookieName);
    }

    @Override
    protected void setCookieInternal(String cookieName, String payload, Date expiration) {
        Cookies.setCookie(cookieName, payload, expiration);
    }

    @Override
    public void removeCookie(String cookieName) {
        Cookies.removeCookie(cookieName);
    }

}
