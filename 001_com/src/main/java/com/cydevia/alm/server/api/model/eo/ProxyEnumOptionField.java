/*
 * Exposes a single-valued enum field of a persistent object through the model API. Reads wrap the
 * stored platform option in a new ProxyEnumOption whose enumeration reference is derived from the
 * container object; writes store either the unwrapped platform option or one resolved by id on the
 * container. Rendering honours read permission and falls back to an empty renderer when the field
 * is unreadable or empty.
 */
package com.cydevia.alm.server.api.model.eo;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.server.api.model.fields.EmptyFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyScalarField;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumOptionRenderer;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.eo.UpdatableEnumOptionField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyEnumOptionField extends ProxyScalarField<EnumOption> implements UpdatableEnumOptionField {
	@NotNull
	private final InternalReadOnlyTransaction transaction;
	/**
	 * Kept apart from the value holder given to the superclass; it supplies the project, the type
	 * and the by-id option lookup.
	 */
	@NotNull
	private final IPObject containerObject; 
	
	public ProxyEnumOptionField(@NotNull String id, @NotNull IHasValues object, @NotNull IPObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
		super(id, object, transaction);
		this.containerObject = containerObject;
		this.transaction = transaction;
	}

	@Override
	@Nullable
	public EnumOption get() {
		transaction.checkNotFinished();
		IEnumOption option = getOldApiValue();
		if (option == null) {
			return null;
		}
		// Each call builds a new wrapper, so two reads never return the same instance.
		return new ProxyEnumOption(option, createEnumerationReference(option, containerObject), transaction);
	}

	@NotNull
	static EnumerationReference createEnumerationReference(@NotNull IEnumOption option, @NotNull IPObject containerObject) {
		ITypeOpt typeEnum = null;
		String projectId = null;
		if (containerObject instanceof IUniqueObject) {
			projectId = ((IUniqueObject)containerObject).getProjectId();
		}
		if (containerObject instanceof IWorkItem) {
			typeEnum = ((IWorkItem)containerObject).getType();
		}
		// Checked after IWorkItem, so an object that is both takes the module's type.
		if (containerObject instanceof IModule) {
			typeEnum = ((IModule)containerObject).getType();
		}

		String type = typeEnum != null ? typeEnum.getId() : null;

		String enumId = option.getEnumId();
		// priority options may come without an enumeration id
		if (enumId == null && (option instanceof IPriorityOpt)) {
			enumId = "priority";
		}
		
		return new EnumerationReference(ObjectUtils.notNull(enumId), type, new ScopeFactoryImpl().project(projectId));
	}

	@Nullable
	private IEnumOption getOldApiValue() {
		return (IEnumOption)object.getValue(id);
	}

	@Override
	public void set(@Nullable EnumOption value) {
		transaction.checkNotFinished();
		// The value must be null or a ProxyEnumOption; any other EnumOption fails this cast with
		// ClassCastException.
		ProxyEnumOption option = (ProxyEnumOption) value;
		object.setValue(id, option != null ? option.object : null);
	}

	@Override
	@NotNull
	public EnumOptionRenderer render() {
		transaction.checkNotFinished();
		// An unreadable field renders empty without reading the stored value.
		if (!can().read()) {
			return new EmptyEnumOptionRenderer(getUiContext());
		}
		return renderImpl();
	}

	@Override
	@NotNull
	protected EnumOptionRenderer renderImpl() {
		EnumOption value = get();
		// A field with no value still gets a renderer, an empty one.
		return value != null ? value.render() : new EmptyEnumOptionRenderer(transaction.context());
	}


	@Override
	@Nullable
	public HtmlLink iconLink() {
		transaction.checkNotFinished();
		EnumOption value = get();
		return value != null ? value.fields().iconURL().link() : null;
	}

	@Override
	public void setById(@Nullable String optionId) {
		transaction.checkNotFinished();
		// The container resolves the option id for this field, so the stored value is a platform
		// option, as set() also stores.
		object.setValue(id, containerObject.getEnumerationOptionForField(id, optionId));
	}

	@Override
	@Nullable
	public String optionId() {
		return id(get());
	}

	@Override
	@Nullable
	public String optionIdIfCan() {
		// Same as optionId() but reads through getIfCan() instead of get().
		return id(getIfCan());
	}

	@Nullable
	private String id(@Nullable EnumOption option) {
		return option == null ? null : option.id();
	}

	@Override
	@NotNull
	public FieldDifferences compareWith(@NotNull Field rightField) {
		// A multi-valued enum field holding the same value counts as no difference; anything else
		// is left to the superclass comparison.
		if (rightField instanceof ProxyEnumOptionsField) {
			if (ProxyEnumOptionsField.haveSameValue((ProxyEnumOptionsField)rightField, this)) {
				return new EmptyFieldDifferences<>(this, rightField, getUiContext());
			}
		}
		return super.compareWith(rightField);
	}
}
