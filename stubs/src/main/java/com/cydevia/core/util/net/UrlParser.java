// Stand-in for the host's URL parser: the query parameters of a URL.
package com.cydevia.core.util.net;

import com.cydevia.core.util.xml.HTMLHelper;

import java.util.Map;

public class UrlParser {

    private final Map<String, String> queryParams;

    private UrlParser(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    /** The parsed URL (never null). */
    public static UrlParser parse(String url) {
        return new UrlParser(HTMLHelper.parseURLQueryParams(url));
    }

    /** The decoded value of the query parameter, or null. */
    public String getQueryParam(String name) {
        return queryParams.get(name);
    }
}
