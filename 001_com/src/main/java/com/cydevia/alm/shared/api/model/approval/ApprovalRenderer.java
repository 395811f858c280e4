/*
 * Renderer for approvals, typed on itself so that the fluent options return ApprovalRenderer.
 */
package com.cydevia.alm.shared.api.model.approval;

import com.cydevia.alm.shared.api.model.Renderer;

public interface ApprovalRenderer extends Renderer<ApprovalRenderer> {

}
