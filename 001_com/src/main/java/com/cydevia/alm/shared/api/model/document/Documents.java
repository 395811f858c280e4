package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.HasExistenceCheck;
import com.cydevia.alm.shared.api.model.HasTypes;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point for documents: lookup by selector, existence checks, types, permissions and HTML
 * parsing.
 */
public interface Documents extends ModelObjectsBase<Document, DocumentReference>, HasExistenceCheck<DocumentSelector<Boolean>>, HasTypes
{

	/**
	 * Selector whose result is the matching document.
	 */
	@NotNull
	DocumentSelector<Document> getBy();

	@NotNull
	DocumentsPermissions can();

	/**
	 * Parses a fragment of document HTML into nodes.
	 */
	@NotNull
	StrictList<HtmlNode> parseHtmlFragment(@NotNull String html);
}
