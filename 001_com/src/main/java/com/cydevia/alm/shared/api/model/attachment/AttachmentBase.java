package com.cydevia.alm.shared.api.model.attachment;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelEntity;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.tracker.model.IAttachmentBase;

import org.jetbrains.annotations.NotNull;

/**
 * Attachment of a work item, document, page or test run.
 */
public interface AttachmentBase extends ModelEntity, HasFields {

	@NotNull
	AttachmentBaseFields fields();

	@Override
	@NotNull
	Renderer<? extends Renderer> render();

	@GwtIncompatible
	@NotNull
	IAttachmentBase getOldApi();
}
