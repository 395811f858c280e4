/*
 * Presents the RT links of a work item as a read-only iterable field of LinkedResource objects.
 * Each call to getIterable checks read permission and fetches the link records for the work item's
 * project and id from the RT server. It then wraps each record in a ProxyLinkedResource. The
 * permission object bases read access on the persistence policy and never allows modification.
 * Rendering lists the resources one per line.
 */
package com.cydevia.alm.server.api.model.rt;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.fields.FieldPermissions;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.rt.LinkedResource;
import com.cydevia.alm.shared.api.model.rt.LinkedResourcesField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.rt.communication.RtServer;
import com.cydevia.rt.communication.connection.links.RtLinkData;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProxyLinkedResourcesField extends ProxyIterableField<IHasValues, LinkedResource> implements LinkedResourcesField {
    
    @NotNull
    private final ModelObject containerObject;
    
    private class LinkedResourcesFieldPermissions implements FieldPermissions {
        
        @Override
        public boolean read() {
            IWorkItem workItem = getWorkItem();
            // Read permission is the persistence policy's check of this field's id on the work
            // item; the RT server is not contacted.
            return workItem.getDataSvc().getPersistencePolicy().canReadKey(workItem, id());
        }
        
        @Override
        public boolean modify() {
            // Always false, so the field reports itself as unmodifiable whatever the policy says.
            return false;
        }
    }
    
    public ProxyLinkedResourcesField(@NotNull String id, @NotNull ModelObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, containerObject.getOldApi(), transaction);
        this.containerObject = containerObject;
    }
    
    @NotNull
    @Override
    protected RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl<LinkedResource>(getUiContext(), this).withNewLineSeparator();
    }
    
    @NotNull
    @Override
    protected IterableWithSize<LinkedResource> getIterable() {
        IWorkItem workItem = getWorkItem();
        // The policy check runs before getLinkedResources, so a rejected read never reaches the RT
        // server.
        workItem.getDataSvc().getPersistencePolicy().checkCanReadKey(workItem, id());
        
        // The records are fetched again on every getIterable call; nothing is cached between
        // calls.
        StrictList<RtLinkData> items = new StrictListImpl<>(getLinkedResources());
        return new LazyWrappingIterable<RtLinkData, LinkedResource>(items) {
            @NotNull
            @Override
            protected LinkedResource wrap(@NotNull RtLinkData element) {
                // Each record becomes a ProxyLinkedResource sharing this field's container object
                // and transaction.
                return new ProxyLinkedResource(containerObject, element, transaction);
            }
        };
    }
    
    @NotNull
    private List<RtLinkData> getLinkedResources() {
        RtServer rtServer = transaction.resourceTraceability().server();
        IWorkItem wi = getWorkItem();
        // Links are looked up by the work item's project id and work item id.
        return rtServer.getWorkItemLinks(wi.getProjectId(), wi.getId());
    }
    
    @NotNull
    private IWorkItem getWorkItem() {
        // The object held by the superclass must be an IWorkItem; any other type makes this cast
        // throw ClassCastException in read, getIterable and getLinkedResources.
        return (IWorkItem) object;
    }
    
    @NotNull
    @Override
    public FieldPermissions can() {
        // A new permissions object is returned on each call, and it reads the work item at the
        // moment read is asked.
        return new LinkedResourcesFieldPermissions();
    }
}
