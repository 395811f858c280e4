/*
 * Builds the list of data set types a user can choose from. Each offered prototype gets one entry,
 * followed by entries for its subtypes when the prototype supports them. The constructor records
 * the scope, the current value and the prototypes to offer. initialize, run with a read-only
 * transaction, fills the shared result list, and result() returns it in immutable form. The
 * current value is kept in the list even when no resolved subtype matches it.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.HasTypes;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.eo.internal.InternalEnumOption;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSetTypesRequest implements CanBeInitializedOnServer {
    
    /**
     * Prototypes offered when the caller gives none. Their order here becomes the order of the
     * top-level entries in result.
     */
    static final ImmutableStrictList<PrototypeEnum> defaultAvailablePrototypes = new StrictListImpl<PrototypeEnum>(PrototypeEnum.WorkItem, //
            PrototypeEnum.Document, //
            PrototypeEnum.Plan, //
            PrototypeEnum.TestRun,
            PrototypeEnum.RichPage).toImmutable();

    private Scope scope;
    private DataSetType currentValue;
    
    ImmutableStrictList<PrototypeEnum> availablePrototypes;
    
    /**
     * Filled only by initialize, so result() called before initialize returns an empty list.
     */
    @NotNull
    private StrictListImpl<DataSetType> result = new StrictListImpl<DataSetType>();
    
    public DataSetTypesRequest(@NotNull Scope scope, @Nullable DataSetType currentValue) {
        this(scope, currentValue, defaultAvailablePrototypes);
    }
    
    public DataSetTypesRequest(@NotNull Scope scope, @Nullable DataSetType currentValue, @NotNull ImmutableStrictList<PrototypeEnum> availablePrototypes) {
        this.scope = scope;
        this.currentValue = currentValue;
        this.availablePrototypes = availablePrototypes;
    }

    @SuppressWarnings("unused")
    // for GWT
    private DataSetTypesRequest() {
    }
    
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Each bare prototype entry is added before its subtypes, so the result reads like
        // WorkItem, WorkItem subtypes, Document, Document subtypes, Plan, and so on.
        for (PrototypeEnum prototype : availablePrototypes) {
            result.add(new DataSetType(prototype));
            if (supportSybtypes(prototype)) {
                // The cast relies on byEnum returning a HasTypes for every prototype that
                // supportSybtypes accepts.
                HasTypes hasTypes = (HasTypes) transaction.byEnum(prototype);
                addSubTypes(hasTypes, prototype);
            }
        }
    }

    private void addSubTypes(@NotNull HasTypes withTypes, @NotNull PrototypeEnum prototype) {
        boolean found = false;

        // Starts as an empty list, so an unresolvable enumeration adds no subtype entries instead
        // of failing.
        IterableWithSize<EnumOption> types = new StrictListImpl<EnumOption>();
        Enumeration enumItem = withTypes.types().forScope(scope);
        if (!enumItem.isUnresolvable()) {
            types = enumItem.options();
        }
        for (EnumOption type : types) {
            DataSetType element = new DataSetType(prototype, ((InternalEnumOption) type).asSharedItem());
            result.add(element);
            // Once any subtype equals currentValue, found stays true for the rest of the loop.
            found |= (currentValue != null) && currentValue.equals(element);
        }
        // Appends currentValue after this prototype's subtypes when it belongs to this prototype,
        // carries a subtype and matched no resolved option, for example an option missing from the
        // enumeration in this scope. A currentValue without a subtype is not appended, because the
        // bare prototype entry is already in the list.
        if (!found && currentValue != null && currentValue.prototype() == prototype && currentValue.subtype() != null) {
            result.add(currentValue);
        }
    }
    
    @NotNull
    public Scope scope() {
        return scope;
    }
    
    @NotNull
    public ImmutableStrictList<DataSetType> result() {
        return result.toImmutable();
    }
    
    /**
     * True only for WorkItem, Document and TestRun. Plan, RichPage and any other prototype get
     * just the bare entry.
     */
    public static boolean supportSybtypes(@NotNull PrototypeEnum prototype) {
        switch (prototype) {
        case WorkItem:
        case Document:
        case TestRun:
            return true;
        default:
            return false;
        }
    }
    
}
