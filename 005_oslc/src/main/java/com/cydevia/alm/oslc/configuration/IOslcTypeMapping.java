/*
 * Maps one local work item type to an OSLC type and, optionally, to an OSLC usage.
 */
package com.cydevia.alm.oslc.configuration;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IOslcTypeMapping extends IOslcNamespacePrefixesProcessor {

	@NotNull
	String getCydeviaType();

	@NotNull
	QName getOslcType();

	@Nullable
	QName getOslcUsage();

}
