/*
 * Answers traceability matrix remote calls by running TrMatrixDataProvider methods inside
 * TransactionalExecuter and returning matrix data, link roles, print output or saved objects. Each
 * read uses one executer. save uses two in order: it first writes the modified objects through
 * executeInTransaction, then reloads them in a separate executer so the client gets their state
 * after the write. Arguments, including the nullable UI role and scope, are passed through
 * unchanged.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.web.internal.server.TrMatrixDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.matrix.IJSTrMatrixModelObject;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixData;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.alm.ui.client.tracker.TrMatrixDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrMatrixDataServiceImpl extends RPCServlet implements TrMatrixDataService {
    
    @Override
    public TrMatrixData loadMatrixData(@NotNull final TrMatrixQuery rowQuery, @NotNull final TrMatrixQuery columnQuery,
            final boolean forceReturn, final @Nullable String uiRole, final boolean isForVariants, final @Nullable IScope scope) {
        
        return new TransactionalExecuter<TrMatrixData>() {
            
            @Override
            public TrMatrixData executeImpl() {
                // forceReturn, uiRole, isForVariants and scope are forwarded as received, so an
                // absent uiRole or scope reaches the provider as null.
                TrMatrixData matrixData = TrMatrixDataProvider.loadMatrixData(rowQuery, columnQuery, forceReturn, uiRole, isForVariants, scope);
                return matrixData;
            }
        }.execute();
    }
    
    @Override
    public LinkedHashSet<JSLinkRoleOpt> loadLinkRoles(final IScope scope) {
        return new TransactionalExecuter<LinkedHashSet<JSLinkRoleOpt>>() {
            
            @Override
            public LinkedHashSet<JSLinkRoleOpt> executeImpl() {
                return TrMatrixDataProvider.loadLinkRoles(scope);
            }
        }.execute();
    }
    
    @Override
    public String getPrintData(final TrMatrixQuery rowQuery, final TrMatrixQuery columnQuery, final JSLinkRoleOpt currentRole,
            final boolean isMsie) {
        
        return new TransactionalExecuter<String>() {
            
            @Override
            public String executeImpl() {
                // isMsie is only forwarded; any effect it has on the printed output is decided by
                // the provider.
                return TrMatrixDataProvider.getPrintData(rowQuery, columnQuery, currentRole, isMsie);
            }
        }.execute();
    }
    
    @Override
    public ArrayList<IJSTrMatrixModelObject> save(
            final ArrayList<IJSTrMatrixModelObject> modifiedObjects, final boolean toRevisions, final String role) {
        
        // The write runs on its own first; toRevisions and role play no part in it and are used
        // only for the reload below.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            
            @Override
            public void run() {
                TrMatrixDataProvider.save(modifiedObjects);
            }
        });
        
        // Reloads from the same list that was passed to the write, so the result reflects the
        // stored objects, shaped by toRevisions and role.
        return new TransactionalExecuter<ArrayList<IJSTrMatrixModelObject>>() {
            
            @Override
            public ArrayList<IJSTrMatrixModelObject> executeImpl() {
                return TrMatrixDataProvider.loadModifiedObjects(modifiedObjects, toRevisions, role);
            }
        }.execute();
        
    }
    
}
