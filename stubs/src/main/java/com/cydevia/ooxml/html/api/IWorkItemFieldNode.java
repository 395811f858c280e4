// Stand-in for the host OOXML library's HTML-to-Word node of one field of a work item (an element with a data-field attribute).
package com.cydevia.ooxml.html.api;

import com.cydevia.ooxml.util.ModuleWorkItemReference;

public interface IWorkItemFieldNode {

    /** The work item the field belongs to; null outside a work item block. */
    ModuleWorkItemReference getWorkItemReference();

    String getField();
}
