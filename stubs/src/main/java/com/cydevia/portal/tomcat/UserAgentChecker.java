// Stand-in for the portal's check of the browser a request comes from.
package com.cydevia.portal.tomcat;

public class UserAgentChecker {

    private final String userAgent;

    public UserAgentChecker(String userAgent) {
        this.userAgent = userAgent == null ? "" : userAgent;
    }

    /** Internet Explorer: "MSIE" up to version 10, "Trident/" from version 11. */
    public boolean isIE() {
        return userAgent.contains("MSIE") || userAgent.contains("Trident/");
    }
}
