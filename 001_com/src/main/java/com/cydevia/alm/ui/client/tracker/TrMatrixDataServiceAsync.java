/*
 * Asynchronous mirror of TrMatrixDataService. Each call returns at once and passes the server's
 * result to the trailing AsyncCallback.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.matrix.IJSTrMatrixModelObject;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixData;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TrMatrixDataServiceAsync {

    void loadMatrixData(@NotNull TrMatrixQuery query, TrMatrixQuery innerQuery, boolean checkBox, @Nullable String linkRoleId, boolean reverse, @Nullable IScope scope, @NotNull AsyncCallback<TrMatrixData> asyncCallback);

    void loadLinkRoles(IScope scope, AsyncCallback<LinkedHashSet<JSLinkRoleOpt>> asyncCallback);

    void getPrintData(TrMatrixQuery rowQuery, TrMatrixQuery colQuery, JSLinkRoleOpt linkRole, boolean reverse, AsyncCallback<String> asyncCallback);

    void save(ArrayList<IJSTrMatrixModelObject> objects, boolean isLinkRoleMode, String linkRoleId, AsyncCallback<ArrayList<IJSTrMatrixModelObject>> asyncCallback);

}
