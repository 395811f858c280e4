// Stand-in for the host's permission to sign a document.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.Permission;
import com.cydevia.subterra.base.data.identification.IContextId;

public class SignDocumentPermission extends Permission {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "com.cydevia.persistence.document.sign";

    public SignDocumentPermission(IPObject document) {
        super(NAME);
    }

    public SignDocumentPermission(IContextId contextId) {
        super(NAME);
    }
}
