package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.js.util.JSDate;

/**
 * A client side container of an attachment.
 */
public interface IJSAttachmentContainer extends IsSerializable {

	/**
	 * @return The JSAttachment object.
	 */
	JSAttachment getAttachment();

	/**
	 * Identifies the attachment within its container.
	 */
	String getId();

	/**
	 * @return The server side source of the attachment.
	 */
	IsSerializable getContainer();

	JSDate getUpdated();
}
