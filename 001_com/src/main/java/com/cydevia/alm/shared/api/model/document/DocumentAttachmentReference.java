package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.attachment.AttachmentReference;

import org.jetbrains.annotations.NotNull;

/**
 * Because AttachmentReference compares exact classes, this is never equal to the attachment
 * reference of another kind of object.
 */
public final class DocumentAttachmentReference extends AttachmentReference<DocumentReference>
{

	/**
	 * Not called in the shown code; it leaves container and name null.
	 */
	@SuppressWarnings("unused")
	private DocumentAttachmentReference()
	{
	}

	/**
	 * Both arguments are required. The attachment is named within its parent.
	 */
	public DocumentAttachmentReference(@NotNull DocumentReference parent, @NotNull String name)
	{
		super(parent, name);
	}

}
