/*
 * Carries a work item query and its results through server-side initialization. The caller sets
 * the query and an optional project id; initialize, which is GWT-incompatible and runs on the
 * server, then executes the search and fills the public result fields. If the search reaches the
 * configured insert limit, only limitExceeded is set and the reference list stays empty.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.ModelObjectsSearch;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleExternalWorkItemsSearchByQuery implements CanBeInitializedOnServer {
    public String idsQuery;
    public StrictList<WorkItemReference> wiReferences;
    public String projectId;
    public boolean limitExceeded;

    @SuppressWarnings("unused")
    private DleExternalWorkItemsSearchByQuery() {
    }

    public DleExternalWorkItemsSearchByQuery(@NotNull String idsQuery, @Nullable String projectId) {
        this.idsQuery = idsQuery;
        this.projectId = projectId;
    }

    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        wiReferences = new StrictListImpl<WorkItemReference>();
        if (projectId != null) {
            // The original query is put in parentheses before the project filter is ANDed on, so
            // an OR inside it stays restricted to the project: "id:A OR id:B" with project P
            // becomes "(id:A OR id:B) AND project.id:P".
            idsQuery = new StringBuilder("(").append(idsQuery).append(")").append(" AND project.id:") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(projectId).toString();
        }
        final int maxReferencedWorkItemsForInsert = transaction.context().config().maxReferencedWorkItemsForInsert();
        // One extra result is requested to detect overflow. With a limit of 50, the search asks
        // for 51 sorted by id, and exactly 51 hits means more than 50 matched.
        ModelObjectsSearch<InternalWorkItem> search = transaction.workItems().search().query(idsQuery).sort("id").limit(maxReferencedWorkItemsForInsert + 1);
        if (search.size() == maxReferencedWorkItemsForInsert + 1) {
            limitExceeded = true;
            return;
        }
        // Reached only when the hits fit within the limit, so every match is added as a reference.
        for (InternalWorkItem workitem : search) {
            wiReferences.add(workitem.getReference());
        }
    }
}
