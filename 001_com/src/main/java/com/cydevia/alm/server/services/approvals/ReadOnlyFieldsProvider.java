/*
 * Decides whether a field of a work item is read-only for one UI role. A baseline revision, a
 * missing permission or the role's UI read-only list each make the field read-only, and they are
 * checked in that order. The UI lists are kept in a per-instance HashMap keyed by project, status
 * and type, so work items that share those three ids reuse one lookup for as long as the provider
 * lives.
 */
package com.cydevia.alm.server.services.approvals;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.core.util.ObjectUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadOnlyFieldsProvider {

    private String uiRole;

    public ReadOnlyFieldsProvider(String uiRole) {
        this.uiRole = uiRole;
    }

    /**
     * "comments" is checked against the comment permission; every other id is checked with
     * modifyKey. Only when both checks pass is the role's UI list consulted, so the first check
     * that fails decides the result.
     */
    public boolean isReadOnly(IWorkItem workItem, String fieldId) {
        // baseline revision
        if (workItem.getRevision() != null) {
            return true;
        }

        // permissions
        if (fieldId.equals("comments")) {
            if (!workItem.can().comment()) {
                return true;
            }
        } else if (!workItem.can().modifyKey(fieldId)) {
            return true;
        }

        // ui readonly fields
        List<String> readOnlyFields = getUIReadOnlyFields(workItem, uiRole);
        if (readOnlyFields != null && readOnlyFields.contains(fieldId)) {
            return true;
        }
        return false;
    }

    /**
     * Cache key with equality and hash over the three ids, nulls allowed; items without a status
     * or type share an entry with others that lack the same ids.
     */
    private static class Key {
        private String projectId;
        private String statusId;
        private String typeId;

        public Key(String projectId, String statusId, String typeId) {
            this.projectId = projectId;
            this.statusId = statusId;
            this.typeId = typeId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((projectId == null) ? 0 : projectId.hashCode());
            result = prime * result + ((statusId == null) ? 0 : statusId.hashCode());
            result = prime * result + ((typeId == null) ? 0 : typeId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) {
                return false;
            }
            Key o = (Key) obj;
            if (ObjectUtils.equalsWithNull(projectId, o.projectId) && ObjectUtils.equalsWithNull(statusId, o.statusId) && ObjectUtils.equalsWithNull(typeId, o.typeId)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Owned by this instance and filled lazily; it is never cleared, so changes to configuration
     * are not seen during this provider's lifetime.
     */
    private Map<Key, List<String>> uiReadOnlyFieldsCache = new HashMap<Key, List<String>>();

    /**
     * A null result is stored as an empty list so the lookup is not repeated for that key. The key
     * does not include the role; this holds only because isReadOnly always passes the instance's
     * own uiRole.
     */
    private List<String> getUIReadOnlyFields(IWorkItem workItem, String uiRole) {
        Key key = createKey(workItem);
        List<String> uiReadOnlyFields = uiReadOnlyFieldsCache.get(key);
        if (uiReadOnlyFields == null) {
            uiReadOnlyFields = WorkItemDataProvider.getReadOnlyFields(workItem, uiRole, false);
            if (uiReadOnlyFields == null) {
                uiReadOnlyFields = Collections.emptyList();
            }
            uiReadOnlyFieldsCache.put(key, uiReadOnlyFields);
        }
        return uiReadOnlyFields;
    }

    private Key createKey(IWorkItem workItem) {
        String statusId = workItem.getStatus() != null ? workItem.getStatus().getId() : null;
        String typeId = workItem.getType() != null ? workItem.getType().getId() : null;
        return new Key(workItem.getProjectId(), statusId, typeId);
    }
}
