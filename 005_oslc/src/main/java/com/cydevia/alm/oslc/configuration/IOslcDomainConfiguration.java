/*
 * One OSLC domain: a prefix and its resource types, with prefixed names resolvable through the
 * inherited processor.
 */
package com.cydevia.alm.oslc.configuration;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IOslcDomainConfiguration extends IOslcNamespacePrefixesProcessor {
	@NotNull
	String getPrefix();
	
	@NotNull
	Collection<IOslcResourceType> getResourceTypes();
}
