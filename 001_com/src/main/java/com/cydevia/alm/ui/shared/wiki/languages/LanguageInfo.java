/*
 * Holds one language's settings for a wiki macro: the types it configures and, for each type, the
 * title and description fields that may be chosen. Lookups scan availableConfiguration, where an
 * entry with no type serves as the template for new rows. Every lookup treats a null list as
 * empty. When nothing matches, a lookup returns a fresh empty result, and when several entries
 * match, the first in list order wins.
 */
package com.cydevia.alm.ui.shared.wiki.languages;

import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.ArrayList;

public class LanguageInfo implements WikiMacro.Data {

    public String id;
    public String label;
    public boolean defaultLanguage;
    public boolean hasModifyPermission;

    public boolean existConfiguration;

    public ArrayList<LanguageTypeInfo> configuration;
    public ArrayList<LanguageTypeInfo> availableConfiguration;

    public boolean create;
    
    /**
     * One entry per available configuration, in its order; the null-type template entry is left
     * out, as it is no type to choose.
     */
    public ArrayList<JSTypeOption> getAvailableTypes() {
        ArrayList<JSTypeOption> result = new ArrayList<JSTypeOption>();
        if (availableConfiguration != null) {
            for (LanguageTypeInfo langInfo : availableConfiguration) {
                if (langInfo.type != null) {
                    result.add(langInfo.type);
                }
            }
        }
        return result;
    }

    /**
     * A null type matches the typeless entry, any other type matches by equals. The matching
     * entry's own list is returned, not a copy; with no match the caller gets a new empty list.
     */
    public ArrayList<CustomFieldInfo> getAvailableTitleFields(JSTypeOption type) {
        if (availableConfiguration != null) {
            for (LanguageTypeInfo langInfo : availableConfiguration) {
                if ((type == null) && (langInfo.type == null)) {
                    return langInfo.availableTitleFields;
                } else if (type != null && type.equals(langInfo.type)) {
                    return langInfo.availableTitleFields;
                }
            }
        }
        return new ArrayList<CustomFieldInfo>();
    }

    /**
     * Same matching as for title fields, returning the entry's description field list.
     */
    public ArrayList<CustomFieldInfo> getAvailableDescriptionFields(JSTypeOption type) {
        if (availableConfiguration != null) {
            for (LanguageTypeInfo langInfo : availableConfiguration) {
                if ((type == null) && (langInfo.type == null)) {
                    return langInfo.availableDescriptionFields;
                } else if (type != null && type.equals(langInfo.type)) {
                    return langInfo.availableDescriptionFields;
                }
            }
        }
        return new ArrayList<CustomFieldInfo>();
    }

    /**
     * Builds a new row from the typeless entry by copying only its two offered-field lists, so the
     * row starts with no type and no chosen fields. Without a typeless entry the row starts with
     * empty lists.
     */
    public LanguageTypeInfo getEmptyInstanceTypeInfo() {
        if (availableConfiguration != null) {
            for (LanguageTypeInfo langInfo : availableConfiguration) {
                if (langInfo.type == null) {
                    LanguageTypeInfo result = new LanguageTypeInfo();
                    langInfo.copyValuesTo(result);
                    return result;
                }
            }
        }
        return new LanguageTypeInfo();
    }
}
