/*
 * One rule: conditions plus the users who receive matching items.
 */
package com.cydevia.alm.ui.shared.wiki.autoassign;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

public class JSAutoAssignRule implements IsSerializable {
    public LinkedList<JSAutoAssignCondition> conditions = new LinkedList<JSAutoAssignCondition>();
    /**
     * LinkedHashSet keeps insertion order, so assignees are serialized in the order added.
     */
    public Set<JSEnumOption> assignees = new LinkedHashSet<JSEnumOption>();
}
