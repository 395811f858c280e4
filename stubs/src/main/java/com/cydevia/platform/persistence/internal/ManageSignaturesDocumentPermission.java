// Stand-in for the host's permission to manage the signatures of a document.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.Permission;
import com.cydevia.subterra.base.data.identification.IContextId;

public class ManageSignaturesDocumentPermission extends Permission {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "com.cydevia.persistence.document.manageSignatures";

    public ManageSignaturesDocumentPermission(IPObject document) {
        super(NAME);
    }

    public ManageSignaturesDocumentPermission(IContextId contextId) {
        super(NAME);
    }
}
