/*
 * Extends the base work item record with the comments found for a work item and, for headings, the
 * element that stands for the heading in the generated HTML; both fields start null until set.
 */
package com.cydevia.alm.tracker.internal.roundtrip.wml;

import com.cydevia.alm.tracker.internal.roundtrip.BasicWorkItemUpdater;

import java.util.Map;

import org.w3c.dom.Element;

public class WordWorkItemData extends BasicWorkItemUpdater.WorkItemData {

    private Map<String, CommentData> commentDataMap;
    private Element headingElement;

    public Map<String, CommentData> getCommentDataMap() {
        return commentDataMap;
    }

    public void setCommentDataMap(Map<String, CommentData> commentDataMap) {
        this.commentDataMap = commentDataMap;
    }

    public Element getHeadingElement() {
        return headingElement;
    }

    public void setHeadingElement(Element headingElement) {
        this.headingElement = headingElement;
    }

}
