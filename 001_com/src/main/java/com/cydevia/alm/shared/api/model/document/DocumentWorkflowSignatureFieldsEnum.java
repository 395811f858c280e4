package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of {@link DocumentWorkflowSignatureFields} by id; each constant reads the field of its own name.
 */
public enum DocumentWorkflowSignatureFieldsEnum implements FieldAccessor<DocumentWorkflowSignatureFields>
{

	/**
	 * Constant names serve as the field ids, so renaming a constant changes the id. Each constant
	 * must call the accessor of the same name.
	 */
	targetStatus
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentWorkflowSignatureFields fields)
			{
				return fields.targetStatus();
			}

		},
	transitionRevision
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentWorkflowSignatureFields fields)
			{
				return fields.transitionRevision();
			}

		},
	signatures
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentWorkflowSignatureFields fields)
			{
				return fields.signatures();
			}

		},
	signatureState
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentWorkflowSignatureFields fields)
			{
				return fields.signatureState();
			}

		},
	/**
	 * The one field added by DocumentWorkflowSignatureFields; the others are inherited signature
	 * fields.
	 */
	branchedFrom
		{

			@Override
			@NotNull
			public Field get(@NotNull DocumentWorkflowSignatureFields fields)
			{
				return fields.branchedFrom();
			}

		}

}
