package com.cydevia.alm.shared.api.model.attachment;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of {@link AttachmentBaseFields} by id; each constant reads the field of its own name.
 */
public enum AttachmentBaseFieldsEnum implements FieldAccessor<AttachmentBaseFields>
{

	/**
	 * Constant names are used as field ids, so renaming a constant changes the id it is found by.
	 * Reordering constants changes their ordinals and the order values() returns.
	 */
	id
		{

			@Override
			@NotNull
			public Field get(@NotNull AttachmentBaseFields fields)
			{
				return fields.id();
			}

		},
	project
		{

			@Override
			@NotNull
			public Field get(@NotNull AttachmentBaseFields fields)
			{
				return fields.project();
			}

		},
	author
		{

			@Override
			@NotNull
			public Field get(@NotNull AttachmentBaseFields fields)
			{
				return fields.author();
			}

		},
	fileName
		{

			@Override
			@NotNull
			public Field get(@NotNull AttachmentBaseFields fields)
			{
				return fields.fileName();
			}

		},
	/**
	 * Returned only as Field; cast to AttachmentBaseUrlField to reach linkToOpen.
	 */
	url
		{

			@Override
			@NotNull
			public Field get(@NotNull AttachmentBaseFields fields)
			{
				return fields.url();
			}

		},
	title
		{

			@Override
			@NotNull
			public Field get(@NotNull AttachmentBaseFields fields)
			{
				return fields.title();
			}

		},
	updated
		{

			@Override
			@NotNull
			public Field get(@NotNull AttachmentBaseFields fields)
			{
				return fields.updated();
			}

		},
	/**
	 * The size in bytes, as a LongField.
	 */
	length
		{

			@Override
			@NotNull
			public Field get(@NotNull AttachmentBaseFields fields)
			{
				return fields.length();
			}

		}

}
