package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.signatures.WorkflowSignatureFields;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the branched-from signatures to the general workflow signature fields.
 */
public interface DocumentWorkflowSignatureFields extends WorkflowSignatureFields
{

	/**
	 * Signatures of the document this one was branched from.
	 */
	@NotNull
	DocumentWorkflowSignaturesField branchedFrom();
}
