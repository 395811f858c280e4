/*
 * Indexes the host name of each externally linked work item. The link collection is read from the
 * feature named by the field attributes rather than from fieldName. Each element is a map whose
 * "workItemURI" is a java.net.URI, and its host is added in link order with duplicates kept.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExternallyLinkedWorkitemsHostFunction implements IIndexingFunction {
    @Override
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject object, @NotNull final String fieldName, @NotNull final IFieldAttributes attribs) {
        final Collection links = (Collection) object.getValue(attribs.getFeatureName());
        if (links == null || links.isEmpty()) {
            return new String[0];
        }
        final List<String> result = new ArrayList<String>(links.size());
        for (final Iterator iterator = links.iterator(); iterator.hasNext();) {
            final Map externalLink = (Map) iterator.next();
            final URI uri = (URI) externalLink.get("workItemURI");
            // Links without a URI add nothing, so the array may be shorter than the collection.
            if (uri != null) {
                result.add(uri.getHost());
            }
        }

        return result.toArray(new String[result.size()]);
    }
}
