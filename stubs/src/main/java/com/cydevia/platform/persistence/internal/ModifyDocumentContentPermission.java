// Stand-in for the host's permission to change the content of a document (its text and the work items shown in it).
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.Permission;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ModifyDocumentContentPermission extends Permission {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "com.cydevia.persistence.document.modifyContent";

    /** The fields of a work item that are part of the content of the document showing it. */
    public static final Set<String> RELEVANT_KEYS_OF_WORKITEM = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("title", "description")));

    public ModifyDocumentContentPermission(IPObject document) {
        super(NAME);
    }

    public ModifyDocumentContentPermission(IContextId contextId) {
        super(NAME);
    }
}
