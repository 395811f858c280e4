/*
 * Kinds of condition argument, each identified by a string id. fromValue maps an id back to its
 * constant.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

public enum JSArgumentType implements IsSerializable {
	STYLE {
		public String getId() {
			return "Style"; //$NON-NLS-1$
		}
	},

	REGEX {
		public String getId() {
			return "Regex"; //$NON-NLS-1$
		}
	},

	STRING {
		public String getId() {
			return "String"; //$NON-NLS-1$
		}
	};
	
	public abstract String getId();
	
	/**
	 * The match is exact and case-sensitive. An unknown or null value returns null.
	 */
	public static JSArgumentType fromValue(String value) {
		for (JSArgumentType type: values()) {
			if (type.getId().equals(value)) {
				return type;
			}
		}
		
		return null;
	}
}
