/*
 * Defines an OSLC link by its name, the source and target types it joins, and an optional reverse
 * link.
 */
package com.cydevia.alm.oslc.configuration;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IOslcSemanticLinkConfiguration extends IOslcNamespacePrefixesProcessor {
	@NotNull
	QName getName();
	
	@Nullable
	QName getReverse();
	
	@NotNull
	IOslcType getFrom();
	
	@NotNull
	IOslcType getTo();
}
