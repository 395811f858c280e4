/*
 * Wraps an already resolved model object as a scalar field. The persistence object handed to the
 * base is the model object's old-API form, but get returns the held model object instead of
 * reading a stored value. Rendering delegates to the model object's own renderer, and the empty
 * renderer becomes a work-item renderer when the object is a work item.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.server.api.model.wi.WorkItemRendererImpl;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.ModelObjectField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyModelObjectField extends ProxyScalarField<ModelObject> implements ModelObjectField {

    @NotNull
    private final ModelObject modelObject;

    public ProxyModelObjectField(@NotNull String id, @NotNull ModelObject modelObject, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, modelObject.getOldApi(), transaction);
        this.modelObject = modelObject;
    }
    
    @Override
    @Nullable
    public ModelObject get() {
        // The value is held in memory, yet the transaction is still checked, so calls made after
        // it finishes fail as they do for other fields.
        transaction.checkNotFinished();
        return modelObject;
    }
    
    @Override
    @NotNull
    protected Renderer emptyRenderer() {
        // Only work items get a dedicated empty renderer built from the held object; any other
        // model object keeps the base empty renderer.
        if (modelObject instanceof WorkItem) {
            return new WorkItemRendererImpl(getUiContext(), (WorkItem) modelObject);
        } else {
            return super.emptyRenderer();
        }
    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        ModelObject value = get();
        return value != null ? value.render() : new EmptyRenderer<>(getUiContext());
    }
}
