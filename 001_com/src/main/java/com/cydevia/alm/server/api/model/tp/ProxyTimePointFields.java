/*
 * Groups the typed field accessors of one time point. Each accessor is created once in the
 * constructor over the parent's old-API object and the shared transaction, with its field id taken
 * from the matching TimePointFieldsEnum constant. Named accessors return those instances directly,
 * while lookup by string id goes through the enum, so an unknown name yields an UndefinedField
 * instead of an exception. The owning proxy builds one holder and returns it from fields().
 */
package com.cydevia.alm.server.api.model.tp;

import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyDateOnlyField;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyIdFieldWithPlainRender;
import com.cydevia.alm.server.api.model.fields.ProxyPlainTextField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.project.ProxyUpdatableProjectField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.UpdatableBooleanField;
import com.cydevia.alm.shared.api.model.fields.UpdatableDateOnlyField;
import com.cydevia.alm.shared.api.model.fields.UpdatablePlainTextField;
import com.cydevia.alm.shared.api.model.fields.UpdatableStringField;
import com.cydevia.alm.shared.api.model.project.ProjectField;
import com.cydevia.alm.shared.api.model.tp.TimePoint;
import com.cydevia.alm.shared.api.model.tp.TimePointFieldsEnum;
import com.cydevia.alm.shared.api.model.tp.UpdatableTimePointFields;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.ITimePoint;

import org.jetbrains.annotations.NotNull;

final class ProxyTimePointFields extends AbstractFields implements
		UpdatableTimePointFields {
	@NotNull
	private final ProxyIdField id;
	@NotNull
	private final ProxyUpdatableProjectField project;
	@NotNull
	private final ProxyStringField name;
	@NotNull
	private final ProxyPlainTextField description;
	@NotNull
	private final ProxyDateOnlyField earliestPlannedStart;
	@NotNull
	private final ProxyDateOnlyField time;
	@NotNull
	private final ProxyBooleanField closed;

	ProxyTimePointFields(@NotNull TimePoint parent,
			@NotNull InternalReadOnlyTransaction transaction) {
		// Hands the base class the full set of known field constants.
		super(TimePointFieldsEnum.values());
		ITimePoint object = parent.getOldApi();
		// The id accessor takes the object's own id value rather than a field name, and also
		// receives the parent so it can render it; notNull enforces that the id is present.
		this.id = new ProxyIdFieldWithPlainRender(ObjectUtils.notNull(object
				.getId()), object, parent, transaction);
		this.project = new ProxyUpdatableProjectField(
				TimePointFieldsEnum.project.name(), object, transaction);
		this.name = new ProxyStringField(TimePointFieldsEnum.name.name(),
				object, transaction);
		this.description = new ProxyPlainTextField(
				TimePointFieldsEnum.description.name(), object, transaction);
		this.earliestPlannedStart = new ProxyDateOnlyField(
				TimePointFieldsEnum.earliestPlannedStart.name(), object,
				transaction);
		this.time = new ProxyDateOnlyField(TimePointFieldsEnum.time.name(),
				object, transaction);
		this.closed = new ProxyBooleanField(TimePointFieldsEnum.closed.name(),
				object, transaction);
	}

	@Override
	@NotNull
	public Field get(@NotNull String id) {
		try {
			// valueOf matches constant names exactly, so "Name" throws IllegalArgumentException
			// and becomes an UndefinedField while "name" resolves; a null id would throw
			// NullPointerException, which is not caught here.
			TimePointFieldsEnum fieldsEnum = TimePointFieldsEnum.valueOf(id);
			// The constant is handed this holder so it can pick its accessor from it.
			return fieldsEnum.get(this);
		} catch (IllegalArgumentException e) {
			return new UndefinedField(id);
		}
	}

	@Override
	@NotNull
	public IdField id() {
		return id;
	}

	@Override
	@NotNull
	public UpdatableStringField name() {
		return name;
	}

	@Override
	@NotNull
	public UpdatablePlainTextField description() {
		return description;
	}

	@Override
	@NotNull
	public UpdatableDateOnlyField earliestPlannedStart() {
		return earliestPlannedStart;
	}

	@NotNull
	@Override
	public UpdatableDateOnlyField time() {
		return time;
	}

	@NotNull
	@Override
	public UpdatableBooleanField closed() {
		return closed;
	}

	@NotNull
	@Override
	public ProjectField project() {
		// The updatable project accessor is exposed under the read-only ProjectField type.
		return project;
	}
}
