package com.cydevia.reina.web.shared;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * This class is designed to parse URL hash part in another simple class and generate it again later without breaking it.
 * Uses &amp; syntax in parsing. Current version does not support mixing of ? and &amp; formats, this is considered, that &#63; is not part of hash.
 *
 * It is possible to set some "null" values to data object.
 *
 */
@SuppressWarnings({"GwtInconsistentSerializableClass", "serial"})
public class DynURL
{
	/**
	 * This is base path from which sub path is derived.
	 */
    protected String basePath;
	/**
	 * This is sub path, appended to base path and typically it points to particular action.
	 */
    protected String subPath;

	// LinkedHashMap keeps insertion order, so toString writes parameters in the order they were
	// added.
	public Map<String, String> queryData = new LinkedHashMap<>();

    public DynURL(String basePath)
	{
        this.basePath = basePath;
	}

    public void addQueryData(String key, String value)
	{
		queryData.put(key, value);
	}

	public void addQueryData(Map<String, String> data)
	{
		if (data != null)
			queryData.putAll(data);
	}

	public void removeQueryData(String key)
	{
		queryData.remove(key);
	}

	public void setQueryData(Map<String, String> data)
	{
		// A null map throws here after the old data is cleared, unlike addQueryData(Map), which
		// ignores null.
		queryData.clear();
		queryData.putAll(data);
	}

    /**
     * Sub path sets what comes after base path.
     *
     * @param subPath
     */
    public void setSubPath(String subPath)
	{
        this.subPath = subPath;
	}

    public String getCompletePath() {
        String result = basePath;
        String s = subPath;
        // Joins with exactly one slash: base "a", sub "/b" gives "a/b"; base "a/", sub "b" gives
        // "a/b".
        if (s != null && s.length() > 0) {
            if (s.startsWith("/")) {
                s = s.substring(1);
            }
            if (s.length() > 0) {
                // A sub path starting with "#" on an empty base gets no leading slash, so "" plus
                // "#x" gives "#x".
                if (!(s.startsWith("#") && result.isEmpty())&& !result.endsWith("/")) {
                    result += "/" ;
                }
                result += s;
            }
        }
        return result;
    }

	public String getQueryParam(String id)
	{
		return queryData.get(id);
	}

	@Override
	public String toString()
	{
        String result = getCompletePath();

        boolean f = true;
        // The first parameter gets "?" and the rest get "&", for example "p?a=1&b=2".
        for (String rawKey : queryData.keySet())
		{
			String key = encodeQueryValue(rawKey);
			String val = encodeQueryValue(queryData.get(rawKey));
			if (f)
			{
				f = false;
				result += "?";
			}
			else
				result += "&";
			result += key + "=" + val;
		}
		return result;
	}

	public static String encodeQueryValue(String value)
	{
		// A null value is written as the text "null", and parsing reads it back as the string
		// "null", not as null.
		if (value == null)
			return "null";
		// "%" must be escaped before "&"; in the other order the "%" of "%26" would be escaped
		// again.
		return value.replaceAll("%", "%25").replaceAll("&", "%26");
	}

	public static String decodeQueryValue(String value)
	{
		if (value == null)
			return null;
		// "%25" is decoded after "%26", "%3A" and "%2F", so "%2526" becomes "%26" and not "&".
		return value.replaceAll("%26", "&").replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%25", "%").replace("%20", " ").replace("%24", "$");
	}

	public static Map<String, String> parseQueryPart(String queryPart)
	{
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		if (queryPart != null && queryPart.length() > 0)
		{
			String[] strParameters = queryPart.split("&");
            for (String strParam : strParameters) {
                // A value that itself contains "=" splits into more parts; these are rejoined so
                // "a=b=c" gives key "a", value "b=c".
                String[] strings = strParam.split("=");
                // A parameter without "=" is stored with an empty value.
                if (strings.length == 1)
                    result.put(decodeQueryValue(strings[0]), "");
                else if (strings.length == 2)
                    result.put(decodeQueryValue(strings[0]), decodeQueryValue(strings[1]));
                else if (strings.length > 2) {
                    String value = strings[1];
                    for (int j = 2; j < strings.length; j++) {
                        value += "=" + strings[j];
                    }
                    result.put(decodeQueryValue(strings[0]), decodeQueryValue(value));
                }
            }
		}
		return result;
	}


	public static String getPathPart(String url)
	{
		int i = url.indexOf("?");
		if (i < 0)
			return url;
		return url.substring(0, i);
	}

	public static String getQueryPart(String url)
	{
		int i = url.indexOf("?");
		if (i < 0)
			return null;
		// Everything after the first "?" is the query, so any later "?" stays inside it.
		return url.substring(i+1, url.length());
	}

	@Nullable
	public static DynURL parse(@Nullable String url)
	{
		// Null or empty input gives null, not an empty DynURL.
		if (url == null || url.length() == 0)
			return null;
		DynURL result = new DynURL(getPathPart(url));
		result.queryData = parseQueryPart(getQueryPart(url));
		return result;
	}

}
