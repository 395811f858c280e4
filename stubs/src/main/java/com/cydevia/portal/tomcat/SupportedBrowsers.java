// Stand-in for the host portal's list of supported browsers: the compatibility mode pages ask Internet Explorer for.
package com.cydevia.portal.tomcat;

public final class SupportedBrowsers {

    /** Internet Explorer renders in its newest mode. */
    private static final String X_UA_COMPATIBLE = "IE=edge";

    private SupportedBrowsers() {
    }

    /** The content of the X-UA-Compatible meta tag. */
    public static String getXUACompatibleValue() {
        return X_UA_COMPATIBLE;
    }
}
