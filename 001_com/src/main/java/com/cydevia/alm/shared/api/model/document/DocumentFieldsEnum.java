package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of {@link DocumentFields} by id; each constant reads the field of its own name.
 */
public enum DocumentFieldsEnum implements FieldAccessor<DocumentFields>
{

	/**
	 * Constant names are used as field ids, so renaming a constant changes the id it is found by.
	 * A method added to DocumentFields can be reached by id only once it has a constant here.
	 * Reordering constants changes their ordinals and the order values() returns.
	 */
	project
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.project();
			}

		},
	moduleName
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.moduleName();
			}

		},
	title
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.title();
			}

		},
	type
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.type();
			}

		},
	status
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.status();
			}

		},
	author
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.author();
			}

		},
	created
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.created();
			}

		},
	updated
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.updated();
			}

		},
	updatedBy
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.updatedBy();
			}

		},
	/**
	 * Returned only as Field; it holds another document, as branchedFrom does.
	 */
	derivedFrom
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.derivedFrom();
			}

		},
	derivedFromLinkRole
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.derivedFromLinkRole();
			}

		},
	derivedFields
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.derivedFields();
			}

		},
	branchedFrom
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.branchedFrom();
			}

		},
	branchedWithQuery
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.branchedWithQuery();
			}

		},
	usesOutlineNumbering
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.usesOutlineNumbering();
			}

		},
	homePageContent
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.homePageContent();
			}

		},
	/**
	 * Returned only as Field; cast to AttachmentBasesField to iterate the attachments.
	 */
	attachments
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.attachments();
			}

		},
	/**
	 * Returned only as Field; cast to CommentBasesTreeField to walk the comment tree.
	 */
	comments
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.comments();
			}

		},
	autoSuspect
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.autoSuspect();
			}

		},
	areLinksFromParentToChild
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.areLinksFromParentToChild();
			}

		},
	structureLinkRole
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.structureLinkRole();
			}

		},
	allowedWITypes
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.allowedWITypes();
			}

		},
	moduleFolder
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.moduleFolder();
			}

		},
	moduleLocation
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.moduleLocation();
			}

		},
	location
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.location();
			}

		},
	/**
	 * The last constant, matching the last method of DocumentFields.
	 */
	workflowSignatures
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentFields fields)
			{
				return fields.workflowSignatures();
			}

		}

}
