package com.cydevia.alm.tracker.web.internal.shared;

/**
 * An interface for attachment provider and manager
 */
public interface AttachmentsManager {

	/**
	 * Get information about currently available attachments
	 */
	public Attachments getAttachments();

	/**
	 * Add attachment with content of the provided attachment.
	 *
	 * @return url of added attachment
	 */
	public String addAttachment(String sourceAttachmentUrl, String fileNameWithoutExtension, String fileExtension);

	/**
	 * Update existing attachment with content of the provided attachment
	 *
	 * @return url of updated attachment
	 */
	public String updateAttachment(String attachmentUrl, String sourceAttachmentUrl, String fileNameWithoutExtension, String fileExtension);

	/**
	 * Whether add and update calls are permitted.
	 */
	boolean canModifyAttachments();

}
