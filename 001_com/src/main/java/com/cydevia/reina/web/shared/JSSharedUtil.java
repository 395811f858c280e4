/*
 * Static helpers that other code calls without creating an instance. They cover null-tolerant
 * emptiness and equality checks, zero-padded date and time formatting and parsing through the
 * local-time getters and setters of java.util.Date, labels derived from field ids or looked up in
 * Localization, and URL and slash cleanup. They also do literal string splitting and replacement,
 * parse work item references into JSRevisionObjectId, and wrap browser dialogs. The only shared
 * state is the isJavascript flag, which picks between two caller-supplied regex variants. The date
 * formatters rely on formatToLength for padding, and parseTime runs clearTime before parseTime2
 * fills in the parsed time.
 */
package com.cydevia.reina.web.shared;

import com.google.gwt.user.client.Window;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSharedUtil
{
    /**
     * Picks which of the two caller-supplied patterns splitString and replaceAll use, and false
     * picks the first; nothing in this class sets it, so callers must set it before those calls.
     */
    public static boolean isJavascript = false;

    public static boolean isEmpty(@Nullable Collection collection)
    {
        if (collection == null || collection.isEmpty())
        {
            return true;
        }
        return false;
    }

    public static boolean isEmpty(@Nullable StrictList list)
    {
        if (list == null || list.isEmpty())
        {
            return true;
        }
        return false;
    }

    /**
     * Two nulls count as equal and a null never equals a non-null; otherwise the result comes from
     * o1.equals(o2).
     */
    public static boolean areEqual(Object o1, Object o2)
    {
        if (o1 == o2)
        {
            return true;
        }

        if (o1 != null)
        {
            return o1.equals(o2);
        }
        else if (o2 == null)
        {
            return true;
        }

        return false;
    }
    
    /**
     * Null and "" count as the same value, so areStringsEqual(null, "") is true, while a non-empty
     * s1 is compared with equals, so areStringsEqual("a", null) is false.
     */
    public static boolean areStringsEqual(String s1, String s2)
    {
        if (s1 == s2)
        {
            return true;
        }

        if (s1 != null && s1.length() > 0)
        {
            return s1.equals(s2);
        }

        return isEmptyString(s2);
    }

    /**
     * Uses the same rule that null equals "" as areStringsEqual, but compares a non-empty s1
     * without regard to case.
     */
    public static boolean areStringsEqualIgnoreCase(@Nullable String s1, @Nullable String s2)
    {
        if (s1 == s2)
        {
            return true;
        }

        if (s1 != null && s1.length() > 0)
        {
            return s1.equalsIgnoreCase(s2);
        }

        return isEmptyString(s2);
    }

    public static boolean isEmptyString(String s)
    {
        if (s != null && s.length() > 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Whitespace-only text counts as empty, so "  " gives true and " a " gives false.
     */
    public static boolean isEmptyStringTrimmed(String s)
    {
        if (isEmptyString(s) == false && s.trim().length() > 0)
        {
            return false;
        }
        return true;
    }

    /**
     * getYear counts from 1900 and getMonth is zero-based, hence the adjustments, and all fields
     * are read in local time; 5 March 2021 gives "2021-03-05".
     */
    public static String formatDateOnly(Date value)
    {
        if (value == null)
        {
            return "";
        }
        int year = value.getYear() + 1900;
        String month = formatToLength((value.getMonth() + 1) + "", 2, "0", false);
        String day = formatToLength((value.getDate()) + "", 2, "0", false);
        return year + "-" + month + "-" + day;
    }
    
    /**
     * Seconds appear only when they are non-zero, so 9:05:00 gives "09:05" and 9:05:07 gives
     * "09:05:07".
     */
    public static String formatTimeOnly(Date value)
    {
        if (value == null)
        {
            return "";
        }
        String hours = formatToLength(value.getHours() + "", 2, "0", false);
        String minutes = formatToLength(value.getMinutes() + "", 2, "0", false);
        int seconds = value.getSeconds();
        if (seconds != 0)
        {
            String sec = formatToLength(seconds + "", 2, "0", false);
            return hours + ":" + minutes + ":" + sec;
        }
        else
        {
            return hours + ":" + minutes;
        }
    }
    
    /**
     * Never shows seconds, unlike formatTimeOnly.
     */
    public static String formatDateAndTime(Date value)
    {
        if (value == null)
        {
            return "";
        }
        
        String hours = formatToLength(value.getHours() + "", 2, "0", false);
        String minutes = formatToLength(value.getMinutes() + "", 2, "0", false);
        
        return formatDateOnly(value) + " " + hours + ":" + minutes;
    }
    
    /**
     * A value at exactly 00:00:00 local time counts as date-only, so a real midnight timestamp is
     * shown without its time part.
     */
    public static String formatDateOrDateAndTime(Date value)
    {
        if (value == null)
        {
            return "";
        }
        
        if (isDateOnly(value))
        {
            return formatDateOnly(value);
        }
        else
        {
            return formatDateAndTime(value);
        }
    }

    /**
     * Pads s to at least length by adding withChar at the end when left is true and at the start
     * otherwise; longer strings come back uncut, and ("7", 2, "0", false) gives "07".
     */
    public static String formatToLength(String s, int length, String withChar, boolean left)
    {
        if (s == null)
        {
            s = "";
        }

        while (s.length() < length)
        {
            if (left)
            {
                s = s + withChar;
            }
            else
            {
                s = withChar + s;
            }
        }
        return s;
    }
    
    /**
     * A few reserved ids map to localized labels, and any other id gets a derived label with a
     * space before each uppercase letter and its first character upper-cased, so "dueDate" becomes
     * "Due Date"; a "*Conflicting*" prefix is kept and the derivation starts after it.
     */
    @Deprecated
    public static String getFieldLabel(String fieldId)
    {
        if ("id".equals(fieldId))
        {
            return Localization.getString("definition.id");
        }
        else if ("_document".equals(fieldId))
        {
            return Localization.getString("definition.document");
        }
        else if ("_space".equals(fieldId))
        {
            return Localization.getString("definition.space");
        }
        else if ("module".equals(fieldId))
        {
            // The "module" label joins the space and document labels with the localized separator
            // between them.
            return Localization.getString("definition.space") + " " + Localization.getString("definition.slash") + " " + Localization.getString("definition.document");
        }
        else if ("url".equals(fieldId))
        {
            return Localization.getString("definition.url");
        }
        
        int startIndex = 0;
        StringBuffer buff = new StringBuffer();
        if (fieldId.startsWith("*Conflicting*"))
        {
            buff.append("*Conflicting*");
            startIndex += "*Conflicting*".length();
        }
        
        for (int i = startIndex; i < fieldId.length(); i++)
        {
            char ch = fieldId.charAt(i);
            if (Character.isUpperCase(ch) && ch != '-')
            {
                buff.append(" ");
            }
            
            // Only the first character after the optional prefix is capitalised, so
            // "*Conflicting*status" becomes "*Conflicting*Status".
            if (i == startIndex)
            {
                ch = Character.toUpperCase(ch);
            }
            
            buff.append(ch);
        }
        return buff.toString();
    }

    /**
     * Looks up the key field.<proto>.<fieldId>.label, with "_proto" standing in for a null
     * fieldId, so proto "task" and field "status" give "field.task.status.label"; with no proto,
     * or no such key, it falls back to the one-argument derivation.
     */
    @NotNull
    public static String getFieldLabel(@Nullable String proto, @Nullable String fieldId) {
        if (proto == null) {
            return getFieldLabel(fieldId);
        }

        String f = fieldId != null ? fieldId : "_proto";

        String key = "field." + proto + "." + f + ".label";
        if (Localization.keyExists(key)) {
            return Localization.getString(key);
        }

        // Falls back to the derived label; with a null fieldId the label is derived from the
        // prototype name instead.
        return getFieldLabel(fieldId != null ? fieldId : proto);
    }
    
    /**
     * Builds the prefix from the id's uppercase letters, capped at four, so "MyProjectTracker"
     * gives "MPT"; with fewer than two uppercase letters it uses the first four characters
     * upper-cased, so "demo1" gives "DEMO" and "ab" gives "AB"; null or empty input gives null.
     */
    public static String calculateTrackerPrefix(String id)
    {
        if (id == null || id.isEmpty())
        {
            return null;
        }
        
        String prefix = "";
        for (int i = 0; i < id.length(); i++)
        {
            char ch = id.charAt(i);
            if (Character.isUpperCase(ch))
            {
                prefix += ch;
            }
        }
        if (prefix.length() > 4)
        {
            prefix = prefix.substring(0, 4);
        }
        else if (prefix.length() < 2)
        {
            if (id.length() > 4)
            {
                prefix = id.substring(0,4).toUpperCase();
            }
            else
            {
                prefix = id.toUpperCase();
            }
        }
        return prefix;
    }
    
    /**
     * Goes through the one-argument getFieldLabel, so reserved names such as "url" also get their
     * localized labels.
     */
    public static String getObjectName(String prototypeName)
    {
        return getFieldLabel(prototypeName);
    }

    /**
     * Returns today's date carrying the parsed time, or null for invalid text; clearTime runs
     * first so that omitted seconds stay 0 and no milliseconds remain, and "9:30" gives today at
     * 09:30:00.
     */
    public static Date parseTime(String string)
    {
        Date value = new Date();
        clearTime(value);
        try
        {
            if (parseTime2(value, string))
            {
                return value;
            }
        }
        catch (NumberFormatException e)
        {
        }
        
        return null;
    }
    
    private static boolean parseTime2(Date value, String timePart)
    {
        // Accepts "H:M" or "H:M:S". A non-numeric part makes parseInt throw NumberFormatException,
        // which parseTime treats as invalid input.
        String[] split = timePart.split(":");
        // "12:30:15:00" splits into four parts and is rejected, as is "12" with one part.
        if (split.length > 3 || split.length < 2)
        {
            return false;
        }
        if (split[0].length() == 0)
        {
            return false;
        }
        if (split[1].length() == 0)
        {
            return false;
        }
        
        // hours
        int hours = Integer.parseInt(split[0]);
        if (hours < 0 || hours > 23)
        {
            return false;
        }
        // value is changed field by field, so on a false return it may already hold a new hour;
        // parseTime then returns null and drops it.
        value.setHours(hours);
        
        // minutes
        int minutes = Integer.parseInt(split[1]);
        if (minutes < 0 || minutes > 59)
        {
            return false;
        }
        value.setMinutes(minutes);
        
        // seconds
        if (split.length == 3)
        {
            if (split[2].length() == 0)
            {
                return false;
            }
            int seconds = Integer.parseInt(split[2]);
            if (seconds < 0 || seconds > 59)
            {
                return false;
            }
            value.setSeconds(seconds);
        }
        
        return true;
    }
    
    /**
     * Checks only hours, minutes and seconds in local time, so milliseconds have no effect.
     */
    public static boolean isDateOnly(Date value)
    {
        if (value.getHours() == 0 && value.getMinutes() == 0 && value.getSeconds() == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Zeroes hours, minutes and seconds in local time, then drops the sub-second remainder of the
     * epoch milliseconds so the value lands on a whole second.
     */
    public static void clearTime(Date value)
    {
        value.setHours(0);
        value.setMinutes(0);
        value.setSeconds(0);
        
        long time = value.getTime();
        time = time - time % 1000;
        value.setTime(time);
        
    }
    
    /**
     * Strips every leading and trailing slash but keeps inner ones, so "//a/b/" gives "a/b"; null
     * gives "".
     */
    public static String removeSlashes(String s)
    {
        if (s == null)
        {
            return "";
        }

        while (s.startsWith("/"))
        {
            s = s.substring(1);
        }
        
        while (s.endsWith("/"))
        {
            s = s.substring(0, s.length() - 1);
        }
        
        return s;
    }
    
    public static String removeMultipleSlashesFromUrl(String url) {
        // find mark of protocol://host
        int index = url.indexOf("://");
        
        // An index below 3 means there is no "://" (index -1) or the scheme is shorter than "ftp",
        // and neither case can match the accepted schemes.
        if (index < "ftp".length()) {
            return url;
        }
        
        String firstPart = url.substring(0, index);
        String firstPartLower = firstPart.toLowerCase();
        
        if (!firstPartLower.equals("http") && !firstPartLower.equals("https") && !firstPartLower.equals("ftp")) {
            return url;
        }
        
        String secondPart = url.substring(index +"://".length());
        // Each run of forward or back slashes becomes one slash; in replaceAll replacement syntax
        // "\\/" is an escaped slash and produces a plain "/".
        secondPart = secondPart.replaceAll("[/\\\\]+", "\\/");
        // remove the first slash
        if (secondPart.startsWith("/")) {
            secondPart = secondPart.substring(1);
        }
        return firstPart + "://" + secondPart;
    }

    /**
     * Splits on a literal string, not a regex, and keeps empty parts, so splitting "a,,b," on ","
     * gives "a", "", "b", "".
     */
    public static String[] splitStringSimple(String s, String splitter)
    {
        List<String> list = new ArrayList<String>();
        int index;
        int startIndex = 0;
        do
        {
            index = s.indexOf(splitter, startIndex);
            if (index >= 0)
            {
                list.add(s.substring(startIndex, index));
                startIndex = index + splitter.length();
            }
            else
            {
                list.add(s.substring(startIndex, s.length()));
            }
        } while (index >= 0);

        String[] s2 = new String[list.size()];
        return list.toArray(s2);
    }

    /**
     * Each runtime may need its own pattern syntax, so callers pass one pattern per runtime and
     * isJavascript chooses between them.
     */
    public static String[] splitString(String s, String splitter1, String splitter2)
    {
        if (isJavascript)
        {
            return s.split(splitter2);
        }
        return s.split(splitter1);
    }
    
    public static String replaceAll(String s, String regex1, String regex2, String replace1, String replace2)
    {
        if (isJavascript)
        {
            return s.replaceAll(regex2, replace2);
        }
        return s.replaceAll(regex1, replace1);
    }
    
    /**
     * Joins the literal pieces back with replace, so replaceAllSimple("a.b.c", ".", "-") gives
     * "a-b-c" without treating "." as a regex.
     */
    public static String replaceAllSimple(String s, String what, String replace)
    {
        String[] split = splitStringSimple(s, what);
        String result = "";
        for (int i = 0; i < split.length; i++)
        {
            if (i > 0)
            {
                result += replace;
            }
            result += split[i];
        }
        
        return result;
    }
    
    /**
     * A null collection gives null and an empty one gives ""; elements are appended in string
     * form, so a null element appears as "null".
     */
    public static String join(Collection collection, String separator) {
        if (collection == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        Iterator<?> iterator = collection.iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            Object string = iterator.next();
            if (first) {
                first = false;
            } else {
                builder.append(separator);
            }
            builder.append(string);
        }
        return builder.toString();
    }
    
    /**
     * Null or malformed text gives null instead of throwing, because parseLong reports both cases
     * as NumberFormatException.
     */
    public static Long tryParseLong(String revision) {
        try {
            return Long.parseLong(revision);
        } catch (NumberFormatException e) {
        }
        return null;
    }
    
    /**
     * Null or malformed text gives null instead of throwing, just as in tryParseLong.
     */
    public static Integer tryParseInt(String sInt) {
        try {
            return Integer.parseInt(sInt);
        } catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Adds the build id as a query parameter to the url, unless the url already has a query or is a data url.
     */
    public static String addBuildIdToUrl(String url, String buildId) {
        // The URL is trimmed only when the parameter is added, and null comes back as is.
        if (url != null && !url.contains("?") && !url.startsWith("data:")) {
            url = url.trim() + "?buildId=" + buildId;
        }
        return url;
    }
    
    /**
     * A null key or value gives an empty map, so the result never holds nulls, and both kinds of
     * result are immutable.
     */
    public static <K,V> Map<K, V> getSingletonMap(K key, V val) {
        if (key == null || val == null) {
            return Collections.emptyMap();
        }
        return Collections.<K,V>singletonMap(key, val);
    }
    
    /**
     * Accepts a link ending in /project/P/workitem?id=W with an optional &revision=R, a "P/W"
     * pair, or a bare "W" that takes defaultProjectId; "proj/WI-12" gives project "proj" and item
     * "WI-12" with no revision.
     */
    public static JSRevisionObjectId tryGetWorkItemIdFromText(String text, String defaultProjectId) {
        
        if (text == null) {
            return null;
        }
        text = text.trim();

        String projectId = defaultProjectId;
        String workItemId = null;
        String revision = null;

        if (text.contains("/project/") && text.contains("/workitem?id=")) {
            // assume we have a link with the following pattern: LOCATION/project/PROJECT_ID/workitem?id=WORKITEM_ID
            projectId = text.substring(text.indexOf("/project/") + "/project/".length(), text.indexOf("/workitem?id="));
            workItemId = text.substring(text.indexOf("/workitem?id=") + "/workitem?id=".length());
            // now we have something like: WORKITEM_ID&revision=REVISION. Revision is optional.

            int revisionIndex = workItemId.indexOf("&revision=");
            if (revisionIndex >= 0) {
                // Everything after "&revision=" becomes the revision, including any further
                // parameters.
                revision = workItemId.substring(revisionIndex + "&revision=".length());
                workItemId = workItemId.substring(0, revisionIndex);
            }

        } else if (text.contains("/")) {
            // assuming it is: PROJECT_ID/WORKITEM_ID
            String[] workItemIdArray = text.split("/");
            // Text with more or fewer than two slash-separated parts leaves workItemId null, so
            // the method returns null.
            if (workItemIdArray.length == 2) {
                projectId = workItemIdArray[0];
                workItemId = workItemIdArray[1];
            }
        } else {
            // assuming, that the text is just a WI ID
            workItemId = text;
        }

        // Both ids must be non-empty and free of spaces, otherwise the result is null.
        if (isNonEmptyWithoutSpace(projectId) && isNonEmptyWithoutSpace(workItemId)) {
            return new JSRevisionObjectId(new JSObjectId(projectId, workItemId), revision);
        }

        return null;

    }

    private static boolean isNonEmptyWithoutSpace(String s) {
        return (s != null && !s.isEmpty() && !s.contains(" "));
    }
    
    /**
     * Sorts the list in place, ignoring case.
     */
    public static void sort(@NotNull List<String> strings) {
        Collections.sort(strings, String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * If Window.confirm throws anything, the caller gets defaultValue.
     */
    public static boolean confirm(@NotNull String text, boolean defaultValue) {
        boolean confirm = defaultValue;
        try {
            confirm = Window.confirm(text);
        } catch (Throwable e) {
            confirm = defaultValue;
        }
        return confirm;
    }

    /**
     * Only Exception subclasses are swallowed here; other Throwables still propagate, unlike in
     * confirm.
     */
    public static void alert(@NotNull String message) {
        try {
            Window.alert(message);
        } catch (Exception ignore) {
        }
    }
    
}
