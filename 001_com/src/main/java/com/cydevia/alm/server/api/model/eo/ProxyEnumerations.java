/*
 * Looks up enumerations within a read-only transaction. Each public method returns a selector, and
 * the work runs in its selected callback once the caller has chosen a scope and type. A single
 * enumeration is built from the platform data service and wrapped in a ProxyEnumeration. The list
 * of defined enumerations combines constant, customizable and object-based ids and is cached per
 * scope path and type for the lifetime of this object. isDefined checks the same three sources
 * without caching.
 */
package com.cydevia.alm.server.api.model.eo;

import com.cydevia.alm.shared.api.ScopeWithTypeSelector;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.eo.Enumerations;
import com.cydevia.alm.shared.api.model.internal.ScopeWithTypeSelectorImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.server.PartialEnumGlobalDataInitializer;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumObjectFactory;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.portal.shared.EnumTypeData;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyEnumerations implements Enumerations {

    @NotNull
    private final InternalReadOnlyTransaction transaction;
    /**
     * Filled lazily by getDefinedEnumerationsImpl. Entries are never removed, so each result stays
     * fixed once computed.
     */
    private final StrictMap<ScopeTypePair, IterableWithSize<Enumeration>> defined = new StrictMapImpl<ScopeTypePair, IterableWithSize<Enumeration>>();

    public ProxyEnumerations(@NotNull InternalReadOnlyTransaction transaction) {
        this.transaction = transaction;

    }

    @Override
    @NotNull
    public ScopeWithTypeSelector<Enumeration> getEnumeration(@NotNull final String enumerationId) {
        return new ScopeWithTypeSelectorImpl<Enumeration>() {
            @Override
            @NotNull
            protected Enumeration selected(@NotNull ScopeImpl scope, @Nullable String type) {
                return getEnumerationImpl(scope, type, enumerationId);
            }
        };
    }

    @NotNull
    private Enumeration getEnumerationImpl(@NotNull ScopeImpl scope, @Nullable String type, @NotNull String enumerationId) {
        // The enum type is resolved from the full id, and the data service is looked up again on
        // every call.
        IEnumType enumType = TypeFactory.getInstance().getEnumType(enumerationId);
        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        IEnumeration enumeration = dataService.getEnumerationForEnumId(enumType, scope.toContextId());
        Map<String, IEnumObjectFactory> factories = dataService.getEnumerationObjectFactories();
        // Factories are keyed by the object-based prefix of the id. Map.get returns null when none
        // is registered, which ProxyEnumeration accepts.
        String id = EnumerationReference.getObjectBasedEnumIdPrefix(enumerationId);
        IEnumObjectFactory factory = factories.get(id);

        // The reference keeps the full id, the raw type and the scope, not the prefix.
        return new ProxyEnumeration(enumeration, factory, new EnumerationReference(enumerationId, type, scope), transaction);
    }

    @Override
    @NotNull
    public ScopeWithTypeSelector<IterableWithSize<Enumeration>> definedEnumerations() {
        return new ScopeWithTypeSelectorImpl<IterableWithSize<Enumeration>>() {
            @Override
            @NotNull
            protected IterableWithSize<Enumeration> selected(@NotNull ScopeImpl scope, @Nullable String type) {
                return getDefinedEnumerationsImpl(scope, type);
            }
        };
    }

    @NotNull
    private IterableWithSize<Enumeration> getDefinedEnumerationsImpl(@NotNull ScopeImpl scope, @Nullable String type) {
        // The key uses the scope path and the type as normalized by StringUtils.getNotNull, so
        // ScopeTypePair always gets non-null fields.
        ScopeTypePair key = new ScopeTypePair(scope.path(), StringUtils.getNotNull(type));
        IterableWithSize<Enumeration> result = defined.get(key);
        if (result == null) {
            // Computed once per key. Later calls with the same scope and type get the cached list
            // even if definitions have changed since.
            defined.put(key, result = calculateDefined(scope, type));
        }
        return result;
    }

    @NotNull
    private ImmutableStrictList<Enumeration> calculateDefined(@NotNull ScopeImpl scope, @Nullable String type) {
        // Constant and customizable ids are merged into one set, which drops duplicates.
        StrictHashSet<String> ids = getConstantEnums();

        for (EnumTypeData enumType : getEnumInitializer(scope, type).getCustomizableEnums()) {
            ids.add(enumType.getId());
        }

        // The merged ids are sorted together in natural String order.
        ArrayList<String> sortedIds = ids.toArrayList();
        Collections.sort(sortedIds);

        // Object-based ids are appended after the sorted ones, in initializer order. They are not
        // sorted and not checked against ids already in the list.
        for (EnumTypeData enumType : getEnumInitializer(scope, type).getObjectEnums()) {
            sortedIds.add(enumType.getId());
        }

        StrictListImpl<Enumeration> result = new StrictListImpl<Enumeration>();
        for (String id : sortedIds) {
            EnumerationReference reference = new EnumerationReference(id, type, scope);
            // Each id is resolved through its reference within this transaction.
            result.add(reference.get(transaction));
        }

        return result.toImmutable();
    }

    @NotNull
    private PartialEnumGlobalDataInitializer getEnumInitializer(@NotNull ScopeImpl scope, @Nullable String type) {
        // A new initializer is built on every call, so calculateDefined and
        // isDefinedEnumerationImpl each create two.
        return new PartialEnumGlobalDataInitializer(scope.getOldScope(), false, type);
    }

    @NotNull
    private StrictHashSet<String> getConstantEnums() {
        // Returns a new set on each call, which calculateDefined then adds customizable ids to.
        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        StrictHashSet<String> ids = new StrictHashSet<String>(dataService.getConstantEnumerationIds());
        return ids;
    }

    @Override
    @NotNull
    public ScopeWithTypeSelector<Boolean> isDefined(@NotNull final String enumerationId) {
        return new ScopeWithTypeSelectorImpl<Boolean>() {
            @Override
            @NotNull
            protected Boolean selected(@NotNull ScopeImpl scope, @Nullable String type) {
                return isDefinedEnumerationImpl(scope, type, enumerationId);
            }
        };
    }

    @NotNull
    private Boolean isDefinedEnumerationImpl(@NotNull ScopeImpl scope, @Nullable String type,
            @NotNull String enumerationId) {

        // Sources are checked in order, stopping at the first that knows the id. The id is matched
        // as given, with no reduction to its prefix.
        if (getConstantEnums().contains(enumerationId)) {
            return true;
        }
        if (getEnumInitializer(scope, type).isObjectEnumDefined(enumerationId)) {
            return true;
        }
        if (getEnumInitializer(scope, type).isCustomizableEnumDefined(enumerationId)) {
            return true;
        }
        return false;

    }

    /**
     * Immutable cache key that compares by both scope path and type.
     */
    private static class ScopeTypePair {
        @NotNull
        private final String scope;
        @NotNull
        private final String type;

        public ScopeTypePair(@NotNull String scope, @NotNull String type) {
            this.scope = scope;
            this.type = type;
        }

        @Override
        public int hashCode() {
            // Combines the two string hashes with the usual multiplier of 31, matching the
            // field-by-field check in equals.
            return 31 * scope.hashCode() + type.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof ScopeTypePair) {
                ScopeTypePair other = (ScopeTypePair) obj;
                if (!scope.equals(other.scope))
                    return false;
                if (!type.equals(other.type))
                    return false;
                return true;
            }
            return false;
        }

    }
}
