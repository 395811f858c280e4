/*
 * Wraps a platform enum option as a read-only model object tied to a transaction; the public
 * accessors check that the transaction is not finished before doing anything. Labels come from the
 * name and opposite-name fields, falling back to the id or to a localized heading text. The same
 * fields feed the HTML renderer and the shared item form that carries the label, icon, tooltip and
 * priority float.
 */
package com.cydevia.alm.server.api.model.eo;

import com.cydevia.alm.server.api.model.ModelEntityImpl;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.eo.EnumOptionFields;
import com.cydevia.alm.shared.api.model.eo.EnumOptionReference;
import com.cydevia.alm.shared.api.model.eo.EnumOptionRenderer;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.eo.internal.InternalEnumOption;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.internal.ModuleManager;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyEnumOption extends ModelEntityImpl implements InternalEnumOption {
	/**
	 * Package-private so the field proxies in this package can reach the wrapped platform option.
	 */
	@NotNull
	final IEnumOption object;
	@NotNull
	private final EnumerationReference enumerationReference;
	@NotNull
	private final InternalReadOnlyTransaction transaction;

	@NotNull
	private final ProxyEnumOptionFields fields;

	public ProxyEnumOption(@NotNull IEnumOption object, @NotNull EnumerationReference enumerationReference, @NotNull InternalReadOnlyTransaction transaction) {
		transaction.checkNotFinished();
		this.object = object;
		this.enumerationReference = enumerationReference;
		this.transaction = transaction;
		// Built last and given this; ProxyEnumOptionFields reads object.object, so the assignment
		// above must come first.
		fields = new ProxyEnumOptionFields(this, transaction);
	}
	
	@Override
	@NotNull
	public String id() {
		transaction.checkNotFinished();
		return object.getId();
	}

	@Override
	@NotNull
	public String label() {
		transaction.checkNotFinished();
		// Example: a priority option with id "50", empty name and float 50.0 gets the suffix "
		// [50.0]" and label "50 [50.0]"; with id "50.0" the suffix is dropped and the label is
		// "50.0"; with name "High" and float 2.0 it is "High [2.0]".
		String floatString = "";
		String name = fields().name().get();
		boolean nameIsEmpty = StringUtils.isEmptyTrimmed(name);
		if (object instanceof IPriorityOpt) {
			floatString = String.valueOf(((IPriorityOpt)object).getFloat());
			if (!(nameIsEmpty && id().equals(floatString))) {
				floatString = " [" + floatString + "]";
			} else {
				floatString="";
			}
		}	
		if (nameIsEmpty) {
			// Heading types ignore the float suffix and always use the localized heading text when
			// the name is blank.
			if (ModuleManager.isHeadingType(object)) {
				return transaction.context().localization().getString("core.abstractTransformer.label.heading");
			} else {
				return id() + floatString;
			}
		}
		
		return name + floatString;
	}

	@Override
	@NotNull
	public String oppositeLabel() {
		transaction.checkNotFinished();
		// Unlike label(), no priority float suffix is added here.
		String label = fields().oppositeName().get();
		if (StringUtils.isEmptyTrimmed(label)) {
			if (ModuleManager.isHeadingType(object)) {
				return transaction.context().localization().getString("core.abstractTransformer.label.heading");
			} else {
				return id();
			}
		}
		return label;
	}

	@Nullable
	String getHardcodedIconUrl() {
		String enumId = object.getEnumId();
		if (enumId == null) {
			return null;
		}
		if (ModuleManager.isHeadingType(object)) {
			return "/cydevia/ria/images/enums/type_heading.png";
		}
		switch (enumId) {
		case "priority" : return "/cydevia/ria/images/enums/priority_generic.gif";
		case "severity" : return "/cydevia/ria/images/enums/severity_generic.gif";
		case "status" : //$FALL-THROUGH$
		case "plans/plan-status" : //$FALL-THROUGH$
		case "documents/document-status" :return "/cydevia/ria/images/enums/status_generic.gif";
		case "work-item-type" : //$FALL-THROUGH$
		case "workitem-type" : //$FALL-THROUGH$
		case "documents/document-type" : return "/cydevia/ria/images/enums/type_generic.gif";
		default: return null;
		}
	}

	@Override
	@NotNull
	public EnumOptionFields fields() {
		transaction.checkNotFinished();
		return fields;
	}

	@Override
	@NotNull
	public EnumOptionRenderer render() {
		transaction.checkNotFinished();
		return new EnumOptionRendererImpl(transaction.context(), this);
	}

	@Override
	public boolean isUnresolvable() {
		transaction.checkNotFinished();
		// Always false, since the proxy always wraps an existing platform option.
		return false;
	}

	@Override
	@NotNull
	public EnumOptionReference getReference() {
		transaction.checkNotFinished();
		return new EnumOptionReference(id(), enumerationReference);
	}

	@Override
	@NotNull
	public SharedEnumOptionItem asSharedItem() {
		transaction.checkNotFinished();
		return asSharedItem(getReference());
	}

	@NotNull
	private SharedEnumOptionItem asSharedItem(@NotNull EnumOptionReference reference) {
		SharedEnumOptionItem result = new SharedEnumOptionItem(reference, label())
				.setIcon(fields.iconURL().url())
				.setTooltip(fields.description().get());
		if (object instanceof IPriorityOpt) {
			result.setFloatValue(((IPriorityOpt)object).getFloat());
		}
		return result;
	}

	@Override
	@NotNull
	public SharedEnumOptionItem asSharedItemForDefined() {
		transaction.checkNotFinished();
		// Only for the priority enumeration, a non-blank "standardOptionId" property replaces the
		// option's own id in the reference; a blank or missing one falls back to the normal form.
		if ("priority".equals(enumerationReference.id())) {
			String id = object.getProperty("standardOptionId");
			if (StringUtils.isEmptyTrimmed(id)) {
				return asSharedItem();
			}
			EnumOptionReference reference = new EnumOptionReference(id, enumerationReference);
			return asSharedItem(reference);
		}
		return asSharedItem();
	}

	@Override
	public String toString() {
		// Goes through id(), and so through its transaction check.
		return "ProxyEnumOption id:" + id();
	}

	@Override
	@Nullable
	public <T extends ModelObject> T getModelObject() {
		transaction.checkNotFinished();
		// Resolves the persistent object behind the option through the platform data service,
		// returning null when there is none.
		IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
		IPObject pObject = dataService.getObjectFromEnumOption(object);
		return pObject != null ? transaction.objects().getForOldApiObject(pObject) : null;
	}

	@Override
	@NotNull
	public ModelPermissions can() {
		transaction.checkNotFinished();
		// Permissions are not evaluated; every operation is reported as allowed.
		return ModelPermissions.ALLOWED;
	}

	@Override
	@NotNull
	public ReadOnlyTransaction transaction() {
		transaction.checkNotFinished();
		return transaction;
	}

	@Override
	public boolean isPhantom() {
		// The only accessor that skips the transaction check and delegates directly.
		return object.isPhantom();
	}
}
