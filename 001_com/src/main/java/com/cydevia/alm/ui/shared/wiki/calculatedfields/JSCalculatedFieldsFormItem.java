package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Row of the calculated fields page: the work item type (id null for all types), its name and
 * icon, and the configuration file.
 */
public class JSCalculatedFieldsFormItem implements IsSerializable {

    /**
     * Null for the row that covers all work item types.
     */
    public String id;
    public String name;
    public String iconUrl;
    public String filename;

    public JSCalculatedFieldsFormItem() {
    }
}
