/*
 * Builds, strips and reads the "baseline/<name>" segment of portal and wiki URLs, and finds the
 * current baseline and project for the page the browser shows. The string helpers work only on the
 * URIs passed in and hold no state. getBaseline and getBaselineProjectId first ask isInWiki: on
 * wiki pages they parse the path from Window.Location, and elsewhere they read the
 * NavigationControler's current PortalSiteContext. isInBaseline just tests getBaseline for a
 * non-null result.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.user.client.Window;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.util.Logger;

public class BaselineHelper {
    
    public static final String CYDEVIA_BASELINE = "cydevia-baseline";
    public static final String CYDEVIA_PROJECT = "cydevia-project";
    public static final String BASELINE = "baseline";
    public static final String BASELINE_SLASH = BASELINE + "/";
    private static final String WIKI_URL_PREFIX = "/cydevia/wiki/";
    private static final String WIKI_BASELINE_URL_PREFIX = WIKI_URL_PREFIX + BASELINE_SLASH;
    
    /**
     * Returns "" for a null baseline; otherwise "b1" with both flags true gives "/baseline/b1/",
     * and with both flags false gives "baseline/b1".
     */
    public static String getBaselineURLPart(String baseline, boolean startingSlash, boolean trailingSlash) {
        StringBuilder sb = new StringBuilder();
        if (baseline != null) {
            if (startingSlash) {
                sb.append('/');
            }
            sb.append(BASELINE_SLASH).append(baseline);
            if (trailingSlash) {
                sb.append('/');
            }
        }
        return sb.toString();
    }
    
    /**
     * Cuts "baseline/<name>/" out, so "/x/baseline/b1/y" becomes "/x/y". A match at position 0
     * counts as absent, and the URI comes back unchanged.
     */
    public static String removeBaselineFromURI(String uri) {
        int ix = uri.indexOf(BASELINE_SLASH);
        if (ix > 0) {
            int ix2 = uri.indexOf('/', ix + BASELINE_SLASH.length());
            return uri.substring(0, ix) + uri.substring(ix2 + 1);
        }
        return uri;
    }
    
    /**
     * Gives the segment between "baseline/" and the next slash, e.g. "b1" for "/x/baseline/b1/y".
     * With no slash after the name, the rest of the URI after "baseline/" is returned.
     */
    public static String getBaselineFromURI(String uri) {
        int ix = uri.indexOf(BASELINE_SLASH);
        // A null result means "baseline/" was not found after position 0.
        if (ix > 0) {
            int ix2 = uri.indexOf('/', ix + BASELINE_SLASH.length());
            if (ix2 < 0) {
                return uri.substring(ix + BASELINE_SLASH.length());
            }
            return uri.substring(ix + BASELINE_SLASH.length(), ix2);
        }
        return null;
    }
    
    /**
     * The baseline segment goes straight after the first "/cydevia/wiki/", e.g.
     * "/cydevia/wiki/bin" becomes "/cydevia/wiki/baseline/b1/bin". URLs without that prefix are
     * returned unchanged.
     */
    public static String injectBaselineURLPart(String baseline, String url) {
        // A null baseline leaves the URL as it is.
        if (baseline != null) {
            int ix = url.indexOf(WIKI_URL_PREFIX);
            if (ix >= 0) {
                ix += WIKI_URL_PREFIX.length();
                url = url.substring(0, ix) + getBaselineURLPart(baseline, false, true) + url.substring(ix);
            }
        }
        return url;
    }
    
    public static String getBaseline() {
        // Wiki pages carry the baseline only in their path; other portal pages keep it in the
        // navigation context, which may be missing, and then the result is null.
        if (isInWiki()) {
            String path = Window.Location.getPath();
            if (path.startsWith(WIKI_BASELINE_URL_PREFIX)) {
                int length = WIKI_BASELINE_URL_PREFIX.length();
                int index = path.indexOf('/', length);
                // An empty name ("/cydevia/wiki/baseline//...") or a missing closing slash yields
                // null.
                if (index > length) {
                    return path.substring(length, index);
                }
            }
        } else {
            PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
            return currentContext != null ? currentContext.getBaseline() : null;
        }
        return null;
    }
    
    /**
     * In the wiki, "/cydevia/wiki/project/P1/page/Home" gives "P1", but the id must be followed by
     * a slash, so ".../project/P1" gives null. Outside the wiki the id comes from the current
     * context's scope, and it is null when the context or the scope is absent.
     */
    public static String getBaselineProjectId() {
        String projectId = null;
        if (isInWiki()) {
            String path = Window.Location.getPath();
            final String projectComponent = "/project/";
            int projectComponentIdx = path.indexOf(projectComponent);
            if (projectComponentIdx > 0) {
                path = path.substring(projectComponentIdx + projectComponent.length());
                int delimiterIdx = path.indexOf('/');
                if (delimiterIdx > 0) {
                    projectId = path.substring(0, delimiterIdx); 
                } 
            }
        } else {
            PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
            if (currentContext != null && currentContext.getScope() != null) {
                projectId = currentContext.getScope().getProjectId();
            }
        }
        return projectId;
    }
    
    public static boolean isInBaseline() {
        if (getBaseline() != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Any exception while reading the location is logged and reported as not being in the wiki, so
     * callers fall back to the navigation context.
     */
    private static boolean isInWiki() {
        try {
            return Window.Location.getPath().startsWith(WIKI_URL_PREFIX);
        } catch (Exception ex) {
            Logger.error("Problem during baseline check", ex);
        }
        return false;
    }
    
}
