/*
 * Names every work item field so it can be fetched generically: each of the 36 constants overrides
 * get to call the WorkItemFields accessor with the same name and returns it as a plain Field.
 * Because constant names match accessor names, name() turns a constant into a field id string and
 * valueOf turns the string back, throwing IllegalArgumentException on unknown names. The constants
 * follow the declaration order of WorkItemFields, which sets the ordinal() and values() order.
 * Calls dispatch normally, so passing an UpdatableWorkItemFields yields the writable field objects
 * behind the Field type.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum WorkItemFieldsEnum implements FieldAccessor<WorkItemFields>
{

	/**
	 * Each constant body follows this pattern; a new accessor in WorkItemFields needs a constant
	 * here with the same name, or lookups by name through this enum cannot reach it.
	 */
	id
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.id();
			}

		},
	project
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.project();
			}

		},
	module
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.module();
			}

		},
	outlineNumber
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.outlineNumber();
			}

		},
	type
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.type();
			}

		},
	/**
	 * Example: WorkItemFieldsEnum.valueOf("title").get(fields) returns whatever fields.title()
	 * returns, a StringField seen here only as Field.
	 */
	title
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.title();
			}

		},
	description
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.description();
			}

		},
	severity
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.severity();
			}

		},
	priority
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.priority();
			}

		},
	status
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.status();
			}

		},
	resolution
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.resolution();
			}

		},
	autoSuspect
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.autoSuspect();
			}

		},
	/**
	 * Returns the whole linked-items field; callers that need the direct, back or external views
	 * must cast to WorkItemLinkedWorkItemsField.
	 */
	linkedWorkItems
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.linkedWorkItems();
			}

		},
	linkedRevisions
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.linkedRevisions();
			}

		},
	hyperlinks
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.hyperlinks();
			}

		},
	comments
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.comments();
			}

		},
	attachments
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.attachments();
			}

		},
	/**
	 * Given UpdatableWorkItemFields this returns the UpdatableDurationField override; given plain
	 * WorkItemFields it returns the read-only DurationField.
	 */
	initialEstimate
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.initialEstimate();
			}

		},
	timeSpent
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.timeSpent();
			}

		},
	remainingEstimate
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.remainingEstimate();
			}

		},
	dueDate
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.dueDate();
			}

		},
	timePoint
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.timePoint();
			}

		},
	plannedStart
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.plannedStart();
			}

		},
	plannedEnd
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.plannedEnd();
			}

		},
	resolvedOn
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.resolvedOn();
			}

		},
	plannedIn
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.plannedIn();
			}

		},
	/**
	 * created and updated both map to DateField accessors, so values from them can be compared the
	 * same way.
	 */
	created
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.created();
			}

		},
	updated
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.updated();
			}

		},
	categories
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.categories();
			}

		},
	author
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.author();
			}

		},
	assignee
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.assignee();
			}

		},
	workRecords
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.workRecords();
			}

		},
	approvals
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.approvals();
			}

		},
	planningConstraints
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.planningConstraints();
			}

		},
	location
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.location();
			}

		},
	/**
	 * Last constant, matching the last accessor in WorkItemFields, so its ordinal is 35.
	 */
	linkedResources
		{

			@Override
			@NotNull
			public Field get(@NotNull WorkItemFields fields)
			{
				return fields.linkedResources();
			}

		}

}
