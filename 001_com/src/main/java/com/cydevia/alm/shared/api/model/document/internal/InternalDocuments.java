/*
 * Extends the document collection with internal services: reading and saving a per-document export
 * configuration, parsing an HTML fragment into nodes, and creating rich-text renderers for fields.
 * It also takes part in cache handling through WithCache.
 */
package com.cydevia.alm.shared.api.model.document.internal;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.Documents;
import com.cydevia.alm.shared.api.model.internal.ExportConfiguration;
import com.cydevia.alm.shared.api.transaction.internal.WithCache;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;

import org.jetbrains.annotations.NotNull;

public interface InternalDocuments extends Documents, WithCache {

	@NotNull
	ExportConfiguration getExportConfiguration(@NotNull DocumentReference docRef);

	/**
	 * Returns a boolean result of saving; the configuration is tied to the given document
	 * reference.
	 */
	boolean saveExportConfiguration(@NotNull ExportConfiguration config, @NotNull DocumentReference docRef);

	@NotNull
	StrictList<HtmlNode> parseHtmlFragment(@NotNull String sourceCode);

	@NotNull
	FieldRichTextRenderer createFieldRichTextRenderer();

	@NotNull
	FieldRichTextRenderer createPlaceholderFieldRichTextRenderer();

	@NotNull
	String getLayoutHelpHtml();
}
