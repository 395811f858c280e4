/*
 * Carries a variant work item reference, a map from work item URIs to link types, and a project
 * id, and applies them on the server to the variant's feature selection field. persist looks up
 * the included and excluded options of the feature-link-type enumeration and reads the existing
 * selection items. It then replaces the item of each changed feature, writes a new selection back
 * and saves the work item. Nothing is written when no feature selection key resolves for the
 * variant's context and type.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.tracker.internal.FeatureSelectionUtils;
import com.cydevia.alm.tracker.internal.model.FeatureSelection;
import com.cydevia.alm.tracker.model.IFeatureLinkOpt;
import com.cydevia.alm.tracker.model.IFeatureSelection;
import com.cydevia.alm.tracker.model.IFeatureSelectionItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class VariantSaveRequest implements CanBePersistedOnServer {
	
	private WorkItemReference variant;
	/**
	 * Keys are work item URIs; each value decides whether that feature is added back as included
	 * or as excluded.
	 */
	private Map<String,VariantLinkType> changes;
	private String currentProject;
	
	public VariantSaveRequest(@NotNull WorkItemReference variant, @NotNull Map<String,VariantLinkType> changes, @NotNull String currentProject) {
		this.variant = variant;
		this.changes = changes;
		this.currentProject = currentProject;
	}

	public VariantSaveRequest() {
	}
	
	@GwtIncompatible
	@Override
	public void persist(@NotNull InternalWriteTransaction transaction) {
		UpdatableWorkItem wi = variant.getCurrent(transaction).getUpdatable(transaction); 

		IEnumType enumType = TypeFactory.getInstance().getEnumType("feature-link-type");
		IEnumeration enumeration = wi.getOldApi().getDataSvc().getEnumerationForEnumId(enumType, wi.getOldApi().getContextId());
		IFeatureLinkOpt included = (IFeatureLinkOpt)enumeration.wrapOption("included");
		IFeatureLinkOpt excluded = (IFeatureLinkOpt)enumeration.wrapOption("excluded");
		
		String featureSelectionId = FeatureSelectionUtils.getFeatureSelectionKey(wi.getOldApi().getContextId(), wi.getOldApi().getType());
		if (featureSelectionId != null) {
			
			FeatureSelection fs = (FeatureSelection) wi.getOldApi().getValue(featureSelectionId);
			// With no stored value the loop starts from an empty list, so the result holds only
			// the features named in changes.
			List<IFeatureSelectionItem> selections = fs != null ? fs.getSelections() : new ArrayList<>();
			
			for (String uri : changes.keySet()) {
				// Only the id part of the URI is used, and the feature is looked up in
				// currentProject rather than in any project the URI may name.
				String id = JSWorkItem.getRevisionObjectIDFromSubterraURI(uri).getId();
				InternalWorkItem feature = transaction.workItems().getBy().ids(currentProject, id);
				// The feature's earlier item is dropped before a new one is added, so switching
				// from included to excluded replaces the entry.
				selections = FeatureSelectionUtils.removeExistingLink(selections, feature.getOldApi());
			
				VariantLinkType linkType = changes.get(uri);
				IFeatureSelectionItem item = FeatureSelectionUtils.createFeatureSelectionItem(wi.getOldApi(),feature.getOldApi());
				// A link type other than INCLUDED or EXCLUDED leaves the feature with its old item
				// removed and no new one added.
				if(linkType == VariantLinkType.INCLUDED){
					item.setValue("selectionType", included);
					selections.add(item);
				}else if(linkType == VariantLinkType.EXCLUDED) {
					item.setValue("selectionType", excluded);
					selections.add(item);
				}
			}
			
			// A new selection object is built from the final list and set on the field; save then
			// writes the work item.
			IFeatureSelection featureSelection = FeatureSelectionUtils.createFeatureSelection(wi.getOldApi(), selections);
			wi.getOldApi().setValue(featureSelectionId, featureSelection);
			
			wi.getOldApi().save();
		}	
	}
}
