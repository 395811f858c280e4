/*
 * One OSLC resource type, identified by a qualified-name URI.
 */
package com.cydevia.alm.oslc.configuration;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

public interface IOslcResourceType extends IOslcNamespacePrefixesProcessor {
	@NotNull
	QName getUri();
}
