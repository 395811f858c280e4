/*
 * Edits a context's work-item table layout in memory and writes it back. The constructor loads the
 * current TableConfig for the scope. clear, addColumn and addSortColumn change its two lists, and
 * nothing is stored until save hands both lists to WorkItemDataProvider.saveTableConfig. Calling
 * clear first replaces the layout; adding without clear appends to the columns already loaded.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.TableConfigurationUpdater;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.TableConfig;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import org.jetbrains.annotations.NotNull;

public class ContextTableConfigurationUpdater implements TableConfigurationUpdater {

    @NotNull private Scope scope;
    @NotNull private TableConfig tableConfig;

    public ContextTableConfigurationUpdater(@NotNull Scope scope) {
        this.scope = scope;
        tableConfig = WorkItemDataProvider.readTableConfig(((ScopeImpl)scope).getOldScope());
    }

    @Override
    public void clear() {
        tableConfig.columns.clear();
        tableConfig.sortColumns.clear();
    }

    @Override
    public void addColumn(@NotNull String id, int width) {
        // Appends after the existing columns, so call order sets the stored column order.
        tableConfig.columns.add(new JSTableColumn(id, null, width, true, true));
    }

    @Override
    public void addSortColumn(@NotNull String id, boolean ascending) {
        tableConfig.sortColumns.add(new JSTableSortColumn(id, ascending));
    }

    @Override
    public void save() {
        // Writes the columns and sort columns together; edits made after save stay in memory until
        // save is called again.
        WorkItemDataProvider.saveTableConfig(((ScopeImpl)scope).getOldScope(), tableConfig.columns, tableConfig.sortColumns);
    }

}
