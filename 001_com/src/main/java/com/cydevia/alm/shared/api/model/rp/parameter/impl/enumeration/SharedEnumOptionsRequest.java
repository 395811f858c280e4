/*
 * Carries an enumeration reference, a load-for-types flag and the ids of the currently chosen
 * values from client to server. On the server, initialize fills the option list, either through
 * EnumOptionsLoaderForComplicatedCases or directly from the enumeration, and the client then reads
 * that list through result. If the project or the enumeration can't be read, the result stays
 * empty. Clients call isCompatible to decide whether an answer they hold still fits.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.eo.internal.InternalEnumOption;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedEnumOptionsRequest implements CanBeInitializedOnServer {
    private EnumerationReference enumerationReference;
    private boolean loadForTypes;
    @NotNull
    private StrictHashSet<String> currentValues = new StrictHashSet<String>();
    @NotNull
    private StrictList<SharedEnumOptionItem> result = new StrictListImpl<SharedEnumOptionItem>();
    
    public SharedEnumOptionsRequest(@NotNull EnumerationReference enumerationReference, boolean loadForTypes, @Nullable StrictList<String> currentValues) {
        this.enumerationReference = enumerationReference;
        this.loadForTypes = loadForTypes;
        // A null list becomes an empty set, so initialize never has to check currentValues for
        // null.
        this.currentValues = currentValues == null ? new StrictHashSet<String>() : new StrictHashSet<String>(currentValues);
    }
    
    /**
     * Not called here; the no-argument constructor lets serialization frameworks such as GWT RPC
     * create instances.
     */
    @SuppressWarnings("unused")
    private SharedEnumOptionsRequest() {
    }
    
    public @NotNull EnumerationReference enumerationReference() {
        return enumerationReference;
    }
    
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        String projectId = enumerationReference.projectId();
        if (projectId != null && !transaction.projects().getBy().id(projectId).can().read()) {
            return;
        }
        // Example: when loadForTypes is true and the reference has no type and is not
        // object-based, loading goes to the dedicated loader, as it does for any reference without
        // a project id; a reference with a project and a type is listed directly.
        if ((loadForTypes && enumerationReference.type() == null && !enumerationReference.isObjectBased()) || projectId == null) {
            result = new EnumOptionsLoaderForComplicatedCases(transaction, enumerationReference, loadForTypes, this.currentValues).load();
        } else {
            initializeSimple(transaction, enumerationReference);
        }
    }

    private void initializeSimple(@NotNull InternalReadOnlyTransaction transaction, @NotNull EnumerationReference enumerationReference) {
        Enumeration enumeration = enumerationReference.get(transaction);
        if (!enumeration.can().read()) {
            return;
        }
        for (EnumOption option : enumeration.options(currentValues.toArray(new String[currentValues.size()]))) {
            // Options matching a current value are added with asSharedItem whatever their hidden
            // flag. Other options are added with asSharedItemForDefined only when they are not
            // hidden, so a hidden option stays listed only while it is selected.
            if (currentValues.contains(option.id())) {
                result.add(((InternalEnumOption) option).asSharedItem());
            } else if (!option.fields().hidden().get()) {
                result.add(((InternalEnumOption) option).asSharedItemForDefined());
            }
        }
    }
    
    public boolean isCompatible(@NotNull EnumerationReference enumerationReference, boolean loadForTypes) {
        // An equal reference together with the same loadForTypes flag means this answer can be
        // reused instead of asking the server again.
        if (this.loadForTypes == loadForTypes && this.enumerationReference.equals(enumerationReference)) {
            return true;
        }
        return false;
    }
    
    public @NotNull ImmutableStrictList<SharedEnumOptionItem> result() {
        return result.toImmutable();
    }
}
