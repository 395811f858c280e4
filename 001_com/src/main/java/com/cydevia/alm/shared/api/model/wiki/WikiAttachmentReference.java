package com.cydevia.alm.shared.api.model.wiki;

import com.cydevia.alm.shared.api.model.attachment.AttachmentReference;

import org.jetbrains.annotations.NotNull;

/**
 * Reference to an attachment of a wiki page, given by the parent page and the attachment name.
 */
public final class WikiAttachmentReference extends AttachmentReference<WikiPageReference>
{

	@SuppressWarnings("unused")
	private WikiAttachmentReference()
	{
	}

	/**
	 * Both arguments are required. The attachment is named within its parent page.
	 */
	public WikiAttachmentReference(@NotNull WikiPageReference parent, @NotNull String name)
	{
		super(parent, name);
	}

}
