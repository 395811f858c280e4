package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.workflow.WorkflowObjectPermissions;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

/**
 * What may be done with a document, on top of the workflow permissions.
 */
public interface DocumentPermissions extends WorkflowObjectPermissions
{

	boolean rename();

	boolean reuse();

	boolean comment();

	/**
	 * Takes the id of a work item type.
	 */
	boolean createWorkItemOfType(@NotNull String typeId);

	/**
	 * Work item types as enum options.
	 */
	@NotNull
	IterableWithSize<EnumOption> createWorkItemOfTypes();

	boolean manageDocument();

	boolean modifyContent();

	boolean changeType();

	boolean modifyFields();

	/**
	 * Whether the current user's licence allows modifying the document.
	 */
	boolean modifyWithCurrentLicense();
}
