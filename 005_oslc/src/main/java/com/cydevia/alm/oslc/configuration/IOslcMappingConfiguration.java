package com.cydevia.alm.oslc.configuration;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps local work item types and link roles to OSLC types and properties. Only the single-value
 * lookups may return null. getTypeMappingByCydeviaType is declared non-null even when there is no
 * match.
 */
public interface IOslcMappingConfiguration {
	public static final String CONFIGURATION_ID = "com.cydevia.alm.oslc.configuration.mapping";

	@NotNull
	Collection<IOslcTypeMapping> getTypeMappings();

	@NotNull
	Collection<IOslcTypeMapping> getTypeMappingsByOslcType(@NotNull QName oslcType);
	
	@NotNull
	IOslcTypeMapping getTypeMappingByCydeviaType(@NotNull String cydeviaType);

	@NotNull
	Collection<IOslcLinkRoleMapping> getLinkRoleMappings();

	@NotNull
	Collection<IOslcLinkRoleMapping> getLinkRolesByRoleId(@NotNull String roleId);
	
	/**
	 * No nullness annotation, so callers should be prepared for null.
	 */
	Collection<IOslcLinkRoleMapping> getCydeviaRoleLinksByOslcRoleLinks(@NotNull Collection<QName> ids);

	@Nullable
	String getCydeviaRoleLinkByOslcRoleLink(@NotNull QName roleLink);

	@NotNull
	Collection<IOslcTypeMapping> getTypeMappingsByCydeviaType(@NotNull String workItemType);
}
