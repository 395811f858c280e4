/*
 * Records, for each field type, the set of attribute types that count as compatible with it. Types
 * stores that set as map keys with null values. addCompatibleTypes merges repeated registrations
 * for one type, and attribute() looks up by the attribute's type and returns an empty Types for
 * unknown types. Callers can therefore chain attribute(target).isCompatibleValueFor(candidate)
 * without a null check.
 */
package com.cydevia.alm.shared.reqif.metadata;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class CompatibleTypesData implements IsSerializable, Serializable {

	private static final long serialVersionUID = 1L;

	public static class Types implements IsSerializable, Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Keys form the set; the Void values carry nothing.
		 */
		private StrictMap<FieldTypeData, Void> compatibleFrom;

		/**
		 * No-argument constructor needed for GWT RPC deserialization.
		 */
		@SuppressWarnings("unused")
		private Types() {
		}

		private Types(Iterable<FieldTypeData> compatibleTypes) {
			compatibleFrom = new StrictMapImpl<FieldTypeData, Void>();
			addTypes(compatibleTypes);
		}

		private void addTypes(Iterable<FieldTypeData> compatibleTypes) {
			for (FieldTypeData type : compatibleTypes) {
				compatibleFrom.put(type, null);
			}
		}

		public boolean isCompatibleValueFor(AttributeMetadata attribute) {
			return compatibleFrom.containsKey(attribute.getType());
		}
	}

	private StrictMap<FieldTypeData, Types> assignableMap = new StrictMapImpl<FieldTypeData, Types>();

	public void addCompatibleTypes(FieldTypeData type, Iterable<FieldTypeData> compatibleTypes) {
		Types types = assignableMap.get(type);
		if (types == null) {
			types = new Types(compatibleTypes);
			assignableMap.put(type, types);
		} else {
			// A later call for the same type adds to the existing set rather than replacing it.
			types.addTypes(compatibleTypes);
		}
	}

	@NotNull
	public Types attribute(AttributeMetadata attribute) {
		Types types = assignableMap.get(attribute.getType());
		if (types == null) {
			// The empty fallback is not stored, so every unknown type yields a fresh instance that
			// reports nothing compatible.
			types = new Types(new StrictListImpl<FieldTypeData>());
		}
		return types;
	}
}
