/*
 * Maps each allowed option value of a source attribute to the target values it may be paired with.
 * It does this in two passes that share an intermediate map keyed by target label, type and
 * allowed values. The result is keyed by OptionValue equality, so a value shared by several source
 * attributes, or reached through several tuples, ends with the intersection across all of them.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * For automatic initialization
 * first, for every complete tuple, the allowed values of the target attribute
 * are intersected with the allowed values of the header attribute.
 *
 * Next, for each allowed value of the source attribute, the candidate lists
 * of all complete tuples are intersected step by step.
 * Values of a source attribute whose tuple is not complete get an empty list.
 */
public class AutoOptionValueInitializer {

    @NotNull
    public StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> invoke(@NotNull StrictList<AutoAttributeTupleInitializer.AttributeTuple> attributeTuples) {
        StrictMap<AttributeMetadataPlusValuesWrapper, StrictList<OptionValue>> intersectOfToHeader = createIntersectOfToAndHeader(attributeTuples);
        return createToAndFromOptionList(attributeTuples, intersectOfToHeader);
    }

    @NotNull
    private StrictMap<AttributeMetadataPlusValuesWrapper, StrictList<OptionValue>> createIntersectOfToAndHeader(
            @NotNull StrictList<AutoAttributeTupleInitializer.AttributeTuple> attributeTuples){
        StrictMap<AttributeMetadataPlusValuesWrapper, StrictList<OptionValue>> result = new StrictMapImpl<AttributeMetadataPlusValuesWrapper, StrictList<OptionValue>>();
        for (AutoAttributeTupleInitializer.AttributeTuple attributeTuple : attributeTuples) {
            AttributeMetadata attributeTo = attributeTuple.getAttributeTo();
            AttributeMetadata attributeHeader = attributeTuple.getAttributeHeader();
            // Tuples that lack either counterpart add nothing here; the second pass handles them
            // on its own.
            if(attributeTo == null || attributeHeader == null){
                continue;
            }

            StrictList<OptionValue> allowedValueToList = attributeTo.getAllowedValues();
            StrictList<OptionValue> allowedValueHeaderList = attributeHeader.getAllowedValues();

            // A target without allowed values gets no entry. A header without allowed values
            // leaves the target's values as they are. Example: target [Low, Mid, High] with header
            // [Low, High] gives [Low, High], and with a null header list it gives [Low, Mid,
            // High].
            if(allowedValueToList != null){
                ReadOnlyStrictList<OptionValue> intersectOfToAndHeader = AutoAttributeMetadataInitializer.smartIntersect(allowedValueToList, allowedValueHeaderList);
                // Keys compare label, type and allowed values, so two targets alike in all three
                // share one entry, and the later tuple's intersection replaces the earlier one.
                result.put(wrap(attributeTo),new StrictListImpl<OptionValue>(intersectOfToAndHeader));
            }
        }
        return result;
    }

    @NotNull
    private StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> createToAndFromOptionList(
            @NotNull StrictList<AutoAttributeTupleInitializer.AttributeTuple> attributeTuples,
            @NotNull StrictMap<AttributeMetadataPlusValuesWrapper, StrictList<OptionValue>> pairMap) {
        StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> result = new StrictMapImpl<OptionValue, ReadOnlyStrictList<OptionValue>>();
        for (AutoAttributeTupleInitializer.AttributeTuple attributeTuple : attributeTuples) {
            AttributeMetadata attributeFrom  = attributeTuple.getAttributeFrom();
            AttributeMetadata attributeTo  = attributeTuple.getAttributeTo();

            StrictList<OptionValue> allowedValueFromList = attributeFrom.getAllowedValues();
            if (allowedValueFromList != null) {
                for (OptionValue optionValue : allowedValueFromList) {
                    // An incomplete tuple empties the list for this value, and any later intersect
                    // with an empty list stays empty. So one incomplete tuple empties the value
                    // whatever the order of the tuples.
                    if (!attributeTuple.isComplite()) {
                        result.put(optionValue, new StrictListImpl<OptionValue>());
                        continue;
                    }

                    // isComplite above ensures attributeTo is set. A missing pairMap entry gives
                    // null, which smartIntersect treats as no constraint. Example: Low in two
                    // complete tuples whose candidates are [Low, High] and [Low] ends as [Low]. A
                    // value first seen here may hold the same list instance as its pairMap entry.
                    ReadOnlyStrictList<OptionValue> optionValues = AutoAttributeMetadataInitializer.smartIntersect(result.get(optionValue), pairMap.get(wrap(ObjectUtils.notNull(attributeTo))));
                    result.put(optionValue, optionValues);
                }
            }
        }
        return result;
    }

    @NotNull
    public static AttributeMetadataPlusValuesWrapper wrap(@NotNull AttributeMetadata attributeMetadata){
        return new AttributeMetadataPlusValuesWrapper(attributeMetadata);
    }

    public static class AttributeMetadataPlusValuesWrapper {
        @NotNull
        private final AttributeMetadata attributeMetadata;

        public AttributeMetadataPlusValuesWrapper(@NotNull AttributeMetadata attributeMetadata) {
            this.attributeMetadata = attributeMetadata;
        }

        @NotNull
        public AttributeMetadata getAttributeMetadata() {
            return attributeMetadata;
        }

        /**
         * Hash and equals add the allowed values, compared null-safely, to label and type, so
         * targets that differ only in their option list stay apart.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (attributeMetadata.getAllowedValues() == null ? 0 : attributeMetadata.getAllowedValues().hashCode());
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
            if (getClass() != obj.getClass()) {
                return false;
            }
            final AttributeMetadataPlusValuesWrapper other = (AttributeMetadataPlusValuesWrapper) obj;
            if (attributeMetadata.getAllowedValues() == null) {
                if (other.attributeMetadata.getAllowedValues() != null) {
                    return false;
                }
            } else if (!attributeMetadata.getAllowedValues().equals(other.attributeMetadata.getAllowedValues())) {
                return false;
            }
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
