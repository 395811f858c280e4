/*
 * Serves workflow remote calls by forwarding to WorkflowDataProvider. Loading workflow data and
 * refreshing signature states each run inside a TransactionalExecuter, while saving calls the
 * provider directly.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.web.internal.server.WorkflowDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.WorkflowData;
import com.cydevia.alm.ui.client.tracker.WorkflowDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkflowDataServiceImpl extends RPCServlet implements WorkflowDataService {
    private static final long serialVersionUID = 1L;

    @Override
    public WorkflowData loadWorkflowDataByContext(final PortalSiteContext context, final String prototype, final String type) {

        return new TransactionalExecuter<WorkflowData>() {
            @Override
            public WorkflowData executeImpl() {
                return WorkflowDataProvider.loadWorkflowDataByContext(context, prototype, type);
            }
        }.execute();

    }

    @Override
    public void saveWorkflowDataByContext(final PortalSiteContext lastContext, final String serializeToXML, final String statusConfig, final String[] statesWithChangedSortOrder, final String prototype, final String typeId) {

        // Unlike the other two methods, this call is not wrapped in a TransactionalExecuter; the
        // XML, status configuration, changed sort orders, prototype and type id go to the provider
        // unchanged.
        WorkflowDataProvider.saveWorkflowDataByContext(lastContext, serializeToXML, statusConfig, statesWithChangedSortOrder, prototype, typeId);
        
    }

    @Override
    public void refreshSignatureStates(final @NotNull PortalSiteContext context, final @Nullable String type) {
        // The executer needs a result type, so Void is used and executeImpl returns null; nothing
        // goes back to the client.
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                WorkflowDataProvider.refreshSignatureStates(context, type);
                return null;
            }
        }.execute();
    }
}
