/*
 * RPC endpoint for status data that picks a handler by target type and runs it inside a
 * transactional executer. As an RPCServlet, each call first goes through the version, session and
 * baseline handling.
 */
package com.cydevia.alm.ui.server.status;

import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.wiki.status.StatusData;
import com.cydevia.alm.ui.shared.wiki.status.StatusDataService;
import com.cydevia.portal.server.TransactionalExecuter;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusDataServiceImpl extends RPCServlet implements StatusDataService {

    @Override
    @NotNull
    public StatusData getStatusData(@NotNull final StatusData.Type type, @NotNull final String targetId, @Nullable final String projectId) {
        // The handler is built and used inside executeImpl, so the lookup and any save happen
        // within the executer's execute call.
        return new TransactionalExecuter<StatusData>() {
            @Override
            public StatusData executeImpl() {
                return getHandler(type, targetId, projectId).getStatusData();
            }
        }.execute();
    }

    @Override
    @Nullable
    public Date switchStatus(@NotNull final StatusData.Type type, @NotNull final String targetId, @Nullable final String projectId, @NotNull final String statusId) {
        return new TransactionalExecuter<Date>() {
            @Override
            public Date executeImpl() {
                return getHandler(type, targetId, projectId).switchStatus(statusId);
            }
        }.execute();
    }

    @NotNull
    private static IStatusDataHandler getHandler(@NotNull StatusData.Type type, @NotNull String targetId, @Nullable String projectId) {
        // Builds a new handler for each call; it keeps only the ids, so no handler state is shared
        // between requests.
        switch (type) {
            case TestRun:
                return new TestRunStatusDataHandler(targetId, projectId);
            case Plan:
                return new PlanStatusDataHandler(targetId, projectId);
            default:
                // Any other target type is rejected.
                throw new IllegalArgumentException();
        }
    }
}
