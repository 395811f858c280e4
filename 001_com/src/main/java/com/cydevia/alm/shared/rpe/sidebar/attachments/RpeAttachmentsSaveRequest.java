/*
 * Carries the attachment list of a rich page editor sidebar into the save step. check does
 * nothing. persist hands the list to the current document, but only when that document is an
 * InternalUpdatableRichPage. configure registers each attachment with an
 * AttachmentsPersistContext.
 */
package com.cydevia.alm.shared.rpe.sidebar.attachments;

import com.cydevia.alm.shared.api.model.UpdatableModelObject;
import com.cydevia.alm.shared.api.model.rp.internal.InternalUpdatableRichPage;
import com.cydevia.alm.shared.rpe.persist.RpePersistContext;
import com.cydevia.alm.shared.rpe.persist.RpeSubSaveRequest;
import com.cydevia.alm.shared.rt.attachments.AttachmentsPersistContext;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RpeAttachmentsSaveRequest implements RpeSubSaveRequest {
	private List<JSAttachment> attachments;

	public RpeAttachmentsSaveRequest(@NotNull List<JSAttachment> attachments) {
		this.attachments = attachments;
	}

	/**
	 * Leaves attachments null; only the public constructor sets the list.
	 */
	private RpeAttachmentsSaveRequest() {
	}

	@Override
	public void check(@NotNull RpePersistContext persistContext) {
	}

	@Override
	public void persist(@NotNull RpePersistContext persistContext) {
		UpdatableModelObject currentDocument = persistContext.getCurrentDocument();
		// Any other document type is skipped without error, so nothing is saved for it.
		if (currentDocument instanceof InternalUpdatableRichPage) {
			((InternalUpdatableRichPage) currentDocument).saveAttachments(attachments);
		}
	}

	public void configure(@NotNull AttachmentsPersistContext attachmentsContext) {
		for (JSAttachment attachment : attachments) {
			attachmentsContext.registerAttachment(attachment);
		}
	}
}
