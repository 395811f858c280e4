/*
 * Indexes linked pages as "project/space/page" keys. Each element of the field is a SubterraURI.
 * The resolver given to the constructor turns it into an object id whose context name, container
 * name and object name supply the three parts. One key is added per link, in link order.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LinkedPagesIndexFunction implements IIndexingFunction {

    private static final String DELIM = "/";
    /**
     * Supplied by the constructor and used once per link to resolve page URIs, so it is needed
     * whenever the field holds any links.
     */
    private IObjectResolver objectResolver;


    public LinkedPagesIndexFunction(IObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }


    @Override
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject object, @NotNull final String fieldName, @NotNull final IFieldAttributes attribs) {
        final Collection links = (Collection) object.getValue(fieldName);
        if ((links == null) || links.isEmpty()) {
            return new String[0];
        }

        final List strings = new ArrayList(links.size());
        for (final Iterator iter = links.iterator(); iter.hasNext();) {
            // Every element must be a SubterraURI; anything else fails the cast and stops
            // indexing.
            final SubterraURI pageUri = (SubterraURI) iter.next();
            final IObjectId objectId = objectResolver.getObjectIdForSubterraURI(pageUri);
            String projectId = objectId.getContextId().getContextName();
            String pageId = objectId.getLocalId().getObjectName();
            String spaceId =  objectId.getLocalId().getContainerId().getObjectName();
            // A page outside any project keeps its slot empty, giving keys such as "/Space/Home"
            // instead of the text "null" that string concatenation would produce.
            if (projectId == null) {
                projectId = "";
            }

            // store as <project>/<space>/<page>
            strings.add(projectId + DELIM + spaceId + DELIM + pageId);

        }

        return (String[]) strings.toArray(new String[strings.size()]);
    }

}
