/*
 * Carries the state of a bulk edit of work items across GWT RPC. It holds the selected URIs with
 * their last-update dates, the editable subset and its item types, and counts and labels of items
 * that could not be read or edited. It also holds per-field data in a nested holder. Callers fill
 * and read the public fields directly, and the linked collections keep the order in which items
 * were added.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class BulkEditData implements IsSerializable {
    public LinkedHashSet<String> uris = new LinkedHashSet<String>(); // all selected work items
    public LinkedHashMap<String, String> uriToUpdated = new LinkedHashMap<String, String>(); // uri to last update date of all work items which IDs were selected
    public LinkedHashSet<String> editableUris = new LinkedHashSet<String>(); //all editable work items
    public LinkedHashSet<String> typesOfEditableItems;
    public IJSUIObject data;
    public LinkedHashSet<String> incompatibleFieldIds = new LinkedHashSet<String>();
    /**
     * A plain count rather than a list, so unreadable items leave no labels, unlike those that
     * cannot be edited.
     */
    public int cannotReadCount = 0;
    public LinkedHashSet<String> cannotEditObjectsLabels = new LinkedHashSet<String>();
    public LinkedHashSet<String> typeChangeResetedWFLabels = new LinkedHashSet<String>(); // work items for which workflow actions are not available
    public HashSet<String> wiTypes = new HashSet<String>();
    public boolean areFromSameDocument = false;
    public String documentDSPath = null;
    /**
     * Keyed by a string, and the map keeps insertion order, so iteration follows the order in
     * which entries were put.
     */
    public LinkedHashMap<String, WorkItemFieldData> workitemFieldsMap = new LinkedHashMap<String, BulkEditData.WorkItemFieldData>();

    /**
     * Pairs a map of values with a flag for showing the overwritten-fields dialog; the map's key
     * order is the order of the returned IDs.
     */
    public static class WorkItemFieldData implements IsSerializable {
        public LinkedHashMap<String, Object> workitemFieldData = new LinkedHashMap<String, Object>();
        public boolean displayOverwritedFieldsDialog;

        /**
         * A key counts when its value is non-null and its String.valueOf is non-empty. For
         * example, {"A":"x","B":"","C":null,"D":0} yields ["A","D"], since 0 prints as "0".
         */
        public List<String> getWorkItemIDsOfOverwritedFields() {
            List<String> result = new ArrayList<String>();
            for (Map.Entry<String, Object> entry : workitemFieldData.entrySet()) {
                Object value = entry.getValue();
                if (value != null && !String.valueOf(value).isEmpty()) {
                    result.add(entry.getKey());
                }
            }
            return result;
        }
    }

}
