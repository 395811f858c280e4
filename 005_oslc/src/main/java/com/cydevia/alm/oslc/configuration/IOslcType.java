/*
 * An OSLC type given as a qualified name, with an optional usage qualifier that is also a
 * qualified name.
 */
package com.cydevia.alm.oslc.configuration;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IOslcType extends IOslcNamespacePrefixesProcessor {
	@NotNull
	QName getType();

	@Nullable
	QName getUsage();
}
