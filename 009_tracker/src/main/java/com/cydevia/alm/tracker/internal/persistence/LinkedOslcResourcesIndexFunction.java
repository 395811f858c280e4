/*
 * Indexes the "label" of each link map in the given field, in link order, skipping links without
 * one; a missing or empty field gives an empty array.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class LinkedOslcResourcesIndexFunction implements IIndexingFunction {
    @Override
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject object, @NotNull final String fieldName, @NotNull final IFieldAttributes attribs) {
        final Collection links = (Collection) object.getValue(fieldName);
        if ((links == null) || links.isEmpty()) {
            return new String[0];
        }

        // Sized to the link count as an upper bound, since links without a label add nothing.
        final List strings = new ArrayList(links.size());
        for (final Iterator iter = links.iterator(); iter.hasNext();) {
            final Map link = (Map) iter.next();
            final String label = (String) link.get("label");
            if (label != null) {
                strings.add(label);
            }
        }

        // Every element was cast to String on the way in, so the typed toArray result holds only
        // Strings and the cast to String[] holds.
        return (String[]) strings.toArray(new String[strings.size()]);
    }
}
