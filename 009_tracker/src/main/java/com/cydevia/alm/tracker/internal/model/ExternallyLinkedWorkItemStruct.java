/*
 * Reads a stored link to a work item on another server from its structure values: the role under
 * role and the target under workItemURI.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IExternalWorkItemURI;
import com.cydevia.alm.tracker.model.IExternallyLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.net.URI;
import java.util.Map;

public class ExternallyLinkedWorkItemStruct
        extends
            Structure
        implements
            IExternallyLinkedWorkItemStruct {

    public ExternallyLinkedWorkItemStruct(IPObject pobject, IStructType prototype, boolean readOnly, @SuppressWarnings("rawtypes") Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public ILinkRoleOpt getLinkRole() {
        return (ILinkRoleOpt) getValue("role");
    }

    @Override
    public IExternalWorkItemURI getLinkedWorkItemURI() {
        // Null when no URI is stored; otherwise a new parsed wrapper on every call, which throws
        // IllegalArgumentException if the URI lacks the project and id parts.
        URI uri = (URI) getValue("workItemURI");

        if (uri == null) {
            return null;
        }

        return new ExternalWorkItemURI(uri);
    }

}
