/*
 * Immutable transport object for GWT RPC that carries a revision object id, a query of ids and a
 * project id, each of which may be null.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.Nullable;

public class JSPickerWorkItemData implements IsSerializable {

    private JSRevisionObjectId revisionObjectId;
    private String idsQuery;
    private String urlProjectId;

    /**
     * No-argument constructor kept for serialization; it leaves all fields null.
     */
    private JSPickerWorkItemData() {

    }

    public JSPickerWorkItemData(@Nullable JSRevisionObjectId revisionObjectId,
                                @Nullable String idsQuery,
                                @Nullable String urlProjectId) {
        this.revisionObjectId = revisionObjectId;
        this.idsQuery = idsQuery;
        this.urlProjectId = urlProjectId;
    }

    @Nullable
    public JSRevisionObjectId getRevisionObjectId() {
        return revisionObjectId;
    }

    @Nullable
    public String getIdsQuery() {
        return idsQuery;
    }

    @Nullable
    public String getUrlProjectId() {
        return urlProjectId;
    }
}
