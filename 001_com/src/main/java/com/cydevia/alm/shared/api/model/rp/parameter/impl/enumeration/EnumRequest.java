/*
 * Request filled on the server that collects the enumerations for a scope and an optional work
 * item type as combo items. The dialog creates it with the scope, type and all-types flag.
 * initialize() builds the list, and getItems returns it, empty until then.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.eo.internal.InternalEnumeration;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumerationItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EnumRequest implements CanBeInitializedOnServer {

    private Scope scope;

    @Nullable
    private String type;

    private boolean allTypes;

    @NotNull
    private StrictListImpl<SharedEnumerationItem> items = new StrictListImpl<>();

    private EnumRequest() {
    }

    public EnumRequest(@NotNull Scope scope, @Nullable String type, boolean allTypes) {
        this.scope = scope;
        this.type = type;
        this.allTypes = allTypes;
    }

    /**
     * Adds the enumerations defined for the given type (possibly null) in the scope. When the type
     * is null and allTypes is set, it also walks every work item type of the scope and adds their
     * type-specific enumerations, skipping ids already loaded; an enumeration defined for two
     * types therefore appears once. The list replaces items only at the end.
     */
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        StrictListImpl<SharedEnumerationItem> result = new StrictListImpl<>();
        StrictHashSet<String> loadedIds = new StrictHashSet<>();
        for (Enumeration enumeration : transaction.enumerations().definedEnumerations().forType(type).forScope(scope)) {
            String id = enumeration.getReference().id();
            result.add(((InternalEnumeration) enumeration).asSharedItem());
            loadedIds.add(id);
        }
        if (type == null && allTypes) {
            Enumeration types = transaction.workItems().types().forScope(scope);
            if (!types.isUnresolvable()) {
                for (EnumOption type : types.options()) {
                    addTypeSpecificForAll(result, loadedIds, (IterableWithSize) transaction.enumerations().definedEnumerations().forType(type.id()).forScope(scope));
                }
            }
        }
        this.items = result;
    }

    /**
     * Each added entry is rebuilt with a type-free reference, so choosing it from the All list
     * yields no type. Label and optional field name are copied from the enumeration.
     */
    private void addTypeSpecificForAll(@NotNull StrictListImpl<SharedEnumerationItem> result, @NotNull StrictHashSet<String> loadedIds,
                                       @NotNull IterableWithSize<Enumeration> enumerations) {
        for (Enumeration enumeration : enumerations) {
            String id = enumeration.getReference().id();
            if (loadedIds.contains(id)) {
                continue;
            }
            EnumerationReference referenceWithoutType = enumeration.getReference().createReferenceForType(null);
            result.add(new SharedEnumerationItem(referenceWithoutType).setLabel(enumeration.label()).setOptionalFieldName(enumeration.optionalFieldName()));
            loadedIds.add(id);
        }
    }

    @NotNull
    public StrictListImpl<SharedEnumerationItem> getItems() {
        return items;
    }

}
