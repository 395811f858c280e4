package com.cydevia.alm.shared.api.model.document;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.signatures.WorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;

import org.jetbrains.annotations.NotNull;

/**
 * Workflow signature of a document.
 */
public interface DocumentWorkflowSignature extends WorkflowSignature
{

	/**
	 * Narrows the inherited fields to the document-specific set.
	 */
	@NotNull
	@Override
	DocumentWorkflowSignatureFields fields();

	/**
	 * Old API object, marked GwtIncompatible so it stays out of GWT client compilation.
	 */
	@GwtIncompatible
	@NotNull
	@Override
	IDocumentWorkflowSignature getOldApi();
}
