/*
 * Holds the ordered fields of one condition, serialized as field elements inside a condition
 * element.
 */
package com.cydevia.alm.ui.shared.wiki.autoassign;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.LinkedList;

public class JSAutoAssignCondition implements IsSerializable {
    public LinkedList<JSAutoAssignField> fields = new LinkedList<JSAutoAssignField>();
}
