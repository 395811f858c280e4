/*
 * Holds the top-level topic entries read from the layout file, plus the file's raw XML text in
 * xmlContent, which the data handler sets after construction. The constructor rejects any
 * TopicPage that has a parent. Plain TopicPredefinedPage entries and other objects pass unchecked.
 */
package com.cydevia.alm.tracker.web.internal.server;

import java.util.Iterator;
import java.util.List;

public class TopicLayoutConfig {
    
    private List rootElements;
    
    public String xmlContent;
    
    public TopicLayoutConfig(List rootElements) {
        
        this.rootElements = rootElements;
        
        // Checks every element, so a single child page anywhere in the list makes the whole
        // construction fail.
        Iterator iter = rootElements.iterator();
        
        while (iter.hasNext()) {
            Object page = iter.next();
            if (page instanceof TopicPage) { 
                if (((TopicPage) page).getParent() != null) {

                    throw new IllegalArgumentException("Invalid input data in TopicLayoutConfig, non-root elements were passed.");
                }
            }
        }
    }
    
    /**
     * 
     * @return list of TopicPage or TopicFolder objects
     */
    public List getRootElements() {
        return rootElements;
    }
}
