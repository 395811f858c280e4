/*
 * Adds a parent link and a label to a topic id; a null parent marks a root entry, which
 * TopicLayoutConfig requires.
 */
package com.cydevia.alm.tracker.web.internal.server;

public class TopicPage extends TopicPredefinedPage {

    private TopicPage parent;
    
    private String label;

    public TopicPage(String id, TopicPage parent, String label) {
        super(id);
        this.parent = parent;
        this.label = label;
    }

    public TopicPage getParent() {
        return parent;
    }

    public String getLabel() {
        return label;
    }
}
