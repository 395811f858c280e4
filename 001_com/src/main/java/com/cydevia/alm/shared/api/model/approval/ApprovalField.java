/*
 * Scalar field whose value is a single Approval; it adds no methods.
 */
package com.cydevia.alm.shared.api.model.approval;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

public interface ApprovalField extends ScalarField<Approval> {

}
