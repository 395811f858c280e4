/*
 * Builds index terms from a field that holds a collection of object URIs. getIndexingData reads
 * that collection under the attribute's feature name and loads the objects through the object
 * accessor. It keeps only non-null objects whose "signatureState" is in
 * SignatureStateOpt.CURRENT_STATES and passes each to the subclass hook, which adds strings to one
 * shared set. Both setters must run before indexing, because objectAccessor and objectResolver are
 * used without null checks.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSignaturesIndexFunction implements IIndexingFunction {

    private IObjectResolver objectResolver;
    private IObjectAccessor objectAccessor;

    @Override
    public void setObjectResolver(@Nullable IObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }

    @Override
    public void setObjectAccessor(@Nullable IObjectAccessor objectAccessor) {
        this.objectAccessor = objectAccessor;
    }

    @NotNull
    @Override
    public final String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // The value is read under the attribute's feature name, not under fieldName, and cast
        // unchecked to a URI collection.
        Collection<SubterraURI> uris = (Collection<SubterraURI>) object.getValue(attribs.getFeatureName());
        if (uris == null || uris.isEmpty()) {
            // A missing or empty collection yields an empty array without touching the accessor.
            return new String[0];
        }
        // The URIs are copied into a new list before the lookup, and the result may contain nulls,
        // which the loop skips.
        Collection<IDataObject> contexts = objectAccessor.getObjects(new ArrayList<>(uris));
        // A HashSet merges terms that several contexts add twice, so the returned array has no
        // duplicates and no defined order.
        Set<String> result = new HashSet<>();
        for (IDataObject context : contexts) {
            if (context != null) {
                String state = (String) context.getValue("signatureState");
                if (SignatureStateOpt.CURRENT_STATES.contains(state)) {
                    processCurrentContext(context, result);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @NotNull
    protected String getUserID(@NotNull SubterraURI userURI) {
        // Resolves the user URI to its object id and returns only the local object name.
        return objectResolver.getObjectIdForSubterraURI(userURI).getLocalId().getObjectName();
    }

    /**
     * Called once per loaded context whose state is current; implementations add their terms to
     * result.
     */
    protected abstract void processCurrentContext(@NotNull IDataObject context, @NotNull Set<String> result);
}
