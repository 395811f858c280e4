/*
 * Severity option that behaves exactly like JSShortOption, adding only its own type name.
 */
package com.cydevia.alm.tracker.web.internal.shared;

public class JSSeverityOption extends JSShortOption {

    public JSSeverityOption() {
        super();
    }

    public JSSeverityOption(String id, String name, String iconURL) {
        super(id, name, iconURL);
    }

}
