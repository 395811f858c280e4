/*
 * Field set of an approval: the approving user, and the status as an enumeration option.
 */
package com.cydevia.alm.shared.api.model.approval;

import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.user.UserField;

import org.jetbrains.annotations.NotNull;

public interface ApprovalFields extends Fields {

    @NotNull
    UserField user();

    @NotNull
    EnumOptionField status();
}
