/*
 * Exposes a multi-valued enumeration field of a persisted object as an iterable of EnumOption
 * proxies. getIterable reads the raw value stored under the field id. Each element is wrapped in a
 * ProxyEnumOption whose enumeration reference is built against the container object, not against
 * the value holder. Comparison treats options with the same id as the same element. compareWith
 * returns no differences early when the other field is single-valued and holds the same option.
 */
package com.cydevia.alm.server.api.model.eo;

import com.cydevia.alm.server.api.model.fields.EmptyFieldDifferences;
import com.cydevia.alm.server.api.model.fields.IterableFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionsField;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public class ProxyEnumOptionsField extends ProxyIterableField<IHasValues, EnumOption> implements EnumOptionsField {
    /**
     * Shared, stateless delegate. Two options count as the same element when their id fields
     * match, whatever else they carry.
     */
    public static final IterableFieldDifferences.Delegate<EnumOption> compareDelegate = new IterableFieldDifferences.Delegate<EnumOption>() {
        @SuppressWarnings("synthetic-access")
        @Override
        @NotNull
        public Object getCompareKey(@NotNull EnumOption element) {
            return element.fields().id().get();
        }
    };

    /**
     * The object that owns the field, used to build each option's enumeration reference. With the
     * four-argument constructor it can differ from the object the values are read from.
     */
    @NotNull
    private final IPObject containerPObject;

    /**
     * The same persisted object serves as both the value holder and the container.
     */
    public ProxyEnumOptionsField(@NotNull String fieldId, @NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction) {
        super(fieldId, object, transaction);
        containerPObject = object;
    }

    /**
     * Values are read from the given IHasValues, while enumeration references are still resolved
     * against containerPObject.
     */
    public ProxyEnumOptionsField(@NotNull String fieldId, @NotNull IHasValues object, @NotNull IPObject containerPObject, @NotNull InternalReadOnlyTransaction transaction) {
        super(fieldId, object, transaction);
        this.containerPObject = containerPObject;
    }

    @Override
    @NotNull
    protected RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl<EnumOption>(getUiContext(), this);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    protected IterableWithSize<EnumOption> getIterable() {
        // The stored value is cast to an iterable of IEnumOption with no check on element type. A
        // value of another element type only fails later, when an element is used.
        StrictList<IEnumOption> items = new StrictListImpl<IEnumOption>((Iterable<IEnumOption>) object.getValue(id));
        return new LazyWrappingIterable<IEnumOption, EnumOption>(items) {
            @Override
            @NotNull
            protected EnumOption wrap(@NotNull IEnumOption element) {
                // The reference comes from the option plus the container object, so options read
                // through an adapter still resolve in their owner's context.
                EnumerationReference enumerationReference = ProxyEnumOptionField.createEnumerationReference(element, containerPObject);
                return new ProxyEnumOption(element, enumerationReference, transaction);
            }
        };
    }

    @Override
    @NotNull
    protected IterableFieldDifferences.Delegate<EnumOption> createCompareDelegate() {
        return compareDelegate;
    }
    
    @Override
    @NotNull
    public FieldDifferences compareWith(@NotNull Field rightField) {
        if (rightField instanceof EnumOptionField) {
            // The shortcut applies only to a single-valued right field with an equal value. Every
            // other case falls through to the generic iterable comparison.
            if (haveSameValue(this, (EnumOptionField) rightField)) {
                return new EmptyFieldDifferences<Field>(this, rightField, getUiContext());
            }
        }
        return super.compareWith(rightField);
    }
    
    /**
     * Examples: a null single value with an empty multi field gives true. "open" against ["open"]
     * gives true. Any multi field with two or more values gives false. A non-null single value
     * against an empty multi field also gives false.
     */
    public static boolean haveSameValue(@NotNull EnumOptionsField multiField, @NotNull EnumOptionField singleField) {
        EnumOption singleValue = singleField.get();
        if (singleValue == null)
            return multiField.isEmpty();
        if (multiField.size() == 1) {
            EnumOption multiValue = multiField.iterator().next();
            return multiValue.id().equals(singleValue.id());
        }
        return false;
    }
}
