/*
 * Assembles the defaults page from a multi-type mapping part and an attribute mapping part. The
 * type list comes from the metadata of the last configuration, so that metadata must be loaded
 * before construction. Each part's row is added to a flow panel in array order, and getDetailParts
 * later turns every checked part into a detail part for the next page.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.MetadataInformation;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;

import org.jetbrains.annotations.NotNull;

/**
 * First dialog page listing the default parts, which share the Cydevia types loaded once here.
 */
public class AutoConfigurationDefaultsView {
	
	@NotNull
	private SharedCompositePanel mainPanel;
	@NotNull
	private final ReadOnlyStrictCollection<AutoConfigurationDefaultPart<?>> defaultParts;
	
	public AutoConfigurationDefaultsView(@NotNull UiContext context, @NotNull SpecificationConfigurationsData configurationsData) {
		mainPanel = context.create().composite().flowPanel();
		
		ImmutableStrictList<TypeMetadata> cydeviaTypes = loadCydeviaTypes(configurationsData);
		
		// The array order fixes both the display order and the order of the detail parts.
		defaultParts = new ImmutableStrictList<AutoConfigurationDefaultPart<?>>(new AutoConfigurationDefaultPart<?>[] {
				new MultiTypeMappingDefaultView(context, configurationsData, cydeviaTypes),
				new AutoAttributeMappingDefaultView(context, configurationsData, cydeviaTypes) });
		
		createContent();
	}
	
	@NotNull
	private ImmutableStrictList<TypeMetadata> loadCydeviaTypes(@NotNull SpecificationConfigurationsData configurationsData) {
		// Only the last configuration is consulted; a null metadata there aborts construction with
		// IllegalStateException.
		MetadataInformation metadata = configurationsData.getConfigurations().getLast().getMetadata();
		if (metadata != null) {
			return metadata.getMetadataResult().getCydeviaMetadata().getTypeMetadatas();
		}
		throw new IllegalStateException("Metadata not loaded.");
	}
	
	private void createContent() {
		for (AutoConfigurationDefaultPart<?> part : defaultParts) {
			mainPanel.add(part.getContent());
		}
	}
	
	@NotNull
	public SharedCompositePanel getContent() {
		return mainPanel;
	}
	
	@NotNull
	public StrictList<AutoConfigurationPart> getDetailParts() {
		// Each call builds fresh parts through createPart; unchecked parts are left out, so the
		// list can be empty.
		StrictList<AutoConfigurationPart> parts = new StrictListImpl<AutoConfigurationPart>();
		for (AutoConfigurationDefaultPart<?> part : defaultParts) {
			if (part.isEnabled()) {
				parts.add(part.createPart());
			}
		}
		return parts;
	}
}
