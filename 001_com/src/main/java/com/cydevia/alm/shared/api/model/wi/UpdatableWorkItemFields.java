/*
 * Narrows the read-only work item field accessors so that, on a writable item, type, title,
 * description, severity, priority, status, resolution, linked items, the three estimates and the
 * due date come back as updatable field types.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.eo.UpdatableEnumOptionField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateOnlyField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDurationField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;

import org.jetbrains.annotations.NotNull;

/**
 * Accessors not overridden here, such as id, project, author or created, keep their read-only
 * types even on a writable item.
 */
public interface UpdatableWorkItemFields extends WorkItemFields
{

	@NotNull
	@Override
	UpdatableEnumOptionField type();

	@NotNull
	@Override
	UpdatableStringField title();

	@NotNull
	@Override
	UpdatableRichTextField description();

	@NotNull
	@Override
	UpdatableEnumOptionField severity();

	@NotNull
	@Override
	UpdatableEnumOptionField priority();

	@NotNull
	@Override
	UpdatableEnumOptionField status();

	@NotNull
	@Override
	UpdatableEnumOptionField resolution();

	/**
	 * The returned field adds addLink and removeLink on top of the read-only linked-items views.
	 */
	@NotNull
	@Override
	UpdatableWorkItemLinkedWorkItemsField linkedWorkItems();

	@NotNull
	@Override
	UpdatableDurationField initialEstimate();

	@NotNull
	@Override
	UpdatableDurationField timeSpent();

	@NotNull
	@Override
	UpdatableDurationField remainingEstimate();

	@NotNull
	@Override
	UpdatableDateOnlyField dueDate();

}
