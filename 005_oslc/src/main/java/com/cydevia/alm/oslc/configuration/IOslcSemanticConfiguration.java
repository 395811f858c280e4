/*
 * OSLC vocabulary settings stored under CONFIGURATION_ID: the known namespaces, domains and link
 * definitions. It also offers lookups that give the back-link property for a role, test whether a
 * link is that role's back link, and name the reverse of a link.
 */
package com.cydevia.alm.oslc.configuration;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

public interface IOslcSemanticConfiguration extends IOslcNamespacePrefixesProcessor {
	public static final String CONFIGURATION_ID = "com.cydevia.alm.oslc.configuration.oslcsemantic";
	
	@NotNull
	Collection<IOslcNamespace> getNamespaces();
	
	@NotNull
	Collection<IOslcDomainConfiguration> getDomains();
	
	@NotNull
	Collection<IOslcSemanticLinkConfiguration> getLinks();
	
	@NotNull	
	QName getBackLinkRoleUriReference(@NotNull String role);

	boolean isBackLink(@NotNull String role, @NotNull QName linkUri);

	@NotNull
	String getReverseNameForLinkName(@NotNull String localPart);
}
