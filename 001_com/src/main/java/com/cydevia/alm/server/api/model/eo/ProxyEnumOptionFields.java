/*
 * Builds one fixed set of field proxies for a ProxyEnumOption. All but the icon field read through
 * a shared HasValuesAdapter, so they resolve to the option's id, its name or its named properties.
 * Lookup by name goes through EnumOptionFieldsEnum, and an unknown name yields an UndefinedField
 * instead of an exception.
 */
package com.cydevia.alm.server.api.model.eo;

import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyIdField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionFields;
import com.cydevia.alm.shared.api.model.eo.EnumOptionFieldsEnum;
import com.cydevia.alm.shared.api.model.eo.IconUrlField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyEnumOptionFields extends AbstractFields implements EnumOptionFields {
	@NotNull
	private final ProxyIdField id;
	@NotNull
	private final ProxyStringField name;
	@NotNull
	private final ProxyStringField oppositeName;
	@NotNull
	private final ProxyIconUrlField iconURL;
	@NotNull
	private final ProxyStringField color;
	@NotNull
	private final ProxyStringField description;
	@NotNull
	private final ProxyBooleanField hidden;
	@NotNull
	private final ProxyBooleanField defaultOption;
	@NotNull
	private final ProxyBooleanField parent;
	@NotNull
	private ProxyStringField columnWidth;

	/**
	 * Boolean field that accepts a value stored either as a Boolean or as text.
	 */
	private static class BooleanFieldExt extends ProxyBooleanField {

		public BooleanFieldExt(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
			super(id, object, transaction);
		}

		@Override
		public boolean get() {
			Object value = object.getValue(id);
			// Example: "true" or "TRUE" gives true, while "yes" gives false, since Boolean.valueOf
			// only recognises "true" ignoring case.
			if (value instanceof String) { // the value may also be stored as a string
				return Boolean.valueOf((String)value);
			}
			// null and any other non-Boolean value count as false.
			return Boolean.TRUE.equals(value);
		}
	}
	
	protected ProxyEnumOptionFields(@NotNull ProxyEnumOption object, @NotNull InternalReadOnlyTransaction transaction) {
		super(EnumOptionFieldsEnum.values());
		// One adapter is shared by every proxy below that reads the option's values.
		HasValuesAdapter adapter = new HasValuesAdapter(object.object);
		// The id proxy receives the option's actual id, plus the owning ProxyEnumOption, where the
		// other proxies receive a field name.
		id = new ProxyIdField(object.object.getId(), adapter, object, transaction);
		// Field ids are the enum constants' names, so they match the names accepted by
		// get(String).
		name = new ProxyStringField(EnumOptionFieldsEnum.name.name(), adapter, transaction);
		oppositeName = new ProxyStringField(EnumOptionFieldsEnum.oppositeName.name(), adapter, transaction);
		// Built on the ProxyEnumOption rather than the adapter.
		iconURL = new ProxyIconUrlField(EnumOptionFieldsEnum.iconURL.name(), object, transaction);
		color = new ProxyStringField(EnumOptionFieldsEnum.color.name(), adapter, transaction);
		description = new ProxyStringField(EnumOptionFieldsEnum.description.name(), adapter, transaction);
		hidden = new BooleanFieldExt(EnumOptionFieldsEnum.hidden.name(), adapter, transaction);
		defaultOption = new BooleanFieldExt(EnumOptionFieldsEnum.defaultOption.name(), adapter, transaction);
		parent = new BooleanFieldExt(EnumOptionFieldsEnum.parent.name(), adapter, transaction);
		columnWidth = new ProxyStringField(EnumOptionFieldsEnum.columnWidth.name(), adapter, transaction);
	}

	@Override
	@NotNull
	public Field get(@NotNull String id) {
		try {
			// valueOf throws IllegalArgumentException for an unknown name, caught below; a null id
			// throws NullPointerException, which is not caught.
			return EnumOptionFieldsEnum.valueOf(id).get(this);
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
	public StringField name() {
		return name;
	}

	@Override
	@NotNull
	public StringField oppositeName() {
		return oppositeName;
	}

	@Override
	@NotNull
	public IconUrlField iconURL() {
		return iconURL;
	}

	@Override
	@NotNull
	public StringField color() {
		return color;
	}

	@Override
	@NotNull
	public StringField description() {
		return description;
	}

	@Override
	@NotNull
	public BooleanField hidden() {
		return hidden;
	}

	@Override
	@NotNull
	public BooleanField defaultOption() {
		return defaultOption;
	}

	@Override
	@NotNull
	public BooleanField parent() {
		return parent;
	}

	@Override
	@NotNull
	public StringField columnWidth() {
		return columnWidth;
	}

}
