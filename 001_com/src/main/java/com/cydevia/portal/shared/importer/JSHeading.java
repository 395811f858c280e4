package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Heading of an imported document: its outline number (e.g. "2.1") as id, and its name.
 */
public class JSHeading implements IsSerializable {

    private String id;
    private String name;

    // gwt
    public JSHeading() {
    }

    public JSHeading(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Whether the other heading is this one or lies below it, e.g. "2" is parent of "2.1.3".
     */
    public boolean isParentOfOrSame(JSHeading other) {
        // The added dot keeps "2" from matching "21": "21.1" does not start with "2.". A null id
        // on either side gives false.
        return other != null && other.id != null && id != null && (other.id.equals(id) || other.id.startsWith(id + "."));
    }
}
