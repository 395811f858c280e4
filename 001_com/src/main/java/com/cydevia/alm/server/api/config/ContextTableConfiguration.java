/*
 * Exposes a context's work-item table layout as read-only lists. The constructor reads the
 * TableConfig once for the scope. getColumns and getSortedColumns copy its columns and sort
 * columns into immutable lists. canModify asks the administration policy about the scope's
 * context. Because the layout is read only at construction, an existing instance does not see
 * later changes to the stored layout.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.TableConfiguration;
import com.cydevia.alm.shared.api.config.internal.VisibleColumn;
import com.cydevia.alm.shared.api.config.internal.VisibleSortedColumn;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.TableConfig;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;

public class ContextTableConfiguration implements TableConfiguration{

    @NotNull private TableConfig tableConfig;
    @NotNull private Scope scope;
    /**
     * Looked up from the platform once, when the class loads, and shared by all instances.
     */
    @NotNull private static IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);

    public ContextTableConfiguration(@NotNull Scope scope) {
        this.scope = scope;
        // The scope must be a ScopeImpl; its old-style IScope selects which table configuration is
        // read.
        tableConfig = WorkItemDataProvider.readTableConfig(((ScopeImpl)scope).getOldScope());
    }
    
    @NotNull
    @Override
    public ImmutableStrictList<VisibleColumn> getColumns() {
        StrictListImpl<VisibleColumn> result = new StrictListImpl<VisibleColumn>();
        // Keeps the stored column order; each entry becomes a VisibleColumn with its key and
        // width.
        for (JSTableColumn column : tableConfig.columns) {
            result.add(new VisibleColumn(column.getKey(), column.width));
        }
        return result.toImmutable();
    }

    @NotNull
    @Override
    public ImmutableStrictList<VisibleSortedColumn> getSortedColumns() {
        StrictListImpl<VisibleSortedColumn> result = new StrictListImpl<VisibleSortedColumn>();
        // Each sort column keeps its key and its ascending flag, in stored order.
        for (JSTableSortColumn column : tableConfig.sortColumns) {
            result.add(new VisibleSortedColumn(column.getKey(), column.ascending));
        }
        return result.toImmutable(); 
    }
    
    @Override
    public boolean canModify() {
        // Permission is not cached: each call works out the context id from the scope and asks the
        // policy again.
        IContextId contextId = PObjectDataProvider.scopeToContextId(((ScopeImpl)scope).getOldScope());
        return administrationPolicy.canModify(contextId);
    }

}
