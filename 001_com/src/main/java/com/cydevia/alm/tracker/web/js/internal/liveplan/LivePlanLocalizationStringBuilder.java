/*
 * Builds one cached string of localized Live Plan labels, which getLocalization returns; the
 * string is built on the first call and reused after that. Each entry is "label" plus the
 * capitalized key, a colon, the localized text and a slash. For example, "assignedTo" gives
 * "labelAssignedTo:" followed by the text for "form.liveplan.assignedTo" and "/". The last slash
 * is removed, so entries are separated by slashes.
 */
package com.cydevia.alm.tracker.web.js.internal.liveplan;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.localization.Localization;

public class LivePlanLocalizationStringBuilder implements IsSerializable {

    /**
     * Shared cache for the built string. It stays null until the first getLocalization call.
     */
    private static String localization;

    private LivePlanLocalizationStringBuilder() {
    }

    public static String getLocalization() {
        // The string is also rebuilt when it is empty.
        if (localization == null || localization.isEmpty()) {
            localization = createLocalizationXML();
        }
        return localization;
    }

    private static String createLocalizationXML() {

        StringBuilder builder = new StringBuilder();
        builder.append(createEntry("assignedTo", false));
        builder.append(createEntry("noItemsFound", false));
        builder.append(createEntry("goToToday", false));
        builder.append(createEntry("loading", false));

        // These keys are looked up under the "form.liveplan.tooltip." prefix instead of
        // "form.liveplan.".
        builder.append(createEntry("type", true));
        builder.append(createEntry("priority", true));
        builder.append(createEntry("severity", true));
        builder.append(createEntry("status", true));
        builder.append(createEntry("due", true));
        builder.append(createEntry("timePoint", true));
        builder.append(createEntry("remainingEstimate", true));
        builder.append(createEntry("plannedStart", true));
        builder.append(createEntry("plannedEnd", true));
        // Removes the trailing "/" of the last entry. The builder always holds thirteen entries
        // here, so it is never empty.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    private static String createEntry(String entry, boolean isToolTipEntry) {
        StringBuilder builder = new StringBuilder();
        builder.append("label");
        String cap = capitalize(entry);
        builder.append(cap);
        builder.append(":");
        if (isToolTipEntry) {
            builder.append(Localization.getString("form.liveplan.tooltip." + entry));
        } else {
            builder.append(Localization.getString("form.liveplan." + entry));
        }
        builder.append("/");
        return builder.toString();
    }

    /**
     * Requires a non-empty entry, because charAt(0) throws on an empty string.
     */
    private static String capitalize(String entry) {
        String firstLetter = String.valueOf(Character.toUpperCase(entry.charAt(0)));
        return firstLetter + entry.substring(1);
    }

}
