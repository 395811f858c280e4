/*
 * Field holding several Approval values; it adds no methods.
 */
package com.cydevia.alm.shared.api.model.approval;

import com.cydevia.alm.shared.api.model.fields.IterableField;

public interface ApprovalsField extends IterableField<Approval> {

}
