/*
 * Represents a topic page that can hold child pages and a default page id, on top of the parent
 * and label it inherits. addChildren appends in call order, and getChildren returns the same
 * mutable list.
 */
package com.cydevia.alm.tracker.web.internal.server;

import java.util.ArrayList;
import java.util.List;

public class TopicFolder extends TopicPage {
    private String defaultPageId;
    private List children;

    public TopicFolder(String id, TopicPage parent, String label, String defaultPageId) {
        super(id, parent, label);

        this.defaultPageId = defaultPageId;
        this.children = new ArrayList();
    }

    public String getDefaultPageId() {
        return defaultPageId;
    }

    public void addChildren(TopicPage page) {
        children.add(page);
    }

    public List getChildren() {
        return children;
    }
}
