/*
 * Reference to an attachment by name within a work item, pairing the parent work item reference
 * with that name and passing both to the attachment base class.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.attachment.AttachmentReference;

import org.jetbrains.annotations.NotNull;

public final class WorkItemAttachmentReference extends AttachmentReference<WorkItemReference>
{

	@SuppressWarnings("unused")
	private WorkItemAttachmentReference()
	{
	}

	public WorkItemAttachmentReference(@NotNull WorkItemReference parent, @NotNull String name)
	{
		super(parent, name);
	}

}
