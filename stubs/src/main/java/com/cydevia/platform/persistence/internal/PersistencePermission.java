// Stand-in for the host's permission of an action ("read", "modify" ...) on an object or one of its fields, named com.cydevia.persistence.<prototype>[.<field>].<action>.
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.Permission;

public class PersistencePermission extends Permission {

    private static final long serialVersionUID = 1L;

    public PersistencePermission(IPObject object, String field, String action) {
        super("com.cydevia.persistence." + (object != null ? object.getPrototype().getName() : "*") + (field != null ? "." + field : "") + "."
                + action);
    }
}
