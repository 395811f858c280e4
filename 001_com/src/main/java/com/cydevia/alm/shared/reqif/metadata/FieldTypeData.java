package com.cydevia.alm.shared.reqif.metadata;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Type of a field as the ReqIF mapping sees it: the type name (e.g. "string", "option") and
 * whether the field holds several values.
 */
public class FieldTypeData implements IsSerializable, Serializable {

	private static final long serialVersionUID = 1L;

	private String typeName;
	private boolean multi;

	@SuppressWarnings("unused")
	private FieldTypeData() {
	}

	public FieldTypeData(String typeName, boolean multi) {
		this.typeName = typeName;
		this.multi = multi;
	}

	public String getTypeName() {
		return typeName;
	}

	public boolean isMulti() {
		return multi;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FieldTypeData) {
			FieldTypeData other = (FieldTypeData) obj;
			// Both the type name and the multi flag must match. Two null type names count as
			// equal.
			return multi == other.multi && (typeName == null ? other.typeName == null : typeName.equals(other.typeName));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Equal objects give equal hashes. ("string", true) and ("string", false) differ by
		// exactly 1.
		return (typeName == null ? 0 : typeName.hashCode()) * 2 + (multi ? 1 : 0);
	}

	@Override
	public String toString() {
		// For example, "option" with multi gives "option[]". A null type name prints as "null".
		return typeName + (multi ? "[]" : "");
	}
}
