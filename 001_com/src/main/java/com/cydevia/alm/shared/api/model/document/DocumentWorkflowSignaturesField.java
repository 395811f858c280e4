package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.signatures.WorkflowSignaturesField;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

/**
 * Field holding a document's workflow signatures, together with the users allowed to sign.
 */
public interface DocumentWorkflowSignaturesField extends WorkflowSignaturesField<DocumentWorkflowSignature>
{

	/**
	 * Users who may sign the document.
	 */
	@NotNull
	IterableWithSize<User> documentSigners();
}
