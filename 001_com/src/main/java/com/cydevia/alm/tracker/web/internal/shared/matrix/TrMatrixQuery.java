/*
 * Serializable GWT RPC matrix request holding a query, a scope, a revisions flag and a revision
 * count.
 */
package com.cydevia.alm.tracker.web.internal.shared.matrix;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.navigation.IScope;

public class TrMatrixQuery implements IsSerializable {
    public boolean revisions;
    public String query;
    public int revisionsCount;
    public IScope scope;
}
