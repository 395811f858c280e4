/*
 * Wraps one link record received from the RT server as a LinkedResource model object. Its fields
 * are proxy fields over that same record. Rendering hands the resource itself, the record's
 * project id and the transaction's context to LinkedResourceRendererImpl.
 */
package com.cydevia.alm.server.api.model.rt;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.rt.LinkedResource;
import com.cydevia.alm.shared.api.model.rt.LinkedResourceFields;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.rt.communication.connection.links.RtLinkData;

import org.jetbrains.annotations.NotNull;

public class ProxyLinkedResource implements LinkedResource {
    @NotNull
    private final LinkedResourceFields fields;
    @NotNull
    private final InternalReadOnlyTransaction transaction;
    @NotNull
    private final String projectId;
    
    public ProxyLinkedResource(@NotNull ModelObject containerObject, @NotNull RtLinkData data, @NotNull InternalReadOnlyTransaction transaction) {
        // The container object and transaction are passed on so the fields can resolve the
        // container as it was at the record's revision.
        this.fields = new ProxyLinkedResourceFields(containerObject, data, transaction);
        this.transaction = transaction;
        this.projectId = data.projectId;
    }
    
    @NotNull
    @Override
    public Renderer<? extends Renderer> render() {
        return new LinkedResourceRendererImpl(transaction.context(), projectId, this);
    }
    
    @NotNull
    @Override
    public LinkedResourceFields fields() {
        return fields;
    }
    
}
