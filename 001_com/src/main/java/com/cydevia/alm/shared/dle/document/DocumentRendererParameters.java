/*
 * Holds optional settings for rendering a document (query, language, export id and three flags),
 * serializable for both GWT RPC and standard Java serialization.
 */
package com.cydevia.alm.shared.dle.document;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class DocumentRendererParameters implements IsSerializable, Serializable {

	/**
	 * Shared default instance with every field null or false.
	 */
	public static final DocumentRendererParameters empty = new DocumentRendererParameters();

	@Nullable
	public String query;

	@Nullable
	public String language;

	@Nullable
	public String exportId;

	public boolean resolvedCommentMarksExcluded;

	public boolean renderWikiAsSources;

	public boolean skipResolvableContent;

	public DocumentRendererParameters() {
		// for GWT serialization
	}

	public DocumentRendererParameters(@Nullable String query, @Nullable String language) {
		this.query = query;
		this.language = language;
	}

	/**
	 * Copies query, language and resolvedCommentMarksExcluded into a new instance; the other
	 * fields keep their defaults.
	 */
	public DocumentRendererParameters myClone() {
		DocumentRendererParameters clone = new DocumentRendererParameters(query, language);
		clone.resolvedCommentMarksExcluded = this.resolvedCommentMarksExcluded;
		return clone;
	}

}
