package com.cydevia.alm.shared.api.model.build;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of {@link BuildFields} by id; each constant reads the field of its own name.
 */
public enum BuildFieldsEnum implements FieldAccessor<BuildFields>
{

	/**
	 * The constant's name is used as the field id.
	 */
	id
		{

			@Override
			@NotNull
			public Field get(@NotNull BuildFields fields)
			{
				return fields.id();
			}

		}

}
