// Stand-in for the host OOXML library's HTML-to-Word node of a work item block (an element whose id names a module work item).
package com.cydevia.ooxml.html.api;

import com.cydevia.ooxml.util.WorkItemId;

public interface IWorkItemNode {

    WorkItemId getWorkItemId();
}
