package com.cydevia.alm.shared.api.model.baseline;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of {@link BaselineFields} by id; each constant reads the field of its own name.
 */
public enum BaselineFieldsEnum implements FieldAccessor<BaselineFields>
{

	/**
	 * Constant names are used as field ids, so renaming a constant changes the id it is found by.
	 */
	id
		{

			@Override
			@NotNull
			public Field get(@NotNull BaselineFields fields)
			{
				return fields.id();
			}

		},
	name
		{

			@Override
			@NotNull
			public Field get(@NotNull BaselineFields fields)
			{
				return fields.name();
			}

		},
	/**
	 * Reads the revision the baseline was taken at.
	 */
	baseRevision
		{

			@Override
			@NotNull
			public Field get(@NotNull BaselineFields fields)
			{
				return fields.baseRevision();
			}

		},
	project
		{

			@Override
			@NotNull
			public Field get(@NotNull BaselineFields fields)
			{
				return fields.project();
			}

		}

}
