/*
 * Rich page parameter that stores the id of a date field used as an interval. The Builder sets it
 * through field, set changes it on widget parameters, field wraps the stored id in an
 * IntervalFieldImpl, and createEditor returns an IntervalFieldParameterEditor for the UI.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalField;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalFieldParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.date.IntervalFieldImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntervalFieldParameterImpl extends AbstractFieldSelectorParameter<IntervalFieldParameterImpl, IntervalFieldParameterEditor> implements IntervalFieldParameter {

	public static final class Builder
			extends ParameterImplBase.Builder<IntervalFieldParameterImpl, IntervalFieldParameter, IntervalFieldParameter.Builder>
			implements IntervalFieldParameter.Builder {

		public Builder(@NotNull String label) {
			super(new IntervalFieldParameterImpl(label));
		}

		@Override
		@NotNull
		public IntervalFieldParameterImpl.Builder field(@Nullable String fieldId) {
			// result is the instance handed to the superclass constructor above, so the builder
			// changes that object directly.
			result.setFieldId(fieldId);
			return this;
		}
	}

	/**
	 * @param label the label
	 */
	public IntervalFieldParameterImpl(@NotNull String label) {
		super(label);
	}

	public IntervalFieldParameterImpl() {
		// empty
	}

	@Override
	@NotNull
	public RichPageParameterEnum getType() {
		return RichPageParameterEnum.IntervalField;
	}

	@Override
	@NotNull
	protected IntervalFieldParameterEditor createEditor(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
		return new IntervalFieldParameterEditor(this, context, callback);
	}

	@Override
	@NotNull
	protected IntervalFieldParameterImpl createNewInstance() {
		// Only the label is carried into the new instance; the field id starts unset.
		return new IntervalFieldParameterImpl(label);
	}

	@Override
	public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
		// Documentation output marks the parameter as a widget parameter and stores the
		// placeholder "[created]" as field id before persisting to a variant requested with null
		// arguments.
		isWidgetParameter = true;
		setFieldId("[created]");
		persist(builder.variant(null, null));
	}

	@Override
	@Nullable
	public IntervalField field() {
		String fieldId = getFieldId();
		// Returns null when no field id is stored.
		return fieldId != null ? new IntervalFieldImpl(fieldId) : null;
	}

	@Override
	@NotNull
	public Setter set() {
		// The widget-parameter check runs before a Setter is handed out.
		checkIsWidgetParameter();
		return new Setter() {

			@Override
			@NotNull
			public IntervalFieldParameter.Setter field(@Nullable String fieldId) {
				setFieldId(fieldId);
				return this;
			}
		};
	}
}
