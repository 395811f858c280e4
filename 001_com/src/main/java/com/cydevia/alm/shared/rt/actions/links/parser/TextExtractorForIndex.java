/*
 * Extracts text for a search index and, alongside the text, includes selected attribute values:
 * href on "a" tags and a fixed set of link data attributes on spans whose class is exactly
 * "cydevia-rte-link". The class is marked GwtIncompatible, so it is excluded from GWT client code.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.TextExtractor;

import org.jetbrains.annotations.NotNull;

@GwtIncompatible
public class TextExtractorForIndex extends TextExtractor {

    /**
     * Attribute names indexed on link spans; data-scope is the attribute that scoped smart
     * hyperlinks write.
     */
    @NotNull
    private static final StrictHashSet<String> attributes = new StrictHashSet<String>(new String[] { "data-custom-label", //$NON-NLS-1$
            "data-scope", "data-item-id", "data-item-name", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "data-space-name" }); //$NON-NLS-1$

    public TextExtractorForIndex(Segment segment) {
        super(segment);
        // Turns on attribute extraction so that includeAttribute is consulted for each attribute
        // of each start tag.
        setIncludeAttributes(true);
    }

    @Override
    public boolean includeAttribute(StartTag startTag, Attribute attribute) {
        final String tagName = startTag.getName();
        if ("a".equals(tagName)) { //$NON-NLS-1$
            // Only href is kept from anchors; every other anchor attribute is dropped.
            return "href".equals(attribute.getName()); //$NON-NLS-1$
        }
        if ("span".equals(tagName)) { //$NON-NLS-1$
            String tagClass = startTag.getAttributeValue("class"); //$NON-NLS-1$
            // The class must equal "cydevia-rte-link" exactly; a span with further classes is not
            // treated as a link.
            if ("cydevia-rte-link".equals(tagClass) && attributes.contains(attribute.getName())) { //$NON-NLS-1$
                return true;
            }
        }
        // Tags other than a qualifying "a" or span contribute none of their attributes.
        return false;
    }
}
