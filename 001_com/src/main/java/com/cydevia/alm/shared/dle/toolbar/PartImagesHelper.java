/*
 * Reports whether every image inside the DLE part bound to a fixed element id has finished
 * loading. isAllLoaded looks the part up through the event context on each call, walks all nodes
 * under the part's element, and clears a shared flag when it meets an image element that is not
 * complete.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * Helper to determine if images in a given DLE Part are loaded.
 *  
 */
public class PartImagesHelper
{
    @NotNull
    private final String elementId;
    /**
     * A field rather than a local so the anonymous visitor can clear it; it is reset to true at
     * the start of each isAllLoaded call.
     */
    private boolean complete = false;
    
    public PartImagesHelper(@NotNull String elementId)
    {
        this.elementId = elementId;
    }

    public boolean isAllLoaded(@NotNull DleEventContext eventContext)
    {
        complete = true;
        DlePart part = eventContext.getPartForElementId(elementId);
        
        // A part that cannot be found counts as fully loaded.
        if (part == null) {
            return complete;
        }
        
        HtmlRange range = HtmlRange.createForNodeContents(part.getElement());
        HtmlRangeTreeIterator treeIterator = new HtmlRangeTreeIterator(range);
        treeIterator.visit(new HtmlRangeTreeIterator.Visitor()
        {
            @Override
            public boolean shouldGoDeep(@NotNull HtmlNode node)
            {
                return true;
            }
            
            @Override
            public boolean visit(@NotNull HtmlNode node)
            {
                // The visitor answers true only for an image that is not yet complete; every other
                // node yields false.
                if (node.is().img()) {
                    InternalHtmlElement inode = (InternalHtmlElement) node.asElement();
                    if (!inode.isComplete()) {
                        complete = false;
                        return true;
                    }
                }
                
                return false;
            }
        });
        
        return complete;
    }
    
}
