/*
 * Converts between URL hash strings and a list of path parts plus query parameters. Everything
 * before the first "?" is the path and everything after it is the query. Inside a path part a
 * slash is written doubled, so assemble escapes parts and parsePath joins them back.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.cydevia.reina.web.shared.DynURL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class URLHashParser {

    /**
     * Example: "a//b/c" splits into ["a", "", "b", "c"]. The empty entry after "a" is skipped and
     * turned back into a slash, giving ["a/b", "c"]. A leading slash produces an empty first part,
     * which is removed.
     */
    public @NotNull List<String> parsePath (@Nullable String urlHash) {
        if (urlHash == null) {
            return new ArrayList<String>();
        }

        String[] mainParts = mainSplit(urlHash);
        
        if (mainParts == null || mainParts.length == 0) {
            return new ArrayList<String>();
        }

        String pathPart = mainParts[0];
        String[] parts = pathPart.split("/");
        List<String> result = new ArrayList<String>();

        String joined = "";
        for (int i = 0; i < parts.length; i++) {
            joined += parts[i]; //for empty parts

            if (i + 1 < parts.length) {
                String nextPart = parts[i + 1];
                if ("".equals(nextPart)) {

                    //escape the position in odd-numbered // (eg ////)
                    i++;

                    if (i + 1 < parts.length) { //was even and there is something to follow -> we have to add /
                        joined += "/";
                    }
                }
                else {
                    result.add(joined);
                    joined = "";
                }
            }
        }
        result.add(joined);

        if ("".equals(result.get(0))) { // an absolute (or empty) path
            result.remove(0);
        }
        
        return result;
    }

    private String[] mainSplit(String urlHash) {
        // The limit of 2 keeps any later "?" inside the query part.
        String[] mainParts = urlHash.split("\\?",2);
        return mainParts;
    }

    public @NotNull Map<String, String> parseParameters (@Nullable String urlHash) {
        if (urlHash == null) {
            return new LinkedHashMap<String,String>();
        }

        String[] mainParts = mainSplit(urlHash);

        if (mainParts == null || mainParts.length < 2) {
            return new LinkedHashMap<String,String>();
        }

        String parametersPart = mainParts[1];

        return DynURL.parseQueryPart(parametersPart);
    }

    /**
     * Builds "/" plus each escaped part followed by "/", then the page path with one leading and
     * one trailing slash removed, then the query rendered by DynURL. For example, (["a/b"], "/p/",
     * empty map) gives "/a//b/p".
     */
    public String assemble (List pathParts, String pagePath, Map parameters) {
        String result = "/";

        if (pathParts != null) {
            Iterator iter = pathParts.iterator();
            while (iter.hasNext()) {
                result += escapePathPart((String)iter.next()) + "/";
            }
        }
        
        if (pagePath != null) {
            if (pagePath.startsWith("/")) {
                pagePath = pagePath.substring(1);
            }
            if (pagePath.endsWith("/")) {
                pagePath = pagePath.substring(0, pagePath.length() - 1);
            }
            result += pagePath; 
        }

        if (parameters != null && parameters.size() > 0) {
            DynURL dynURL = new DynURL("");
            dynURL.queryData = parameters; 
            result += dynURL.toString();
        }

        return result;
    }

    private String escapePathPart(String part) {
        if (part == null) {
            return null;
        }
        // Doubling slashes matches the unescaping in parsePath, and encoding "?" keeps mainSplit
        // from cutting the path there.
        String result = part.replaceAll("/", "//");
        result = result.replaceAll("\\?", "%3F");
        
        return result;
    }
    

}
