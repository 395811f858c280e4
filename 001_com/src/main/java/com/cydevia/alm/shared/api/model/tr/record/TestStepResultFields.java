/*
 * Typed accessors for a step result's verdict, rich-text comment and attachments, each declared
 * non-null; TestStepResultFieldsEnum offers the same three by name.
 */
package com.cydevia.alm.shared.api.model.tr.record;

import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.RichTextField;

import org.jetbrains.annotations.NotNull;

public interface TestStepResultFields extends Fields {
    @NotNull
    EnumOptionField result();

    @NotNull
    RichTextField comment();

    @NotNull
    AttachmentBasesField attachments();
}
