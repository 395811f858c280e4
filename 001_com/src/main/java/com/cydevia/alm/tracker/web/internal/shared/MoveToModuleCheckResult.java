/*
 * Holds a module scope, an unresolvable flag, a project id and a set of type strings, serializable
 * for GWT RPC, with no behavior of its own.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;

import java.util.Set;

@SuppressWarnings("serial")
public class MoveToModuleCheckResult implements IsSerializable {

    public DSPathScope moduleScope;
    public boolean unresolvable;
    public String projectId;
    public Set<String> types;

}
