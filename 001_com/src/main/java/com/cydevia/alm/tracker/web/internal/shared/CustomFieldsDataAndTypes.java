/*
 * Pairs a list of client custom field types with an EnumGlobalData so they can be sent together by
 * GWT RPC or Java serialization. The private no-argument constructor leaves both fields null, and
 * the public one stores the given objects.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.js.editors.cfdesigner.ClientCustomFieldType;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CustomFieldsDataAndTypes implements IsSerializable, Serializable {

	private static final long serialVersionUID = -2397217882253844821L;

	@SuppressWarnings("unused")
	private CustomFieldsDataAndTypes() {
	}

	public CustomFieldsDataAndTypes(@NotNull List<ClientCustomFieldType> types, @NotNull EnumGlobalData fields) {
		this.types = types;
		this.fields = fields;
	}

	@NotNull
	public List<ClientCustomFieldType> getTypes() {
		return types;
	}

	@NotNull
	public EnumGlobalData getFields() {
		return fields;
	}

	List<ClientCustomFieldType> types;
	EnumGlobalData fields;
}
