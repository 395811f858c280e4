/*
 * Pairs a window id with a map from old object ids to new ones and converts it to and from a
 * single string. serialize writes "window;old=new;old=new;" with each id in normalized form.
 * deserialize splits at the first ';' to get the window id, then parses the rest entry by entry.
 * For example, window "w1" with one pair A→B becomes "w1;A=B;", which parses back to the same
 * window and map. equals and hashCode both depend only on the window id and the map, so two
 * instances with equal contents match.
 */
package com.cydevia.alm.shared.tracker.linking;

import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CreatedIdsMap {

    private String savedWindowId;
    private Map<JSObjectId, JSObjectId> createdIds;

    public CreatedIdsMap(String savedWindowId, Map<JSObjectId, JSObjectId> createdIds) {
        super();
        this.savedWindowId = savedWindowId;
        this.createdIds = createdIds;
    }

    public String getSavedWindowId() {
        return savedWindowId;
    }

    public Map<JSObjectId, JSObjectId> getCreatedIds() {
        return createdIds;
    }

    @Override
    public int hashCode() {
        // Standard 31-based combination in which a null field contributes 0, using the same two
        // fields as equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((savedWindowId == null) ? 0 : savedWindowId.hashCode());
        result = prime * result + ((createdIds == null) ? 0 : createdIds.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CreatedIdsMap)) {
            return false;
        }
        CreatedIdsMap objToComp = (CreatedIdsMap) obj;
        if (JSSharedUtil.areEqual(this.savedWindowId, objToComp.savedWindowId) && JSSharedUtil.areEqual(this.createdIds, objToComp.createdIds)) {
            return true;
        }
        return false;
    }

    public String serialize() {
        // A null map is concatenated as the text "null". On parsing, that text has no '=' and is
        // skipped, so the map comes back empty rather than null.
        return savedWindowId + ";" + serializeIdsMap(createdIds);
    }

    public static CreatedIdsMap deserialize(String serializedValue) {
        if (serializedValue == null) {
            return null;
        }
        // The split is at the first ';', so a window id containing ';' would not round-trip. Input
        // with no ';' at all yields null.
        int windowIdDelPos = serializedValue.indexOf(";");
        if (windowIdDelPos < 0) {
            return null;
        }
        String windowId = serializedValue.substring(0, windowIdDelPos);
        String serializedIds = serializedValue.substring(windowIdDelPos + 1);
        Map<JSObjectId, JSObjectId> map = deserializeIdsMap(serializedIds);
        CreatedIdsMap result = new CreatedIdsMap(windowId, map);
        return result;
    }

    private static String serializeIdsMap(Map<JSObjectId, JSObjectId> ids) {
        if (ids == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        // Entries follow the map's iteration order, and each one ends with ';', including the
        // last.
        for (Map.Entry<JSObjectId, JSObjectId> entry : ids.entrySet()) {
            buffer.append(entry.getKey().toNormalizedString(null));
            buffer.append("=");
            buffer.append(entry.getValue().toNormalizedString(null));
            buffer.append(";");
        }
        return buffer.toString();
    }

    private static Map<JSObjectId, JSObjectId> deserializeIdsMap(String serializedIdsMap) {
        // Blank input returns Collections.emptyMap(), which cannot be modified, whereas non-blank
        // input returns a new HashMap.
        if (JSSharedUtil.isEmptyStringTrimmed(serializedIdsMap)) {
            return Collections.emptyMap();
        }
        HashMap<JSObjectId, JSObjectId> result = new HashMap<JSObjectId, JSObjectId>();
        // Empty pieces (such as the one after the trailing ';') and pieces without '=' are skipped
        // silently.
        for (String mapEntry : serializedIdsMap.split(";")) {
            if (JSSharedUtil.isEmptyStringTrimmed(mapEntry)) {
                continue;
            }
            // The split is at the first '=', so any later '=' stays in the new id.
            int pairDelPos = mapEntry.indexOf("=");
            if (pairDelPos < 0) {
                continue;
            }
            String oldUri = mapEntry.substring(0, pairDelPos);
            String newUri = mapEntry.substring(pairDelPos + 1, mapEntry.length());
            result.put(JSObjectId.createFromNormalizedString(null, oldUri) , JSObjectId.createFromNormalizedString(null, newUri));
        }
        return result;
    }

}
