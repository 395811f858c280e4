/*
 * Last-resort resolver that fetches any URL through java.net, first turning a leading-slash path
 * into an absolute URL from the base.url system property.
 */
package com.cydevia.alm.tracker.internal.url;

import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.logging.Logger;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GenericUrlResolver implements IUrlResolver {
    private static final String PROP_BASE_URL = "base.url";

    @Override
    public boolean canResolve(String url) {
        return true;
    }

    @Override
    public InputStream resolve(String url) {
        // Empty, java: and data: URLs are not fetched and give null.
        if (url == null || "".equals(url) || url.startsWith("java:") || url.startsWith("data:")) {
            return null;
        }
        url=ensureAbsoluteUrl(url);
        url=normalizeUrl(url);
        
        try {
            URL urlObj = new URL(url);
            URLConnection urlConn = urlObj.openConnection();
            urlConn.connect();
            return urlConn.getInputStream();
        } catch (Exception ex) {
            Logger.getLogger(this).warn("Failed to load resource: " + url, ex);
            return null;
        }
    }
    
    private String ensureAbsoluteUrl(String url) {
        if (url.startsWith("/")) {
            return getBaseUrl() + url;
        }
        return url;
    }

    static String getBaseUrl() {
        String baseUrl = System.getProperty(PROP_BASE_URL).trim();
        baseUrl = StringUtils.removeSuffix(baseUrl, "/");
        return baseUrl;
    }
    
    private String normalizeUrl(String url) {
        return url.replaceAll(" ","%20");
    }
}
