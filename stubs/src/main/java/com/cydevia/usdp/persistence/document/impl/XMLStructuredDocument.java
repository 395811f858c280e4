// Stand-in for the host's XML document of tracker objects: where the folder of a work item lies.
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.subterra.base.location.ILocation;

public final class XMLStructuredDocument {

    private XMLStructuredDocument() {
    }

    /** The folder of the work item with the id below the base folder. */
    public static ILocation createWIPath(ILocation base, String workItemId) {
        return base.append(workItemId);
    }
}
