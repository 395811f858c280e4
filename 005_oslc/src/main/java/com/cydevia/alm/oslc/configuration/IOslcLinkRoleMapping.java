/*
 * Pairs a local link role id with the OSLC link property, a qualified name, that it maps to.
 */
package com.cydevia.alm.oslc.configuration;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

public interface IOslcLinkRoleMapping extends IOslcNamespacePrefixesProcessor {

	@NotNull
	String getLinkRole();

	@NotNull
	QName getOslcLinkProperty();
}
