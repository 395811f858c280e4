/*
 * Synchronous GWT RPC contract, reached at the relative path "TrMatrixDataService", for a matrix
 * built from a query and an inner query. It covers loading the matrix data and link roles,
 * producing print data and saving model objects. Client code reaches it through
 * TrMatrixDataServiceAsync.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.matrix.IJSTrMatrixModelObject;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixData;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RemoteServiceRelativePath("TrMatrixDataService")
public interface TrMatrixDataService extends RemoteService {
    /**
     * query and innerQuery must be non-null and linkRoleId may be null; scope carries no
     * annotation.
     */
    TrMatrixData loadMatrixData(@NotNull TrMatrixQuery query, @NotNull TrMatrixQuery innerQuery, boolean checkBox, @Nullable String linkRoleId, boolean reverse, IScope scope);
    /**
     * The LinkedHashSet keeps the link roles in the order the server added them.
     */
    LinkedHashSet<JSLinkRoleOpt> loadLinkRoles(IScope scope);
    String getPrintData(TrMatrixQuery rowQuery, TrMatrixQuery colQuery, JSLinkRoleOpt linkRole, boolean reverse);
    ArrayList<IJSTrMatrixModelObject> save(ArrayList<IJSTrMatrixModelObject> objects, boolean isLinkRoleMode, String linkRoleId);
}
