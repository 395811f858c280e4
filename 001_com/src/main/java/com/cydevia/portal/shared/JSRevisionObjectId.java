/*
 * Pairs an object id with an optional revision string as a GWT-serializable value. Blank revisions
 * are stored as null, so an id with no revision and one with a whitespace revision compare and
 * hash the same. toString and fromString use the form "objectId#revision", with "#revision" left
 * out when there is no revision, and can convert an instance to a WorkItemReference.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;

public class JSRevisionObjectId implements IsSerializable {
    private JSObjectId jsObjectId;
    private String     revision;

    /**
     * GWT RPC serialization needs a no-argument constructor. An instance created this way has a
     * null object id until it is filled by deserialization.
     */
    public JSRevisionObjectId() {
    }
    
    public JSRevisionObjectId(JSObjectId jsObjectId, String revision) {
        if (jsObjectId == null) {
            throw new IllegalArgumentException("objectId is null");
        }
        this.jsObjectId = jsObjectId;
        // A whitespace-only or empty revision becomes null. For example, "  " is stored as null,
        // and " 7 " is kept untrimmed.
        if (revision != null && revision.trim().isEmpty()) {
            revision = null;
        }
        this.revision = revision;
    }
    
    public JSRevisionObjectId(String projectId, String id, String revision) {
        this(new JSObjectId(projectId, id), revision);
    }
    
    public JSObjectId getJSObjectId() {
        return jsObjectId;
    }
    
    public String getProjectId() {
        return getJSObjectId().getProjectId();
    }
    
    public String getId() {
        return getJSObjectId().getId();
    }
    
    public String getRevision() {
        return revision;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Both fields are combined with the usual 31-multiplier scheme, matching the two fields
        // compared in equals.
        result = prime * result + ((jsObjectId == null) ? 0 : jsObjectId.hashCode());
        result = prime * result + ((revision == null) ? 0 : revision.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof JSRevisionObjectId)) return false;
        JSRevisionObjectId other = (JSRevisionObjectId)obj;
        if (!JSSharedUtil.areEqual(this.jsObjectId,other.jsObjectId)) return false;
        if (!JSSharedUtil.areEqual(this.revision,other.revision)) return false;
        return true;
    }
    
    @Override
    public String toString() {
        // Example: an id printing as "P/ID" with revision "42" gives "P/ID#42". With a null
        // revision the result is just "P/ID".
        return jsObjectId.toString() + (revision != null ? "#" + revision : "");
    }
    
    public static JSRevisionObjectId fromString(String s) {
        String revision = null;
        // Only the first '#' splits the string, so in "X#1#2" the revision is "1#2". "X#" gives an
        // empty revision, which the constructor turns into null.
        int hashIdx = s.indexOf('#');
        if (hashIdx >= 0) {
            revision = s.substring(hashIdx+1);
            s = s.substring(0, hashIdx);
        }
        JSObjectId objectId = JSObjectId.createFromNormalizedString(null, s);
        return new JSRevisionObjectId(objectId, revision);
    }
    
    public boolean isTemporary() {
        return jsObjectId.isTemporary();
    }
    
    @NotNull
    public WorkItemReference toReference() {
        return new WorkItemReference(jsObjectId.getProjectId(), jsObjectId.getId(), revision, null);
    }    
}
