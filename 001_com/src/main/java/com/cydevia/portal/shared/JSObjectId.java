package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Holds a project id and an object id for client-side code that needs to know about projects
 * and IDs. Can be converted to and from a {@link WorkItemReference}.
 */
public final class JSObjectId implements IsSerializable, Serializable {
    private String projectId;
    private String id;

    public JSObjectId() {
    }

    public JSObjectId(String theProjectId, String theId) {
        projectId = theProjectId;
        id        = theId;
    }

    /**
     * Factory method that requires non-empty project and object ids.
     */
    @NotNull
    public static JSObjectId fromIds(@NotNull String theProjectId,
                                     @NotNull String theId)
    {
        // Trimmed-empty ids are rejected here, while the public constructor accepts any value,
        // including null.
        if (JSSharedUtil.isEmptyStringTrimmed(theProjectId)) {
            throw new IllegalArgumentException("projectId is empty or null");
        }
        if (JSSharedUtil.isEmptyStringTrimmed(theId)) {
            throw new IllegalArgumentException("id is empty or null");
        }
        return new JSObjectId(theProjectId, theId);
    }

    public String getProjectId() {
        return projectId;
    }

    public String getId() {
        return id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((projectId == null) ? 0 : projectId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof JSObjectId)) return false;
        final JSObjectId other = (JSObjectId) obj;
        // Equality is on both fields, null-tolerant, and matches the fields used in hashCode.
        if (JSSharedUtil.areEqual(projectId, other.projectId) && JSSharedUtil.areEqual(id, other.id)) {
            return true;
        }
        return false;
    }

    public String toNormalizedString(String parentProjectId) {
        // Only an exact match with the parent project drops the prefix, so that reading the string
        // back with the same parent restores this project id.
        if (parentProjectId != null && parentProjectId.equals(projectId)) {
            return id;
        }
        // Ids from another project, or any id when parentProjectId is null, are written as
        // "project/id"; createFromNormalizedString reverses this.
        return projectId + '/' + id;
    }

    @NotNull
    public WorkItemReference toReference() {
        return new WorkItemReference(projectId, id, null, null);
    }

    /**
     * Creates an id from a system id string. If the normalized id string points to another project,
     * it is turned into an absolute id. If it points to a work item in our own project, then only the work item id is part of
     * the normalized id and the absolute id gets prepended the current parent module's projectId.
     */
    public static JSObjectId createFromNormalizedString(String parentProjectId, String theString) {
        if (theString == null) {
            return null;
        }
        int pos = theString.indexOf('/');
        // A slash at index 0, a slash as the last character, or no slash at all (pos -1) keeps the
        // whole string as the id under parentProjectId. For example "/X" gives project
        // parentProjectId and id "/X", while "P/X-1" gives project "P" and id "X-1".
        if (pos <= 0 || pos + 1 == theString.length()) {
            // if / is at the beginning or the end, process this as work item id
            return new JSObjectId(parentProjectId, theString);
        }
        String newProjectId = theString.substring(0, pos);
        String newId        = theString.substring(pos + 1);

        return new JSObjectId(newProjectId, newId);
    }

    @NotNull
    public static JSObjectId createFromReference(@NotNull WorkItemReference ref) {
        return new JSObjectId(ref.projectId(), ref.id());
    }

    @Override
    public String toString() {
        // With a null project only the bare id is printed, and it may itself be null.
        if (projectId != null) {
            return projectId + '/' + id;
        }
        return id;
    }

    public boolean isTemporary() {
        return isTemporaryWorkItemId(id);
    }

    /**
     * Checks a work item id for being temporary (it contains no dash), for use when there is no JSObjectId available.
     */
    public static boolean isTemporaryWorkItemId(String idToCheck) {
        // Throws NullPointerException on a null id; any id without a dash counts as temporary.
        return !idToCheck.contains("-");
    }
}
