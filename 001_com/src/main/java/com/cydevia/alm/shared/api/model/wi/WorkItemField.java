/*
 * Scalar field holding one work item, rendered through a WorkItemRenderer.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

import org.jetbrains.annotations.NotNull;

public interface WorkItemField extends ScalarField<WorkItem>
{

	@NotNull
	@Override
	WorkItemRenderer render();

}
