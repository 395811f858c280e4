package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

/**
 * Renderer options for a document; each option returns a DocumentRenderer so calls chain.
 */
public interface DocumentRenderer extends Renderer<DocumentRenderer>
{

	/**
	 * Whether the space is shown before the document's name.
	 */
	@NotNull
	DocumentRenderer withSpace(boolean flag);

	@NotNull
	DocumentRenderer withSpace();
}
