package com.cydevia.alm.shared.dle.persist;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceBase;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceWithUpdatable;
import com.cydevia.alm.shared.api.model.UpdatableModelObject;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches the updatable objects fetched through one write transaction, keyed by their reference, so
 * that all sub-requests share the same instances.
 */
public class ResolvedObjectsHolder {

    @NotNull
    private final InternalWriteTransaction transaction;
    @NotNull
    private final StrictMap<ModelObjectReferenceBase, ModelObject> cache = new StrictMapImpl<ModelObjectReferenceBase, ModelObject>();

    public ResolvedObjectsHolder(@NotNull InternalWriteTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * See {@link ResolvedObjectsHolder#resolve(ModelObjectReferenceWithUpdatable)}
     */
    public void resolve(@NotNull Iterable<? extends ModelObjectReferenceWithUpdatable> objectReferences) {
        for (ModelObjectReferenceWithUpdatable objectReference : objectReferences) {
            resolve(objectReference);
        }
    }

    /**
     * Always the same objects for the same transactions.
     * Recommended to put changed 'ModelObjectReferenceWithUpdatable'/'ModelObjectWithUpdatable' whit this methods into holder(directly or indirectly), so they can be always resolved for the right transaction.
     */
    public void resolve(@NotNull ModelObjectReferenceWithUpdatable objectReference) {
        // A reference resolved twice is fetched again, and the later object replaces the cached
        // one.
        UpdatableModelObject updatable = objectReference.getUpdatable(this.transaction);
        // load the object now, within this transaction
        updatable.resolve();
        this.cache.put(objectReference, updatable);
    }

    /**
     * Should be equal to those 'ModelObjectWithUpdatable' with which has been put in {@link ResolvedObjectsHolder#resolve(ModelObjectReferenceWithUpdatable)}
     */
    @Nullable
    public <T extends ModelObjectBase<T, R>, R extends ModelObjectReferenceBase<T, R>> T getObject(@NotNull R reference) {
        // Returns null for a reference that was never resolved. The cast is unchecked, so a type
        // mismatch only fails at the caller.
        return (T)this.cache.get(reference);
    }
}
