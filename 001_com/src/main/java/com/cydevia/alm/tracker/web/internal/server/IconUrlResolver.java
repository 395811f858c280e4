/*
 * Maps icon URLs onto IconsServlet.getIcon, accepting both the current icon prefix and an older
 * enum-image prefix that is redirected into the default icon folder.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.internal.url.IUrlResolver;
import com.cydevia.core.util.logging.Logger;

import java.io.InputStream;

public class IconUrlResolver implements IUrlResolver {

    private static final String ICONS_URL_PREFIX = "/cydevia/icons/";
    private static final String OLD_ICONS_URL_PREFIX = "/cydevia/ria/images/enums/";
    private static final String OLD_ICONS_URL_PREFIX_REPLACEMENT = "/cydevia/icons/default/enums/";

    @Override
    public boolean canResolve(final String url) {
        if (!url.startsWith(ICONS_URL_PREFIX) && !url.startsWith(OLD_ICONS_URL_PREFIX)) {
            return false;
        }
        return true;
    }

    @Override
    public InputStream resolve(final String url) {
        // Yields null when the URL has no icon path or when loading throws; only the failure case
        // logs a warning.
        String iconPath = getIconPath(url);
        if (iconPath != null) {
            try {
                return IconsServlet.getIcon(iconPath, null);
            } catch (Exception e) {
                Logger.getLogger(this).warn("Failed to load resource: " + url, e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The prefix's trailing slash is kept, so the result starts with "/" as getIcon expects:
     * /cydevia/ria/images/enums/x.png becomes /cydevia/icons/default/enums/x.png and then
     * /default/enums/x.png.
     */
    public static String getIconPath(String url) {
        if (url.startsWith(OLD_ICONS_URL_PREFIX)) {
            // map old enum icon URLs to their location under the default icons
            url = OLD_ICONS_URL_PREFIX_REPLACEMENT + url.substring(OLD_ICONS_URL_PREFIX.length());
        }
        if (url.startsWith(ICONS_URL_PREFIX)) {
            return url.substring(ICONS_URL_PREFIX.length() - 1);
        }
        return null;
    }

}
