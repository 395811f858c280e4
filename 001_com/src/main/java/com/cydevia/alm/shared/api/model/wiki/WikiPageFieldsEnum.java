package com.cydevia.alm.shared.api.model.wiki;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of {@link WikiPageFields} by id; each constant reads the field of its own name.
 */
public enum WikiPageFieldsEnum implements FieldAccessor<WikiPageFields>
{

	/**
	 * Each constant's name matches the WikiPageFields method it reads; rename both together.
	 */
	spaceId
		{

			@Override
			@NotNull
			public Field get(@NotNull WikiPageFields fields)
			{
				return fields.spaceId();
			}

		},
	pageName
		{

			@Override
			@NotNull
			public Field get(@NotNull WikiPageFields fields)
			{
				return fields.pageName();
			}

		},
	title
		{

			@Override
			@NotNull
			public Field get(@NotNull WikiPageFields fields)
			{
				return fields.title();
			}

		},
	author
		{

			@Override
			@NotNull
			public Field get(@NotNull WikiPageFields fields)
			{
				return fields.author();
			}

		},
	created
		{

			@Override
			@NotNull
			public Field get(@NotNull WikiPageFields fields)
			{
				return fields.created();
			}

		},
	updated
		{

			@Override
			@NotNull
			public Field get(@NotNull WikiPageFields fields)
			{
				return fields.updated();
			}

		},
	project
		{

			@Override
			@NotNull
			public Field get(@NotNull WikiPageFields fields)
			{
				return fields.project();
			}

		},
	homePageContent
		{

			@Override
			@NotNull
			public Field get(@NotNull WikiPageFields fields)
			{
				return fields.homePageContent();
			}

		},
	updatedBy
		{

			@Override
			@NotNull
			public Field get(@NotNull WikiPageFields fields)
			{
				return fields.updatedBy();
			}

		}

}
