/*
 * Holds approval payloads keyed by user name and is serializable through both Java serialization
 * and GWT RPC. The no-argument constructor, required for GWT serialization, starts with an empty
 * HashMap. The other constructor adds one payload at once.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

public class ApprovalsPayload implements Serializable, IsSerializable {

    private Map<String, ApprovalPayload> data;

    public ApprovalsPayload() {
        this.data = new HashMap<String, ApprovalPayload>();
    }

    public ApprovalsPayload(@NotNull String user, ApprovalStatus originalStatus) {
        this();
        newPayload(user, originalStatus);
    }

    @NotNull
    ApprovalPayload newPayload(@NotNull String user, ApprovalStatus originalStatus){
        ApprovalPayload payload;
        if (originalStatus != null) {
            payload = new ApprovalPayload(originalStatus);
        } else {
            payload = new ApprovalPayload();
        }
        data.put(user, payload);
        return payload;
    }

    public ApprovalPayload getPayload(@NotNull String user) {
        // Returns null when no payload is stored for the user.
        return data.get(user);
    }

    public Map<String, ApprovalPayload> getPayloads() {
        // Returns the internal map itself, so changes made through it change this object.
        return data;
    }

    public void addPayload(String user, ApprovalPayload payload) {
        this.data.put(user, payload);
    }

}
