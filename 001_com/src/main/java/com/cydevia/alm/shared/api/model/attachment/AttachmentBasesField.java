package com.cydevia.alm.shared.api.model.attachment;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

/**
 * Field listing the attachments of an object.
 */
public interface AttachmentBasesField extends Field, IterableWithSize<AttachmentBase> {
}
