/*
 * Picks candidate target attributes for ReqIF attributes during automatic configuration. ReqIF
 * attributes are compared through a wrapper whose equality uses only label and type, so attributes
 * that differ only in id count as one. invoke first gathers every distinct wrapper across all
 * change types. For each wrapper it then narrows a running list by intersecting the Cydevia and
 * head attribute lists of each type that carries that wrapper. The two public filters are separate
 * steps: one keeps candidates whose type the compatibility data accepts, and the other drops
 * source attributes whose label appears with more than one type; the static intersect helpers are
 * also used by AutoOptionValueInitializer.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.reqif.autoconfiguration.ChangeTypeData;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.CompatibleTypesData;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * this process looking for valid attributes
 */
public class AutoAttributeMetadataInitializer {

    /**
     * For every distinct (label, type) found among the ReqIF attributes of all types, returns the
     * attributes present in the Cydevia and head lists of every type that has it. The value stays
     * null when a matching type has null lists.
     */
    @NotNull
    public StrictMap<AttributeMetadataMinusIdWrapper, ReadOnlyStrictList<AttributeMetadata>> invoke(@NotNull ReadOnlyStrictList<ChangeTypeData> changeTypeDatas) {
        StrictMap<AttributeMetadataMinusIdWrapper, ReadOnlyStrictList<AttributeMetadata>> wrapperResult = new StrictMapImpl<AttributeMetadataMinusIdWrapper, ReadOnlyStrictList<AttributeMetadata>>();
        // The key set comes from the same types scanned below, so each key matches at least one
        // type and its list is assigned at least once.
        StrictHashSet<AttributeMetadataMinusIdWrapper> allAttributes = findAllAttributes(changeTypeDatas);
        for (AttributeMetadataMinusIdWrapper attributeMetadataWrapper : allAttributes) {
            // null here means no type has constrained the candidates yet; smartIntersect treats it
            // as the whole other list rather than as an empty one.
            ReadOnlyStrictList<AttributeMetadata> list = null;
            for (ChangeTypeData changeTypeData : changeTypeDatas) {

                // The wrapper list for this type is rebuilt on each pass and matched by label and
                // type only, so a ReqIF attribute with a different id still selects the type.
                if (toAttributeMetadataWrapper(changeTypeData.getReqifAttributes()).contains(attributeMetadataWrapper)) {
                    // Trace: a first matching type with Cydevia [A, B, C] and head [B, C, D] gives
                    // [A, B, C] and then [B, C]; a second matching type with Cydevia [C] narrows
                    // it to [C].
                    list = smartIntersect(list, changeTypeData.getCydeviaAttributes());
                    // Head attributes narrow the same running list, so a candidate must appear in
                    // both the Cydevia and head lists of every matching type.
                    list = smartIntersect(list, changeTypeData.getHeadAttributes());
                }
            }
            // smartIntersect never returns null, so every key stored here holds a list, possibly
            // an empty one.
            wrapperResult.put(attributeMetadataWrapper, list);
        }
        return wrapperResult;
    }

    @NotNull
    private StrictHashSet<AttributeMetadataMinusIdWrapper> findAllAttributes(@NotNull ReadOnlyStrictList<ChangeTypeData> changeTypeDatas) {
        StrictHashSet<AttributeMetadataMinusIdWrapper> result = new StrictHashSet<AttributeMetadataMinusIdWrapper>();
        for (ChangeTypeData changeTypeData : changeTypeDatas) {
            // Adding to a hash set merges attributes with equal label and type, whatever type or
            // id they came from.
            result.addAll(toAttributeMetadataWrapper(changeTypeData.getReqifAttributes()));
        }
        return result;
    }

    @NotNull
    public ReadOnlyStrictList<AttributeMetadata> filteringCompatibleTypes(
            @NotNull AttributeMetadataMinusIdWrapper reqIfAttribute,
            @NotNull ReadOnlyStrictList<AttributeMetadata> attributes,
            @NotNull CompatibleTypesData compatibleTypesData) {
        StrictList<AttributeMetadata> result = new StrictListImpl<AttributeMetadata>();
        // The compatibility rules are looked up once, from the wrapped ReqIF attribute, and then
        // applied to each candidate; the input order is kept.
        CompatibleTypesData.Types types = compatibleTypesData.attribute(reqIfAttribute.getAttributeMetadata());
        for (AttributeMetadata attributeMetadata : attributes) {
            if (types.isCompatibleValueFor(attributeMetadata)) {
                result.add(attributeMetadata);
            }
        }
        return result;
    }

    @NotNull
    public StrictList<AttributeMetadata> filterInconsistentSourceTypes(@NotNull StrictHashSet<AttributeMetadata> reqIfAttributeModles) {
        StrictList<AttributeMetadata> result = new StrictListImpl<AttributeMetadata>();
        // Example: if the set holds Status with type X and Status with type Y, the label Status is
        // inconsistent and both are dropped; two Status attributes of the same type with different
        // ids are both kept.
        StrictList<String> inconsistentAttributeLables = findInconsistentLabels(reqIfAttributeModles);
        for (AttributeMetadata attributeMetadata : reqIfAttributeModles) {
            if (!inconsistentAttributeLables.contains(attributeMetadata.getLabel())) {
                result.add(attributeMetadata);
            }
        }
        return result;
    }

    @NotNull
    private StrictList<String> findInconsistentLabels(@NotNull StrictHashSet<AttributeMetadata> reqIfAttributeModles) {
        StrictList<String> result = new StrictListImpl<String>();
        StrictMap<String, StrictHashSet<AttributeMetadataMinusIdWrapper>> groupOnlyUniqueByLabel = groupOnlyUniqueAttributesWrapperByLable(reqIfAttributeModles);

        for (Map.Entry<String, StrictHashSet<AttributeMetadataMinusIdWrapper>> entry : groupOnlyUniqueByLabel.entrySet()) {
            // More than one distinct wrapper under a label means the label carries different
            // types, since wrappers with equal label and type collapse in the set.
            if (entry.getValue().size() > 1) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    @NotNull
    private StrictMap<String, StrictHashSet<AttributeMetadataMinusIdWrapper>> groupOnlyUniqueAttributesWrapperByLable(
            @NotNull StrictHashSet<AttributeMetadata> attributeMetadatas) {
        StrictMap<String, StrictHashSet<AttributeMetadataMinusIdWrapper>> groupByLabel =
                new StrictMapImpl<String, StrictHashSet<AttributeMetadataMinusIdWrapper>>();

        for (AttributeMetadata attributeMetadata : attributeMetadatas) {
            String label = attributeMetadata.getLabel();
            // The per-label set is created the first time a label is seen, so later attributes
            // with that label join it.
            StrictHashSet<AttributeMetadataMinusIdWrapper> inconsitentAttributes = groupByLabel.get(label);
            if (inconsitentAttributes == null) {
                inconsitentAttributes = new StrictHashSet<AttributeMetadataMinusIdWrapper>();
                groupByLabel.put(label, inconsitentAttributes);
            }
            inconsitentAttributes.add(new AttributeMetadataMinusIdWrapper(attributeMetadata));
        }
        return groupByLabel;
    }

    @NotNull
    private StrictList<AttributeMetadataMinusIdWrapper> toAttributeMetadataWrapper(@NotNull ReadOnlyStrictList<AttributeMetadata> reqifAttributes) {
        StrictList<AttributeMetadataMinusIdWrapper> reqIfWrapperAttributes = new StrictListImpl<AttributeMetadataMinusIdWrapper>();
        for (AttributeMetadata attributeMetadata : reqifAttributes) {
            reqIfWrapperAttributes.add(new AttributeMetadataMinusIdWrapper(attributeMetadata));
        }
        return reqIfWrapperAttributes;
    }

    @NotNull
    public static <T> ReadOnlyStrictList<T> smartIntersect(
            @Nullable ReadOnlyStrictList<T> list1, @Nullable ReadOnlyStrictList<T> list2) {
        // null stands for no constraint. Two nulls give a new empty list, and one null returns the
        // other argument itself. Example: smartIntersect(null, [a, b]) returns that same [a, b]
        // list, and smartIntersect([a, b], [b, c]) returns [b].
        if (list1 == null && list2 == null) {
            return new StrictListImpl<T>();
        }
        if (list1 == null) {
            return ObjectUtils.notNull(list2);
        }
        if (list2 == null) {
            return list1;
        }
        return intersection(list1, list2);
    }

    @NotNull
    public static <T> StrictList<T> intersection(@NotNull ReadOnlyStrictList<T> list1, @NotNull ReadOnlyStrictList<T> list2) {
        // retainAll runs on a new list built from list1 rather than on list1, and it keeps list1's
        // order.
        StrictList<T> result = new StrictListImpl<T>(list1);
        result.retainAll(list2);
        return result;
    }

    @NotNull
    public static AttributeMetadataMinusIdWrapper wrap(@NotNull AttributeMetadata attributeMetadata) {
        return new AttributeMetadataMinusIdWrapper(attributeMetadata);
    }

    /**
     * Key for a ReqIF attribute that ignores its id. Equality and hash use only label and type, so
     * a null label or type would throw NullPointerException in these methods.
     */
    public static class AttributeMetadataMinusIdWrapper {
        @NotNull
        private final AttributeMetadata attributeMetadata;

        public AttributeMetadataMinusIdWrapper(@NotNull AttributeMetadata attributeMetadata) {
            this.attributeMetadata = attributeMetadata;
        }

        @NotNull
        public AttributeMetadata getAttributeMetadata() {
            return attributeMetadata;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The hash combines label and then type with the prime 31. These are the same fields
            // equals compares, so equal wrappers hash alike.
            result = prime * result + attributeMetadata.getLabel().hashCode();
            result = prime * result + attributeMetadata.getType().hashCode();
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // This is an exact class check, so an instance of a subclass is never equal to a plain
            // wrapper.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final AttributeMetadataMinusIdWrapper other = (AttributeMetadataMinusIdWrapper) obj;
            if (!attributeMetadata.getLabel().equals(other.attributeMetadata.getLabel())) {
                return false;
            }
            if (!attributeMetadata.getType().equals(other.attributeMetadata.getType())) {
                return false;
            }
            return true;
        }
    }
}
