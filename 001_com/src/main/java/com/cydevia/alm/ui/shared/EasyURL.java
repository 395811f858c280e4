/*
 * Builds a URL from an optional server prefix, a main part and an optional anchor part. Path,
 * query, folder and hash calls all go to the main part. toEncodedURL joins the prefix, the encoded
 * main part and a "#"-prefixed anchor in that order. getHostname is a static string helper that
 * uses no instance state.
 */
package com.cydevia.alm.ui.shared;

import com.cydevia.alm.ui.shared.impl.EasyURLPartImpl;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Builds URL with path and query parts and ability to remove or append both
 * parts easily from both sides. Returns URL encoded when toEncodedURL is called.
 *
 */

public final class EasyURL implements EasyURLPart, SimpleUrl {
    private EasyURLPart mainPart;
    private EasyURLPart anchorPart;
    private String encodedServerUrl;

    public EasyURL() {
        this.mainPart = new EasyURLPartImpl();
    }

    public EasyURL(String encodedServerUrl) {
        this.mainPart = new EasyURLPartImpl();
        // The prefix is stored after removeSlashes. With the no-argument constructor it stays
        // null, and toEncodedURL then starts from an empty string.
        this.encodedServerUrl = JSSharedUtil.removeSlashes(encodedServerUrl);
    }

    /**
     * Returns a standalone part that is not attached to any EasyURL.
     */
    public static EasyURLPart createPart() {
        return new EasyURLPartImpl();
    }

    public boolean hasAnchorPart() {
        if (anchorPart != null) {
            return true;
        }
        return false;
    }

    public void removeAnchorPart() {
        this.anchorPart = null;
    }
    
    /**
     * Creates the anchor on first access, so calling this or anchor() makes hasAnchorPart true
     * even if nothing is added. removeAnchorPart undoes it.
     */
    public EasyURLPart getAnchorPart() {
        if (anchorPart == null) {
            anchorPart = new EasyURLPartImpl();
        }
        return anchorPart; 
    }

    public void setFolder(boolean isFolder) {
        mainPart.setFolder(isFolder);
    }

    public boolean isFolder() {
        return mainPart.isFolder();
    }

    public List<String> getPathParts() {
        return mainPart.getPathParts();
    }

    public void addPathPart(String part) {
        mainPart.addPathPart(part);
    }

    public void addPathPartsByList(List<String> parts) {
        mainPart.addPathPartsByList(parts);
    }

    public void addPathParts(String... parts) {
        mainPart.addPathParts(parts);
    }

    public void addPathPartsByPath(String path) {
        mainPart.addPathPartsByPath(path);
    }

    public void clearPath() {
        mainPart.clearPath();
    }

    public boolean removeEndingPathPart() {
        return mainPart.removeEndingPathPart();
    }

    public boolean removeStartingPathPart() {
        return mainPart.removeStartingPathPart();
    }

    public String getQueryParam(String name) {
        return mainPart.getQueryParam(name);
    }

    public String setQueryParam(String name, String value) {
        return mainPart.setQueryParam(name, value);
    }

    public String removeQueryParam(String name) {
        return mainPart.removeQueryParam(name);
    }
    
    public Map<String,String> getQueryParams() {
        return mainPart.getQueryParams();
    }

    public void setQueryParams(Map<String,String> params) {
        mainPart.setQueryParams(params);
    }

    public String toEncodedURL(){
        String result = encodedServerUrl != null ? encodedServerUrl : "";
        result += mainPart.toEncodedURL();
        if (anchorPart != null) {
            String encodedAnchor = anchorPart.toEncodedURL();
            // The anchor is appended only when its encoded text is not blank, so an empty anchor
            // part adds no trailing "#".
            if (!encodedAnchor.trim().isEmpty()) {
                result += "#" + encodedAnchor;
            }
        }
        return result;
    }

    public void addQueryParams(Map<String, String> params) {
        // A null map is ignored here, unlike setQueryParams, which passes its argument straight to
        // the main part.
        if (params != null) {
            mainPart.addQueryParams(params);
        }
    }

    public void clearQueryParams() {
        mainPart.clearQueryParams();
    }

    @Override
    public HasEncodedUrl anchor() {
        return this.getAnchorPart();
    }

    public static String getHostname(String url)  {
        if (url == null || url.length() == 0) {
            return "";
        }
        int pos0 = url.indexOf("://");
        // Without a scheme, parsing starts at index 0, so "host/x" yields "host".
        if (pos0 == -1) { // no scheme (https, http), just server name
            pos0 = 0;
        } else {
            pos0 += 3;
        }
		int path = url.indexOf('/', pos0);
		if (path < 0) {
			path = url.length();
		}
		String domainPort = url.substring(pos0, path);
		int defaultport = 0;
		int apos = domainPort.indexOf('@');
		if (apos == -1) {
		} else {
			defaultport = apos + 1;
		}
		domainPort = domainPort.substring(defaultport, domainPort.length());
		int dpos = domainPort.indexOf(':');
		if (dpos == -1) {
			dpos = domainPort.length();
		} else {
			String port = domainPort.substring(dpos + 1, domainPort.length());
			if (!"80".equals(port)) {
				dpos = domainPort.length();
			}
		}
		return domainPort.substring(0, dpos);
	}

    @Override
    public void setHash(@NotNull String hash) {
        // The hash goes to the main part, not to the anchor part.
        mainPart.setHash(hash);
    }
}
