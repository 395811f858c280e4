package com.cydevia.alm.shared.api.model.wi.linked;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of {@link LinkedWorkItemFields} by id; each constant reads the field of its own name.
 */
public enum LinkedWorkItemFieldsEnum implements FieldAccessor<LinkedWorkItemFields>
{

	/**
	 * Each constant returns the field method of the same name. A field added to
	 * LinkedWorkItemFields needs a matching constant here.
	 */
	workItem
		{

			@Override
			@NotNull
			public Field get(@NotNull LinkedWorkItemFields fields)
			{
				return fields.workItem();
			}

		},
	role
		{

			@Override
			@NotNull
			public Field get(@NotNull LinkedWorkItemFields fields)
			{
				return fields.role();
			}

		},
	suspect
		{

			@Override
			@NotNull
			public Field get(@NotNull LinkedWorkItemFields fields)
			{
				return fields.suspect();
			}

		},
	revision
		{

			@Override
			@NotNull
			public Field get(@NotNull LinkedWorkItemFields fields)
			{
				return fields.revision();
			}

		}

}
