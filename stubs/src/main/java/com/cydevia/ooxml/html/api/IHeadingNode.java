// Stand-in for the host OOXML library's HTML-to-Word node of a work item heading (h1..h6 whose id names a module work item).
package com.cydevia.ooxml.html.api;

import com.cydevia.ooxml.util.WorkItemId;

public interface IHeadingNode {

    WorkItemId getWorkItemId();

    /** The heading's text in the Word document (replaces the HTML's text). */
    void setContent(String content);
}
