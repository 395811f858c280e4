/*
 * On the server, initialize searches the project's feature work items and collects a name for each
 * readable one, plus one icon URL. On the client, receivedBack registers that icon and each name
 * with the CodeMirror wrapper. The names list is never null, so an empty result simply registers
 * nothing.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.codemirror2_gwt.client.CodeMirrorWrapper;
import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeaturesRequest implements CanBeInitializedOnServer {
	private String projectId;
	@Nullable protected String iconURL;
	@NotNull protected StrictList<String> names;
	
	public FeaturesRequest(@NotNull String projectId) {
		this();
		this.projectId = projectId;
	}
	
	private FeaturesRequest() {
		names = new StrictListImpl<String>();
	}
	
	@GwtIncompatible
	@Override
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		StringBuilder query = new StringBuilder();
		// Example: project id P1 yields the query project.id:"P1" AND type: followed by the
		// feature type constant.
		query.append("project.id:").append("\"").append(projectId).append("\"");
		query.append(" AND type:").append(VariantConstants.FEATURE);
		
		ArrayList<InternalWorkItem> all = transaction.workItems().search().query(query.toString()).toArrayList();
		
		// work items are processed in batches so that custom sets can be pre-evaluated per batch
		int preReadPageSize = 20;
		// Example with 45 items: the batches are sublists [0,20), [20,40) and [40,45); Math.min
		// keeps the last bound within size.
		for(int pos = 0; pos < all.size(); pos += preReadPageSize) {
			List<InternalWorkItem> currentPage = all.subList(pos, Math.min(pos + preReadPageSize, all.size()));
			preEvaluateCustomSets(currentPage);
			
			for(InternalWorkItem iwi : currentPage) {
				if(!iwi.can().read()) {
					continue;
				}
				
				// Items keep trying to set the icon until one succeeds, because initializeIconUrl
				// leaves it null when the type field is unreadable or has no icon link.
				if(iconURL == null) {
					initializeIconUrl(transaction, iwi);
				}
				
				StringField title = iwi.fields().title();
				if(title.can().read()) {
					// Spaces in the title become underscores and the item id is appended; for
					// example title "Dark mode" with id F-12 gives Dark_mode_F-12.
					String name = title.get().replace(' ','_') + '_' + iwi.getReferenceToCurrent().id();
					names.add(name);
				}
			}
		}
	}
	
	@GwtIncompatible
	protected void preEvaluateCustomSets(@NotNull List<InternalWorkItem> workItems) {
		// Collects the legacy objects behind each work item so the persistence policy can
		// pre-evaluate them in one call per batch.
		List<IPObject> oldPobjects = new ArrayList<IPObject>(workItems.size());
		for(InternalWorkItem mwi : workItems) {
			oldPobjects.add(mwi.getOldApi());
		}
		IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
		dataService.getPersistencePolicy().preEvaluateCustomSets(oldPobjects);
	}
	
	@GwtIncompatible 
	private void initializeIconUrl(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalWorkItem iwi) {
		EnumOptionField typeField = iwi.fields().type();
		if(!typeField.can().read()) {
			return;
		}
		HtmlLink featureIcon = typeField.iconLink();
		if(featureIcon != null) {
			iconURL = featureIcon.toEncodedRelativeUrl(transaction.context().baseUrl());
		}
	}
	
	public void receivedBack() {
		// With no names the icon URL is not set either.
		if(names.isEmpty()) {
			return;
		}
		CodeMirrorWrapper.setFeatureIconURL(iconURL);
		for(String name : names) {
			CodeMirrorWrapper.registerFeatureName(name);
		}
	}

}
