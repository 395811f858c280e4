package com.cydevia.alm.shared.api.model.rp;

import com.cydevia.alm.shared.api.model.attachment.AttachmentReference;

import org.jetbrains.annotations.NotNull;

public final class RichPageAttachmentReference extends AttachmentReference<RichPageReference>
{

	/**
	 * Private; leaves the parent and the name unset.
	 */
	@SuppressWarnings("unused")
	private RichPageAttachmentReference()
	{
	}

	/**
	 * Both arguments are required. The attachment is named within its parent.
	 */
	public RichPageAttachmentReference(@NotNull RichPageReference parent, @NotNull String name)
	{
		super(parent, name);
	}

}
