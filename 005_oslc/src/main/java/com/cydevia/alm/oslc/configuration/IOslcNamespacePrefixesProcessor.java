/*
 * Turns prefixed names written as "pfx:name" in a QName's local part into full qualified names,
 * using a list of namespaces. Several configuration interfaces extend it so that their QName
 * values can be resolved this way.
 */
package com.cydevia.alm.oslc.configuration;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

public interface IOslcNamespacePrefixesProcessor {
	void processNamespacesPrefixes(@NotNull Collection<IOslcNamespace> namespaces);

	@NotNull
	default QName processNamespacePrefixes(@NotNull Collection<IOslcNamespace> namespaces,
			@NotNull QName value) {
		if (value.getLocalPart() == null) {
			return value;
		}

		// Trims the local part. The first namespace whose prefix plus a colon starts it wins; for
		// example, " oslc_cm:Task" with prefix oslc_cm becomes local part Task under that
		// namespace's URL. With no match, the original, untrimmed value is returned.
		String result = value.getLocalPart().trim();
		for (IOslcNamespace namespace : namespaces) {
			if (result.startsWith(namespace.getPrefix() + ":")) {
				return new QName(namespace.getUrl(), result.substring(namespace.getPrefix().length() + 1),
						namespace.getPrefix());
			}
		}

		return value;
	}
}
