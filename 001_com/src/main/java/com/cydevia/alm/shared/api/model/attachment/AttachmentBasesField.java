package com.cydevia.alm.shared.api.model.attachment;

import com.cydevia.alm.shared.api.model.fields.IterableField;

/**
 * Field listing the attachments of an object.
 */
public interface AttachmentBasesField extends IterableField<AttachmentBase> {
}
