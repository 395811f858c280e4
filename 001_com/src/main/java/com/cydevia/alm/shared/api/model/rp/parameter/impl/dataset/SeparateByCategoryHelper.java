/*
 * Builds the categories for separating a dataset by one field. It finds the field's type through
 * the platform data service, first as a prototype key and otherwise as a custom field, and unwraps
 * that type to an enum type. It then loads the enumeration for the query's subtype and scope and
 * turns each option into a SeparateByCategoryImpl. getKeyType sets isCustomField as a side effect,
 * so getEnumeration must run before categories are built for the flag to hold. Without an
 * initialized platform, an empty list is returned.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumOptionFields;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByCategory;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeparateByCategoryHelper extends GwtIncompatibleHelper<ImmutableStrictList<SeparateByCategory>, ImmutableStrictList<SeparateByCategory>> {
	@NotNull
	private final InternalReadOnlyTransaction transaction;

	@NotNull
	private final QueryScope scope;

	@NotNull
	private final String fieldId;

	/**
	 * This flag is written by getKeyType and read when each category is created, which makes the
	 * helper stateful across calls.
	 */
	private boolean isCustomField;

	public SeparateByCategoryHelper(
			@NotNull InternalReadOnlyTransaction transaction, @NotNull QueryScope scope, @NotNull String fieldId) {
		this.transaction = transaction;
		this.scope = scope;
		this.fieldId = fieldId;
	}

	@NotNull
	@Override
	public ImmutableStrictList<SeparateByCategory> runWithReturnNN() {
		if (!PlatformContext.isInitialized()) {
			// platform is not available, e.g. in tests
			return valueForTests();
		}

		Enumeration enumeration = getEnumeration();
		// The set drops options with a repeated id, because categories compare by field id and
		// value only. The first occurrence keeps its label and color.
		StrictHashSet<SeparateByCategory> result = new StrictHashSet<SeparateByCategory>();
		if (enumeration != null) {
			IterableWithSize<EnumOption> options = enumeration.options();
			for (EnumOption option : options) {
				EnumOptionFields optionFields = option.fields();
				SeparateByCategoryImpl category = new SeparateByCategoryImpl(fieldId, isCustomField, optionFields.id().get())
						.setLabel(optionFields.name().get())
						.setColor(StringUtils.getNullOrNotEmpty(optionFields.color().get()));
				if (!result.contains(category)) {
					result.add(category);
				}
			}
		}
		return new ImmutableStrictList<SeparateByCategory>(result);
	}

	@NotNull
	private ImmutableStrictList<SeparateByCategory> valueForTests() {
		//use an empty list for tests
		return new ImmutableStrictList<SeparateByCategory>(new SeparateByCategory[0]);
	}

	@Nullable
	public Enumeration getEnumeration() {
		IType keyType = getKeyType();
		IEnumType enumType = getEnumType(keyType);
		if (enumType == null) {
			return null;
		}
		// The enumeration is resolved for the query type's subtype and scope, so the options can
		// differ per scope or subtype.
		return transaction.enumerations().getEnumeration(enumType.getEnumerationId()).forType(scope.type().subtype()).forScope(scope.scope());
	}

	@Nullable
	@GwtIncompatible
	private IType getKeyType() {
		IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
		String prototypeName = ObjectUtils.notNull(scope.type().prototype().oldApiPrototype());
		IPrototype prototype = dataService.getPrototype(prototypeName);
		// The cast throws ClassCastException if the query scope is not a ScopeImpl.
		ScopeImpl projectScope = (ScopeImpl)scope.scope();
		IType keyType = null;
		// A key defined on the prototype takes precedence. A custom field is looked up in the
		// scope's context and subtype only when there is no such key and the prototype allows
		// custom fields. Otherwise the result is null, which leads to no enumeration and an empty
		// result.
		if (prototype.isKeyDefined(fieldId)) {
			keyType = prototype.getKeyType(fieldId);
		} else if (prototype.allowsCustomFields()) {
			// Once set, the flag stays true for this helper instance.
			isCustomField = true;
			IContextId contextId = PObjectDataProvider.scopeToContextId(projectScope.getOldScope());
			ICustomField cf = dataService.getCustomFieldsService().getCustomField(fieldId, prototypeName, contextId, scope.type().subtype());
			keyType = cf.getType();
		}
		return keyType;
	}

	@Nullable
	@GwtIncompatible
	private IEnumType getEnumType(@Nullable IType keyType) {
		IEnumType enumType = null;
		// Accepts a plain enum, or a list whose item type is an enum, such as a multi-value enum
		// field. Every other type yields null.
		if (keyType instanceof IEnumType) {
			enumType = (IEnumType)keyType;
		} else if (keyType instanceof IListType) {
			IListType listType = (IListType)keyType;
			if (listType.getItemType() instanceof IEnumType) {
				enumType = (IEnumType)listType.getItemType();
			}
		}
		return enumType;
	}

}
