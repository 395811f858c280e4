/*
 * Builds a label-sorted list of selectable fields for the type of a query scope and remembers
 * which entry should start selected; callers read the result through getFields and
 * getFieldToSelect. initialize fills the list from the platform only when given a
 * ReadOnlyTransactionImpl: prototype keys first, then custom fields, each kept only if
 * isAllowedFieldType accepts its type. It then sorts the list and puts the selected entry and any
 * "not selected" entry at the front. add is where fieldToSelect gets matched against fieldId.
 * Subclasses decide the accepted field types and whether custom fields come from every subtype.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FieldsRequest implements CanBeInitializedOnServer {


	private QueryScope scope;

	private String fieldId;

	/**
	 * When true, addNormalFields skips prototype keys that are read-only; custom fields are never
	 * filtered by this flag.
	 */
	protected boolean excludeReadOnlyFields;

	/**
	 * When true, a "not selected" entry is always placed first, even when fieldId names a field.
	 */
	private boolean alwaysAddNotSelected;

	@NotNull
	private StrictListImpl<SharedItem> fields = new StrictListImpl<>();

	/**
	 * Stays null until initialize or add sets it.
	 */
	private SharedItem fieldToSelect;

	public FieldsRequest(@NotNull QueryScope scope, @Nullable String fieldId, boolean alwaysAddNotSelected) {
		this.scope = scope;
		this.fieldId = fieldId;
		this.alwaysAddNotSelected = alwaysAddNotSelected;
	}

	public FieldsRequest(@NotNull QueryScope scope, @Nullable String fieldId) {
		this(scope, fieldId, false);
	}

	protected FieldsRequest(@NotNull FieldsRequest other) {
		// Copies only scope and fieldId; alwaysAddNotSelected falls back to false and
		// excludeReadOnlyFields keeps its default.
		this(other.scope, other.fieldId);
	}

	protected FieldsRequest() {
		// empty
	}

	@Override
	@GwtIncompatible
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		// Platform lookups happen only for this transaction type; for any other, sorting and the
		// leading entries are still applied to whatever add has put in the list.
		if (transaction instanceof ReadOnlyTransactionImpl) {
			addNormalFields(transaction);
			addCustomFields();
		}
		// Sorting must come before the leading entries are added, or they would be sorted in among
		// the fields.
		sort();
		addNotExistingFieldOrNotSelected(transaction);
	}

	protected void sort() {
		Collections.sort(fields.asList(), new Comparator<SharedItem>() {
			@Override
			public int compare(SharedItem o1, SharedItem o2) {
				// Labels are never null here because add falls back to the id; the comparison is
				// case-sensitive, so "Zeta" sorts before "alpha".
				return o1.getLabel().compareTo(o2.getLabel());
			}
		});
	}

	/**
	 * Trace: fieldId "due" already added leaves the list unchanged; fieldId "x" not present puts
	 * an entry with id and label "x" first and selects it; a blank fieldId selects the "not
	 * selected" entry. With alwaysAddNotSelected and "x" missing, the list starts with "not
	 * selected", then "x", and "x" is selected.
	 */
	protected final void addNotExistingFieldOrNotSelected(@NotNull ReadOnlyTransaction transaction) {
		SharedItemImpl<SharedItemImpl> notSelected = new SharedItemImpl<SharedItemImpl>(transaction.context().localization().getString("definition.notSelected"));
		if (fieldToSelect == null) {
			if (!StringUtils.isEmptyTrimmed(fieldId)) {
				fieldToSelect = new SharedItemImplWithId<SharedItemImpl>(fieldId, fieldId);
				fields.add(0, fieldToSelect);
			} else {
				fieldToSelect = notSelected;
				// Skipped here because the same object is added once below when the flag is set,
				// so it never appears twice.
				if (!alwaysAddNotSelected) {
					fields.add(0, fieldToSelect);
				}
			}
		}
		if (alwaysAddNotSelected) {
			fields.add(0, notSelected);
		}
	}

	@GwtIncompatible
	private void addNormalFields(@NotNull ReadOnlyTransaction transaction) {
		IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
		IPrototype prototype = dataService.getPrototype(scope.type().prototype().oldApiPrototype());
		for (String key : prototype.getKeyNames()) {
			if (prototype.isKeyDefined(key) && isAllowedFieldType(prototype.getKeyType(key))) {
				// A key is dropped only when it is read-only and exclusion is switched on.
				if (!prototype.isKeyReadOnly(key) || !excludeReadOnlyFields) {
					add(key, transaction.context().localization().getFieldLabel(prototype.getName(), key));
				}
			}
		}
	}

	@GwtIncompatible
	private void addCustomFields() {
		ScopeImpl projectScope = (ScopeImpl) scope.scope();
		IContextId contextId = PObjectDataProvider.scopeToContextId(projectScope.getOldScope());
		ICustomFieldsService customFieldsService = (ICustomFieldsService) PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
		DataSetType type = scope.type();
		String subtype = type.subtype();
		String prototypeName = ObjectUtils.notNull(type.prototype().oldApiPrototype());
		List<ICustomField> customFields;
		// A type without a subtype may ask for custom fields from all subtypes; otherwise only
		// fields defined for that subtype are collected, even when the subtype is null.
		if (subtype == null && shouldCollectFromAllSubtypes()) {
			customFields = customFieldsService.getAllCustomFields(prototypeName, contextId);
		} else {
			customFields = customFieldsService.getDefinedCustomFields(prototypeName, contextId, subtype);
		}
		for (ICustomField customField : customFields) {
			if (isAllowedFieldType(customField.getType())) {
				add(customField.getId(), customField.getName());
			}
		}
	}

	protected abstract boolean shouldCollectFromAllSubtypes();

	@GwtIncompatible
	protected boolean isAllowedFieldType(@Nullable IType type) {
		if (type instanceof IEnumType) {
			return true;
		}
		return false;
	}

	protected final void add(@NotNull String id, @Nullable String label) {
		// A null label is replaced by the id, so every entry shows some text.
		SharedItemImplWithId<SharedItemImpl> field = new SharedItemImplWithId<SharedItemImpl>(id, label != null ? label : id);
		fields.add(field);
		// If several added ids equal fieldId, the last one added becomes the selection.
		if (field.getId().equals(fieldId)) {
			fieldToSelect = field;
		}
	}

	@NotNull
	public ImmutableStrictList<SharedItem> getFields() {
		return fields.toImmutable();
	}

	@Nullable
	public SharedItem getFieldToSelect() {
		return fieldToSelect;
	}
}
