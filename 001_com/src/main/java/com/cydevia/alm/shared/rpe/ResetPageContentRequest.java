/*
 * Server-persisted request that resets the page content of the referenced object. persist resolves
 * the reference within the write transaction and obtains the object's updatable form. If that form
 * supports resetting page content, it is reset and saved.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.UpdatableModelObject;
import com.cydevia.alm.shared.api.model.rp.internal.InternalCanResetPageContent;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;

import org.jetbrains.annotations.NotNull;

public class ResetPageContentRequest implements CanBePersistedOnServer {
    
    private static final long serialVersionUID = 1L;
    private ModelObjectReference reference;

    @SuppressWarnings("unused")
    private ResetPageContentRequest(){}

    
    public ResetPageContentRequest(@NotNull ModelObjectReference reference) {
        this.reference = reference;
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        ModelObject modelObject = reference.getCurrent(transaction);
        UpdatableModelObject updatableModelObject = modelObject.getUpdatable(transaction);
        // The reset depends on the updatable form, not the read-only object, implementing
        // InternalCanResetPageContent.
        if (updatableModelObject instanceof InternalCanResetPageContent){
            ((InternalCanResetPageContent)updatableModelObject).resetPageContent();
            // The save is called on the same updatable object right after the reset.
            updatableModelObject.save();
        } else {
            // Any other object type causes an IllegalArgumentException naming the object, and
            // nothing is reset or saved.
            throw new IllegalArgumentException("Resetting content can not be done for object "+updatableModelObject+". To reset content provide object implementing InternalCanResetPageContent");
        }
    }

}
