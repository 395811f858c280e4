/*
 * Turns layout field lists that mix plain ids with "-id", "+id" and "@allCustomFields" markers
 * into concrete id collections. getParsedFieldIds expands an ordered list, getFilteredList then
 * drops the ids a filter rejects, and getProcessedReadOnlyFields folds a list into a set that may
 * also use "@all". Entries are applied left to right, so a removal only affects ids added before
 * it. Custom or all field ids come from the accessors passed in.
 */
package com.cydevia.alm.portal.web.shared.layouts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FieldIdHelper {
    public static final String ALL_FIELDS = "@all";
    protected static final String ALL_CUSTOM_FIELDS = "@allCustomFields";

    public static ArrayList<String> getParsedFieldIds(ICustomFieldAccesor accessor, Collection fields) {
        ArrayList<String> result = new ArrayList<String>();
        Iterator iterField = fields.iterator();
        while (iterField.hasNext()) {
            String metaField = (String) iterField.next();
            if (metaField.startsWith(ALL_CUSTOM_FIELDS)) {
                // A null set adds nothing, but the rest of the entry is still applied.
                Set customFieldIds = accessor.getCustomFieldIds();
                if (customFieldIds != null) {
                    result.addAll(customFieldIds);
                }
                for (String field : metaField.split(",")) {
                    if (field.endsWith(ALL_CUSTOM_FIELDS)) {
                        continue;
                    }
                    if (field.startsWith("-")) {
                        // ArrayList.remove drops only the first occurrence, and nothing if the id
                        // has not been added yet.
                        result.remove(field.substring(1));
                    } else if (field.startsWith("+")) {
                        result.add(field.substring(1));
                    } else {
                        result.add(field);
                    }
                }
            } else {
                if (metaField.startsWith("-")) {
                    result.remove(metaField.substring(1));
                } else if (metaField.startsWith("+")) {
                    result.add(metaField.substring(1));
                } else {
                    result.add(metaField);
                }
            }
        }
        return result;
    }

    public interface IAllFieldAccessor {
        Set getAllFields();
    }

    /**
     * Keeps the original order and every id for which isFilteredOut is false; the input list is
     * not modified.
     */
    public static ArrayList<String> getFilteredList(List original, ILayoutFilter filter) {
        ArrayList<String> result = new ArrayList<String>();
        Iterator iter = original.iterator();
        while (iter.hasNext()) {
            String field = (String) iter.next();
            if (!filter.isFilteredOut(field)) {
                result.add(field);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Set getProcessedReadOnlyFields(List sortedSet, IAllFieldAccessor allAccessor, ICustomFieldAccesor customFieldAccessor) {
        Set result = new HashSet();
        Iterator iter = sortedSet.iterator();
        while (iter.hasNext()) {
            String field = (String) iter.next();
            // Uses endsWith, so "-@all" is matched here and removes all fields.
            if (field.endsWith(ALL_FIELDS)) {
                Set allFields = allAccessor.getAllFields();
                if (field.startsWith("-")) {
                    result.removeAll(allFields);
                } else {
                    result.addAll(allFields);
                }
            } else if (field.endsWith(ALL_CUSTOM_FIELDS)) {
                Set customFieldIds = customFieldAccessor.getCustomFieldIds();
                if (customFieldIds != null) {
                    if (field.startsWith("-")) {
                        result.removeAll(customFieldIds);
                    } else {
                        result.addAll(customFieldIds);
                    }
                }
            } else {
                if (field.startsWith("-")) {
                    result.remove(field.substring(1));
                } else if (field.startsWith("+")) {
                    result.add(field.substring(1));
                } else {
                    result.add(field);
                }
            }
        }
        return result;
    }
}
