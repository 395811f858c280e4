/*
 * The two ways to combine import conditions, each with a string id and a localized label.
 * fromValue finds a constant by id.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.localization.Localization;

public enum JSConditionsJunction implements IsSerializable {
	ALL {
		public String getId() {
			return "all"; //$NON-NLS-1$
		}
		
		@Override
		public String getLabel() {
			return Localization.getString("dialog.import.all"); //$NON-NLS-1$
		}
	},

	ANY {
		public String getId() {
			return "any"; //$NON-NLS-1$
		}
		
		@Override
		public String getLabel() {
			return Localization.getString("dialog.import.any"); //$NON-NLS-1$
		}
	};
	
	public abstract String getId();
	
	public abstract String getLabel();
	
	/**
	 * Compares ids exactly. An unknown or null value returns null.
	 */
	public static JSConditionsJunction fromValue(String value) {
		for (JSConditionsJunction type: values()) {
			if (type.getId().equals(value)) {
				return type;
			}
		}
		
		return null;
	}
}
