/*
 * Groups a hyperlink's two fields, its URI and its role, and declares that neither accessor
 * returns null.
 */
package com.cydevia.alm.shared.api.model.hyperlink;

import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Fields;

import org.jetbrains.annotations.NotNull;

public interface HyperlinkFields extends Fields {

    @NotNull
    HyperlinkUriField uri();

    @NotNull
    EnumOptionField role();
}
