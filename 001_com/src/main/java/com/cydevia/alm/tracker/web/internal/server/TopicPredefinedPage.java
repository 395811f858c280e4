/*
 * Holds just a topic id, which is set once and never changed.
 */
package com.cydevia.alm.tracker.web.internal.server;

public class TopicPredefinedPage {
    
    private String id;
    
    public TopicPredefinedPage(String id) {
        this.id = id;
    }
    
    public String getId() {
        return id;
    }
}
