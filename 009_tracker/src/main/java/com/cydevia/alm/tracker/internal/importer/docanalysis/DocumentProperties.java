/*
 * Holds a read-only snapshot of a document's heading outline and the styles it uses. The
 * constructor copies both lists into unmodifiable lists, so later changes to the caller's lists do
 * not show, and the getters return those same read-only lists.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocumentProperties implements IDocumentProperties {

    private List<Heading> outline;

    private List<Style> usedStyles;

    public DocumentProperties(List<Heading> outline, List<Style> usedStyles) {
        // Copying through the ArrayList constructor throws NullPointerException if either argument
        // is null.
        this.outline = Collections.unmodifiableList(new ArrayList<Heading>(outline));
        this.usedStyles = Collections.unmodifiableList(new ArrayList<Style>(usedStyles));
    }

    @Override
    public List<Heading> getOutline() {
        return outline;
    }

    @Override
    public List<Style> getUsedStyles() {
        return usedStyles;
    }

}
