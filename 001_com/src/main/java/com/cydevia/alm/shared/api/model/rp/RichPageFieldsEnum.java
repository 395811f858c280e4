package com.cydevia.alm.shared.api.model.rp;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of {@link RichPageFields} by id; each constant reads the field of its own name.
 */
public enum RichPageFieldsEnum implements FieldAccessor<RichPageFields>
{

	/**
	 * Constant names serve as the field ids, so renaming one changes its id. Each constant must
	 * call the accessor of the same name, and adding a field to RichPageFields needs a matching
	 * constant here.
	 */
	pageName
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.pageName();
			}

		},
	spaceId
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.spaceId();
			}

		},
	title
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.title();
			}

		},
	project
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.project();
			}

		},
	author
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.author();
			}

		},
	created
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.created();
			}

		},
	updated
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.updated();
			}

		},
	updatedBy
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.updatedBy();
			}

		},
	homePageContent
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.homePageContent();
			}

		},
	attachments
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.attachments();
			}

		},
	location
		{

			@Override
			@NotNull
			public Field get(@NotNull RichPageFields fields)
			{
				return fields.location();
			}

		}

}
