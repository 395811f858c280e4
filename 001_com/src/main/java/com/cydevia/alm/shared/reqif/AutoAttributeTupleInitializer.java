/*
 * For each change type, pairs every ReqIF attribute with its Cydevia and head counterparts, found
 * by an explicit id mapping or else by label. Those per-type maps are then regrouped so that each
 * ReqIF attribute lists its tuples from every type that has it. The result field is written by
 * invoke: a ReqIF attribute seen again in a later call replaces its earlier list, while attributes
 * absent from the later call keep theirs. Keys rely on AttributeMetadata's own equality, so the
 * same ReqIF attribute in two types merges only when those objects are equal.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds, per ReqIF attribute, the tuples of matching Cydevia and head attributes over all change
 * types. Results pile up in the field, so repeated invoke calls on one instance merge into the
 * same map.
 */
public class AutoAttributeTupleInitializer {

    /**
     * The map is created once per instance and returned by reference from invoke, so a map held by
     * a caller changes with later calls.
     */
    @NotNull
    StrictMap<AttributeMetadata, StrictList<AttributeTuple>> result = new StrictMapImpl<AttributeMetadata, StrictList<AttributeTuple>>();

    public StrictMap<AttributeMetadata, StrictList<AttributeTuple>> invoke(@NotNull ReadOnlyStrictList<ChangeTypeData> changeTypeDatas, @NotNull StrictMap<String, String> matchingAttrs) {
        // The steps run in this order: per-type maps are built first, their keys are unioned, and
        // then each key gathers tuples across types in the order of changeTypeDatas.
        StrictList<StrictMap<AttributeMetadata, AttributeTuple>> attrTyplesForTypes = getAttrTyplesForType(changeTypeDatas, matchingAttrs);
        StrictHashSet<AttributeMetadata> allReqIfAttributes = findAllReqIfAttributesInAllTypes(attrTyplesForTypes);
        for (AttributeMetadata reqIfAttrebute : allReqIfAttributes) {
            StrictList<AttributeTuple> listTuplesForAttribute = findTupleForReqIfAttribute(attrTyplesForTypes, reqIfAttrebute);
            // Attributes without any tuple are left out instead of being mapped to an empty list.
            if(!listTuplesForAttribute.isEmpty()){
                result.put(reqIfAttrebute, listTuplesForAttribute);
            }
        }
        return result;
    }

    /**
     * @return for each type, a map from its ReqIF attribute to the matching tuple
     */
    @NotNull
    private StrictList<StrictMap<AttributeMetadata, AttributeTuple>> getAttrTyplesForType(@NotNull ReadOnlyStrictList<ChangeTypeData> changeTypeDatas, @NotNull StrictMap<String, String> matchingAttrs) {
        StrictList<StrictMap<AttributeMetadata, AttributeTuple>> attrTyplesForTypes = new StrictListImpl<StrictMap<AttributeMetadata, AttributeTuple>>();
        for (ChangeTypeData changeTypeData : changeTypeDatas) {
            // There is one map per change type, kept in input order, so the tuple lists later
            // follow the type order.
            StrictMap<AttributeMetadata, AttributeTuple> attrsForType = createTyplesForAttribute(changeTypeData,matchingAttrs);
            attrTyplesForTypes.add(attrsForType);
        }
        return attrTyplesForTypes;
    }

    @NotNull
    private StrictHashSet<AttributeMetadata> findAllReqIfAttributesInAllTypes(
            @NotNull StrictList<StrictMap<AttributeMetadata, AttributeTuple>> attributeMatadataWithTupleList) {
        StrictHashSet<AttributeMetadata> result = new StrictHashSet<AttributeMetadata>();
        for (StrictMap<AttributeMetadata, AttributeTuple> attributeMatadataWithTuple : attributeMatadataWithTupleList) {
            // Union of ReqIF attributes across types; equal attributes from different types
            // collapse into one key.
            result.addAll(attributeMatadataWithTuple.keySet());
        }
        return result;
    }

    @NotNull
    public StrictMap<AttributeMetadata, AttributeTuple> createTyplesForAttribute(@NotNull ChangeTypeData changeTypeData,@NotNull StrictMap<String, String> matchingAttrs) {
        // Every ReqIF attribute of the type gets a tuple, even when neither counterpart is found.
        // A repeated attribute in the ReqIF list replaces the earlier tuple.
        StrictMap<AttributeMetadata, AttributeTuple> attributeTypleMap = new StrictMapImpl<AttributeMetadata, AutoAttributeTupleInitializer.AttributeTuple>();
        ReadOnlyStrictList<AttributeMetadata> attributeFromList = changeTypeData.getReqifAttributes();
        for (AttributeMetadata attributeFrom : attributeFromList) {
            AttributeMetadata attributeTo = findAttributeByAnotherAttribute(changeTypeData.getCydeviaAttributes(), attributeFrom, matchingAttrs);
            // The same lookup, including the same mapped id, runs against the head list, so the
            // Cydevia and head counterparts are chosen by one rule.
            AttributeMetadata attributeHeader = findAttributeByAnotherAttribute(changeTypeData.getHeadAttributes(), attributeFrom, matchingAttrs);
            attributeTypleMap.put(attributeFrom, new AttributeTuple(attributeFrom, attributeTo, attributeHeader));
        }
        return attributeTypleMap;
    }

    /**
     * Finding all AttributeTuple(MapAttributeFrom to AttributeTo and AttributeHeader) for any reqIfAttribute
     */
    @NotNull
    private StrictList<AttributeTuple> findTupleForReqIfAttribute(@NotNull StrictList<StrictMap<AttributeMetadata, AttributeTuple>> attrTyplesForTypes, @NotNull AttributeMetadata reqIfAttribute) {
        StrictList<AttributeTuple> attributeTupleList = new StrictListImpl<AttributeTuple>();
        for (StrictMap<AttributeMetadata, AttributeTuple> attributeMatadataWithTupleMap : attrTyplesForTypes) {
            // A type that lacks this ReqIF attribute yields null here and contributes no tuple.
            AttributeTuple attributeTuple = attributeMatadataWithTupleMap.get(reqIfAttribute);
            if (attributeTuple != null) {
                attributeTupleList.add(attributeTuple);
            }
        }
        return attributeTupleList;
    }

    @Nullable
    private AttributeMetadata findAttributeByAnotherAttribute(@NotNull ReadOnlyStrictList<AttributeMetadata> attributeMetadatas,
            @NotNull AttributeMetadata attributeFrom, @NotNull StrictMap<String, String> matchingAttrs) {
        // matchingAttrs maps a ReqIF attribute id to a target id. Example: with r1 mapped to c7,
        // attribute r1 matches only id c7 and stays unmatched if no c7 exists, with no fallback to
        // its label. An unmapped attribute labelled Status takes the first attribute labelled
        // Status.
        String findingAttributeId = matchingAttrs.get(attributeFrom.getId());
        if(findingAttributeId != null){
            return findAttributeById(attributeMetadatas, findingAttributeId);
        }
        return findAttributeByLabel(attributeMetadatas, attributeFrom.getLabel());
    }

    @Nullable
    private AttributeMetadata findAttributeById(@NotNull ReadOnlyStrictList<AttributeMetadata> attributeMetadatas,@NotNull String id) {
        for (AttributeMetadata attributeFromType : attributeMetadatas) {
            // Returns the first match in list order; later attributes with the same id are
            // ignored.
            if (attributeFromType.getId().equals(id)) {
                return attributeFromType;
            }
        }
        return null;
    }

    @Nullable
    private AttributeMetadata findAttributeByLabel(@NotNull ReadOnlyStrictList<AttributeMetadata> attributeMetadatas, @NotNull String label) {
        for (AttributeMetadata attributeFromType : attributeMetadatas) {
            if (attributeFromType.getLabel().equals(label)) {
                return attributeFromType;
            }
        }
        return null;
    }

    /**
     * Holds one ReqIF attribute with its counterparts in a single change type; either counterpart
     * is null when the lookup found nothing.
     */
    public static class AttributeTuple {
        @NotNull
        private final AttributeMetadata attributeFrom;
        @Nullable
        private final AttributeMetadata attributeTo;
        @Nullable
        private final AttributeMetadata attributeHeader;

        public AttributeTuple(@NotNull AttributeMetadata attributeFrom,
                              @Nullable AttributeMetadata attributeTo, @Nullable AttributeMetadata attributeHeader) {
            this.attributeFrom = attributeFrom;
            this.attributeTo = attributeTo;
            this.attributeHeader = attributeHeader;
        }

        @NotNull
        public AttributeMetadata getAttributeFrom() {
            return attributeFrom;
        }
        @Nullable
        public AttributeMetadata getAttributeTo() {
            return attributeTo;
        }
        @Nullable
        public AttributeMetadata getAttributeHeader() {
            return attributeHeader;
        }

        /**
         * A tuple is complete only when both the Cydevia and head counterparts were found.
         */
        public boolean isComplite() {
            if (attributeTo != null && attributeHeader != null) {
                return true;
            }
            return false;
        }
    }
}
