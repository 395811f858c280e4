package com.cydevia.alm.shared.api.model.attachment;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import org.jetbrains.annotations.NotNull;

/**
 * Attachment of a work item, document, page or test run.
 */
public interface AttachmentBase extends HasFields, CanRender<Renderer<? extends Renderer>> {

	/**
	 * The attachment's values as fields, readable by id through AttachmentBaseFieldsEnum.
	 */
	@NotNull
	AttachmentBaseFields fields();

	@Override
	@NotNull
	Renderer<? extends Renderer> render();

	/**
	 * Server side only; GWT leaves it out of client code.
	 */
	@GwtIncompatible
	@NotNull
	IAttachmentBase getOldApi();

	/**
	 * Whether the attachment refers to something that can no longer be resolved.
	 */
	boolean isUnresolvable();

	/**
	 * Drops what is cached of the attachment, so it is read again when next used.
	 */
	void forget();

	/**
	 * What may be done with this attachment.
	 */
	@NotNull
	ModelPermissions can();
}
