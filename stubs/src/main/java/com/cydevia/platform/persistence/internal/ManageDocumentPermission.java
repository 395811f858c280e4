// Stand-in for the host's permission to manage a document (its fields, type and place).
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.Permission;
import com.cydevia.subterra.base.data.identification.IContextId;

public class ManageDocumentPermission extends Permission {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "com.cydevia.persistence.document.manage";

    public ManageDocumentPermission(IPObject document) {
        super(NAME);
    }

    public ManageDocumentPermission(IContextId contextId) {
        super(NAME);
    }
}
