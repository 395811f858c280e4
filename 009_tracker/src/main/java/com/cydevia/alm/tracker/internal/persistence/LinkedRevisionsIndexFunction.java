/*
 * Collects the names of revisions linked to an object into one deduplicated set, ignoring
 * fieldName. Direct links come from the "linkedRevisions" list of maps, skipping entries marked
 * removed. Derived links come from "linkedRevisionsDerived" as URIs resolved to their local object
 * name. Because a HashSet gathers both, a revision linked both ways appears once and the array's
 * order is unspecified.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LinkedRevisionsIndexFunction implements IIndexingFunction {

    /**
     * Set through setObjectResolver and used only for derived revisions, so it has to be set
     * before indexing an object that has any.
     */
    private IObjectResolver resolver;
    
    public void setObjectResolver(IObjectResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject object, @NotNull final String fieldName, @NotNull final IFieldAttributes attribs) {
        Set revisions = new HashSet();
        
        List direct = (List)object.getValue("linkedRevisions");
        if (direct != null){
            for (Iterator iter = direct.iterator(); iter.hasNext();) {
                Map rev = (Map) iter.next();
                Boolean removed = (Boolean)rev.get("removed");
                // A null "removed" flag counts as not removed.
                if (removed!= null && removed){
                    continue;                    
                }                
                revisions.add(rev.get("revision"));
            }
        }
        List derived = (List)object.getValue("linkedRevisionsDerived");
        if (derived != null){
            for (Iterator iter = derived.iterator(); iter.hasNext();) {
                SubterraURI revisionUri = (SubterraURI) iter.next();
                IObjectId id = resolver.getObjectIdForSubterraURI(revisionUri);
                revisions.add(id.getLocalId().getObjectName());
            }
        }
        return (String[]) revisions.toArray(new String[revisions.size()]);
    }

}
