/*
 * Builds ChangeTypeData records that pair a configuration's ReqIF attributes with the attributes
 * of a Cydevia work item type and of the heading type, and picks a default type by label. Both
 * public list builders resolve TypeMetadata through getTypeMetadata and pass each configuration to
 * createChangeTypeData, keeping only non-null results in an immutable list. getChangeTypeDatas
 * takes the type from each mapping item, while getDefaultChangeType applies one default type to
 * every configuration. The static loaders match a default type label exactly first and by
 * substring second.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.AbstractMappingGroupModel;
import com.cydevia.alm.shared.reqif.ImportMappingGroupModel;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.TypeItem;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoChangeTypeDataInitializer {
	
	/*
	 * collects the change type data of every document type mapping item, using the heading type of the first item's work item types
	 */
	@NotNull
	public ReadOnlyStrictList<ChangeTypeData> getChangeTypeDatas(@NotNull Collection<MultiTypeMappingItem> multiTypeMappingItems) {
		StrictList<ChangeTypeData> result = new StrictListImpl<ChangeTypeData>();
		// Stays null until an item's work item types contain the id "heading"; the lookup is
		// retried on each later item until one matches, then reused for all remaining items.
		TypeMetadata headingType = null;
		for (MultiTypeMappingItem mtmItem : multiTypeMappingItems) {
			// Every element must be a DocumentTypeMappingItem; any other MultiTypeMappingItem
			// throws ClassCastException here.
			DocumentTypeMappingItem item = (DocumentTypeMappingItem) mtmItem;
			if (headingType == null) {
				headingType = getTypeMetadata(item.getWorkItemTypes(), "heading");
			}
			TypeMetadata type = item.getWorkItemType();
			ChangeTypeData changeTypeData = createChangeTypeData(item.getConfiguration(), type, headingType);
			// Items whose configuration yields no complete attribute set are dropped, so the
			// result can be shorter than the input.
			if (changeTypeData != null) {
				result.add(changeTypeData);
			}
		}
		return new ImmutableStrictList<ChangeTypeData>(result);
	}
	
	@NotNull
	public ReadOnlyStrictList<ChangeTypeData> getDefaultChangeType(@NotNull SpecificationConfigurationsData specificationConfigurationsData, @NotNull ReadOnlyStrictList<TypeMetadata> cydeviaTypes,
			@Nullable TypeItem defaultType) {
		// Without a default type there is nothing to map, so an empty immutable list is returned.
		if (defaultType == null) {
			return new ImmutableStrictList<ChangeTypeData>(new ChangeTypeData[0]);
		}
		
		StrictList<ChangeTypeData> result = new StrictListImpl<ChangeTypeData>();
		// If the default type or "heading" is not among the Cydevia types, the metadata is null
		// and every configuration is skipped.
		TypeMetadata typeMetadata = getTypeMetadata(cydeviaTypes, defaultType.getId());
		TypeMetadata headingTypeMetadata = getTypeMetadata(cydeviaTypes, "heading");
		
		for (SpecificationConfigurationData specificationConfigurationData : specificationConfigurationsData.getConfigurations()) {
			ChangeTypeData changeTypeData = createChangeTypeData(specificationConfigurationData, typeMetadata, headingTypeMetadata);
			if (changeTypeData != null) {
				result.add(changeTypeData);
			}
		}
		return new ImmutableStrictList<ChangeTypeData>(result);
	}
	
	@Nullable
	private TypeMetadata getTypeMetadata(@Nullable ReadOnlyStrictList<TypeMetadata> cydeviaTypes, @NotNull String typeId) {
		if (cydeviaTypes == null) {
			return null;
		}
		for (TypeMetadata typeMetadata : cydeviaTypes) {
			// Matching is by the type's id, not its label, and the first match in list order wins.
			if (typeMetadata.getType().getId().equals(typeId)) {
				return typeMetadata;
			}
		}
		return null;
	}
	
	@Nullable
	private ChangeTypeData createChangeTypeData(@NotNull SpecificationConfigurationData cnf, @Nullable TypeMetadata workItemType, @Nullable TypeMetadata headingWorkItemType) {
		// Starting from empty lists makes the final emptiness check reject any configuration in
		// which no group qualified.
		ReadOnlyStrictList<AttributeMetadata> headerAttributes = new ImmutableStrictList<AttributeMetadata>(new AttributeMetadata[0]);
		ReadOnlyStrictList<AttributeMetadata> reqifAttributes = new ImmutableStrictList<AttributeMetadata>(new AttributeMetadata[0]);
		ReadOnlyStrictList<AttributeMetadata> cydeviaAttributes = new ImmutableStrictList<AttributeMetadata>(new AttributeMetadata[0]);
		
		for (AbstractMappingGroupModel model : cnf.getMappingGroups()) {
			if (model instanceof ImportMappingGroupModel) {
				ImportMappingGroupModel importModel = (ImportMappingGroupModel) model;
				// Heading groups are ignored, and so is every group when either type is null; if
				// several non-heading import groups exist, the last one overwrites the earlier
				// ones.
				if (workItemType != null && headingWorkItemType != null && !importModel.isHeading()) {
					headerAttributes = headingWorkItemType.getContent();
					reqifAttributes = importModel.getReqifAttributes();
					cydeviaAttributes = workItemType.getContent();
				}
			}
		}
		// For example, a null workItemType leaves all three lists empty and returns null; a
		// qualifying group whose ReqIF attribute list is empty also returns null.
		if (headerAttributes.isEmpty() || reqifAttributes.isEmpty() || cydeviaAttributes.isEmpty()) {
			return null;
		}
		return new ChangeTypeData(reqifAttributes, cydeviaAttributes, headerAttributes);
	}
	
	@Nullable
	public static TypeItem loadDefaultByTypeItem(@NotNull ReadOnlyStrictList<TypeItem> workItemTypes, @NotNull String defaultType) {
		// First pass is exact label equality, so "Requirement" beats "System Requirement" when
		// both are present.
		for (TypeItem t : workItemTypes) {
			if (defaultType.equals(t.getLabel())) {
				return t;
			}
		}
		// Second pass takes the first label that contains defaultType, e.g. "System Requirement"
		// for "Requirement" when no exact label exists.
		for (TypeItem t : workItemTypes) {
			if (t.getLabel().contains(defaultType)) {
				return t;
			}
		}
		return null;
	}
	
	@Nullable
	public static TypeItem loadDefaultByMetadata(@NotNull ReadOnlyStrictList<TypeMetadata> typeMetadatas, @NotNull String defaultType) {
		// Only each metadata's TypeItem is needed, so the list is reduced to those before the
		// label search.
		StrictList<TypeItem> workItemTypes = new StrictListImpl<TypeItem>();
		for (TypeMetadata typeMetadata : typeMetadatas) {
			workItemTypes.add(typeMetadata.getType());
		}
		return loadDefaultByTypeItem(workItemTypes, defaultType);
	}
}
