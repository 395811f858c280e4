// Stand-in for the host's permission to change the fields of a document.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.Permission;
import com.cydevia.subterra.base.data.identification.IContextId;

public class ModifyDocumentFieldsPermission extends Permission {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "com.cydevia.persistence.document.modifyFields";

    public ModifyDocumentFieldsPermission(IPObject document) {
        super(NAME);
    }

    public ModifyDocumentFieldsPermission(IContextId contextId) {
        super(NAME);
    }
}
