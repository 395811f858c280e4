/*
 * The two scopes a table condition can target, each with a string id and a localized label.
 * fromValue finds a constant by id.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.localization.Localization;

public enum JSTableScope implements IsSerializable {
    TABLE {
        @Override
        public String getId() {
            // Each id is spelled the same as its constant name.
            return "TABLE"; //$NON-NLS-1$
        }

        @Override
        public String getLabel() {
            return Localization.getString("dialog.import.tableCondition.table"); //$NON-NLS-1$
        }
    },
    HEADING_ROW {
        @Override
        public String getId() {
            return "HEADING_ROW"; //$NON-NLS-1$
        }

        @Override
        public String getLabel() {
            return Localization.getString("dialog.import.tableCondition.header"); //$NON-NLS-1$
        }
    };

    public abstract String getId();

    public abstract String getLabel();

    /**
     * Compares ids exactly and case-sensitively. An unknown or null value returns null.
     */
    public static JSTableScope fromValue(String value) {
        for (JSTableScope type : values()) {
            if (type.getId().equals(value)) {
                return type;
            }
        }

        return null;
    }
}
