/*
 * Encodes wiki node identity into HTML id attributes and decodes it again. createIDStr builds
 * "cydevia_wiki <node> <params>", where params are name=value pairs joined by ';' with semicolons
 * in values doubled. parseParamsFromId reverses this by reading the node name after the prefix and
 * splitting the rest on single semicolons, and node classes read the result in their map
 * constructors.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WikiEditHelper {
    public static final String CYDEVIA_WIKI = "cydevia_wiki";

    /**
     * Index where the node name starts, after "cydevia_wiki" and one space.
     */
    private static final int NODE_NAME_START_INDEX = CYDEVIA_WIKI.length() + 1;

    /**
     * Built on the same "cydevia_wiki" start, so isCydeviaWikiNodeId also accepts these ids.
     */
    public static final String PARAGRAPH_ID_START = CYDEVIA_WIKI + " paragraph";
    public static final String IE_NEW_LINE_WORKAROUND = CYDEVIA_WIKI + " ie_new_line_workaround";

    /**
     * Null gives ""; a null value is written as empty, so {a=1, b=null} gives "a=1;b=". Names are
     * not escaped.
     */
    public static String serializeParams(Map<String, String> params) {
        if (params == null) {
            return "";
        }
        String result = "";
        boolean first = true;
        for (String name : params.keySet()) {
            String value = params.get(name);
            if (first) {
                first = false;
            } else {
                result += ";";
            }
            result += name;
            result += "=";
            result += escapeParamValue(value);
        }
        return result;
    }

    private static String escapeParamValue(String value) {
        if (value == null) {
            return "";
        }
        return JSSharedUtil.replaceAllSimple(value, ";", ";;");
    }

    /**
     * Splits on single ';' while treating ";;" as an escaped semicolon; "a=1;b=x;;y" gives {a=1,
     * b=x;y}, and a trailing single ';' is dropped.
     */
    public static Map<String, String> parseParams(String paramsStr) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (paramsStr == null || paramsStr.trim().length() <= 0) {
            return result;
        }

        paramsStr = paramsStr.trim();
        List<String> parts = new ArrayList<String>();
        int length = paramsStr.length();
        int separatorIndex;
        int beginIndex = 0;
        int searchFromIndex = 0;
        do {
            separatorIndex = paramsStr.indexOf(';', searchFromIndex);
            if (separatorIndex >= 0 && separatorIndex + 1 < length) {
                // An escaped pair is jumped over; separatorIndex is set to the search position so
                // that, if the loop ends here, the last part runs up to that position.
                if (paramsStr.charAt(separatorIndex + 1) == ';') {
                    searchFromIndex = separatorIndex + 2;
                    separatorIndex = searchFromIndex;
                } else {
                    String partStr = paramsStr.substring(beginIndex, separatorIndex);
                    parts.add(JSSharedUtil.replaceAllSimple(partStr, ";;", ";"));
                    searchFromIndex = separatorIndex + 1;
                    beginIndex = searchFromIndex;
                }
            } else {
                break;
            }
        } while (searchFromIndex < length);
        // A positive separatorIndex means the text ended in a separator or an escaped pair and the
        // last part stops there; a negative one means the rest of the text is the last part.
        if (separatorIndex > 0) {
            String partStr = paramsStr.substring(beginIndex, separatorIndex);
            parts.add(JSSharedUtil.replaceAllSimple(partStr, ";;", ";"));
        } else {
            String partStr = paramsStr.substring(beginIndex, length);
            parts.add(JSSharedUtil.replaceAllSimple(partStr, ";;", ";"));
        }
        convertParts(parts, result);

        return result;
    }

    /**
     * A part with no '=' maps to an empty value, a trailing '=' is stripped from the key, and
     * otherwise the split is at the first '=', so "k=v=w" gives k -> "v=w"; a repeated key keeps
     * its last value.
     */
    private static void convertParts(List<String> parts, Map<String, String> result) {
        for (String part : parts) {
            int index = part.indexOf('=');
            if (index < 0) {
                result.put(part, "");
            } else if (index + 1 >= part.length()) {
                result.put(part.substring(0, part.length() - 1), "");
            } else {
                result.put(part.substring(0, index), part.substring(index + 1));
            }
        }
    }

    /**
     * Escapes the whole id through the builder and returns it as a ready attribute, id="...".
     */
    public static String createIDParamStr(IHTMLBuilder htmlBuilder, String nodeName, Map<String, String> params) {
        String tmp = createIDStr(nodeName, params);
        tmp = htmlBuilder.escapeForAttribute(tmp);
        return "id=\"" + tmp + "\"";
    }

    /**
     * Produces "cydevia_wiki <node> <params>", for example "cydevia_wiki box name=#info".
     */
    public static String createIDStr(String nodeName, Map<String, String> params) {
        return CYDEVIA_WIKI + " " + nodeName + " " + serializeParams(params);
    }

    public static boolean isCydeviaWikiNodeId(String id) {
        if (id != null && id.startsWith(CYDEVIA_WIKI)) {
            return true;
        }
        return false;
    }

    public static String getCydeviaWikiNodeNameFromId(String id) {
        if (id != null && id.startsWith(CYDEVIA_WIKI)) {
            // The name ends at the first space after the prefix and its space, so "cydevia_wiki
            // box name=#info" gives "box"; with no space after the name the result is null, and
            // createIDStr always adds one.
            int nodeNameEndIndex = id.indexOf(" ", NODE_NAME_START_INDEX);
            if (nodeNameEndIndex > NODE_NAME_START_INDEX) {
                return id.substring(NODE_NAME_START_INDEX, nodeNameEndIndex);
            }
        }
        return null;
    }

    public static Map<String, String> parseParamsFromId(String id) {
        String nodeName = getCydeviaWikiNodeNameFromId(id);
        if (nodeName != null) {
            // Skips the prefix, the name and the space after it, leaving only the serialized
            // params.
            String paramsStr = id.substring(NODE_NAME_START_INDEX + nodeName.length() + 1);
            return parseParams(paramsStr);
        }
        return null;
    }

}
