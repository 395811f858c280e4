/*
 * Writable counterpart of PlanFields: each accessor it overrides returns the updatable form of the
 * same field. Code holding an UpdatablePlan can therefore change the name, dates, status,
 * estimation settings, template links and audit values through the same method names it reads them
 * with. Values are changed through the returned field objects, since this interface declares no
 * setters.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.eo.UpdatableEnumOptionField;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateOnlyField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDurationField;
import com.cydevia.alm.shared.api.model.fields.UpdatableFieldReferenceField;
import com.cydevia.alm.shared.api.model.fields.UpdatableFloatField;
import com.cydevia.alm.shared.api.model.fields.UpdatableIntegerField;
import com.cydevia.alm.shared.api.model.fields.UpdatablePlainTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableRichTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.plan.record.UpdatablePlanRecordsField;
import com.cydevia.alm.shared.api.model.user.UpdatableUserField;

import org.jetbrains.annotations.NotNull;

public interface UpdatablePlanFields extends PlanFields {

	@Override
	@NotNull
	UpdatableStringField name();

	@Override
	@NotNull
	UpdatablePlainTextField description();

	@Override
	@NotNull
	UpdatableRichTextField homePageContent();

	@Override
	@NotNull
	UpdatablePlanRecordsField records();

	/**
	 * Parent and template both use UpdatablePlanField, so each is set as a plan reference chosen
	 * through a PlanSelector.
	 */
	@Override
	@NotNull
	UpdatablePlanField parent();

	/**
	 * Start and due dates are date-only fields, unlike the full date fields used for startedOn,
	 * finishedOn, created and updated.
	 */
	@Override
	@NotNull
	UpdatableDateOnlyField startDate();

	@Override
	@NotNull
	UpdatableDateOnlyField dueDate();

	@Override
	@NotNull
	UpdatableEnumOptionField status();

	@Override
	@NotNull
	UpdatableDateField startedOn();

	@Override
	@NotNull
	UpdatableDateField finishedOn();

	/**
	 * The prioritization and estimation settings point to another field through a field reference.
	 */
	@Override
	@NotNull
	UpdatableFieldReferenceField prioritizationField();

	@Override
	@NotNull
	UpdatableEnumOptionField calculationType();

	@Override
	@NotNull
	UpdatableFieldReferenceField estimationField();

	@Override
	@NotNull
	UpdatableFloatField defaultEstimate();

	@Override
	@NotNull
	UpdatableFloatField capacity();

	/**
	 * Previously spent time is kept as a duration, while capacity and default estimate above are
	 * plain floats.
	 */
	@Override
	@NotNull
	UpdatableDurationField previousTimeSpent();

	@Override
	@NotNull
	UpdatableBooleanField isTemplate();

	@Override
	@NotNull
	UpdatablePlanField template();

	@Override
	@NotNull
	UpdatableBooleanField useReportFromTemplate();

	@Override
	@NotNull
	UpdatableIntegerField sortOrder();

	@Override
	@NotNull
	UpdatableStringField color();

	@Override
	@NotNull
	UpdatableUserField author();

	@Override
	@NotNull
	UpdatableDateField created();

	@Override
	@NotNull
	UpdatableDateField updated();

}
