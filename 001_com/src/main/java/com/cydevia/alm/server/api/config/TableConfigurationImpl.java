/*
 * Reads one named table column configuration belonging to a user in a scope. The constructor loads
 * the user's stored data and turns the scope into a context string. It then finds the context
 * entry and, within it, the configuration with the given name. Construction fails with
 * InvalidArgumentException unless both are found. The getters turn the stored columns and sort
 * columns into immutable lists.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.TableConfiguration;
import com.cydevia.alm.shared.api.config.internal.VisibleColumn;
import com.cydevia.alm.shared.api.config.internal.VisibleSortedColumn;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData.Column;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData.Configuration;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData.ContextConfiguration;
import com.cydevia.alm.tracker.web.internal.server.TableConfigurationsDataHandler.TableConfigurationsData.SortColumn;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TableConfigurationImpl implements TableConfiguration {

    /**
     * Set once in the constructor and never null once construction succeeds.
     */
    private Configuration configuration;

    public TableConfigurationImpl(@NotNull String userId, @NotNull Scope scope,  @NotNull String configName) {
        TableConfigurationsData tableConfigurations = TableConfigurationsHelper.loadTableConfigurations(userId);
        String context = TableConfigurationsHelper.getFormattedContexFromScope(scope);
        ContextConfiguration contextConfig = TableConfigurationsHelper.findContextConfiguration(context, tableConfigurations);
        if (contextConfig != null) {
            // A missing context throws, and so does a missing configuration name inside an
            // existing context.
            configuration = TableConfigurationsHelper.findConfiguration(configName, contextConfig);
            if (configuration == null) {
                throw new InvalidArgumentException("Table configuration with name \"" + configName + "\" does not exist.");
            }
        } else {
            throw new InvalidArgumentException("Table configuration with name \"" + configName + "\" does not exist.");
        }
    }

    @Override
    @NotNull
    public ImmutableStrictList<VisibleColumn> getColumns() {
        StrictListImpl<VisibleColumn> result = new StrictListImpl<VisibleColumn>();
        // A null column list yields an empty result; the stored order of columns is kept.
        List<Column> columns = configuration.getColumns();
        if (columns != null) {
            for (Column column : columns) {
                result.add(new VisibleColumn(column.getId(), column.getWidth()));
            }
        }
        return result.toImmutable();
    }

    @Override
    @NotNull
    public ImmutableStrictList<VisibleSortedColumn> getSortedColumns() {
        StrictListImpl<VisibleSortedColumn> result = new StrictListImpl<VisibleSortedColumn>();
        List<SortColumn> sortedColumns = configuration.getSortedColumns();
        if (sortedColumns != null) {
            for (SortColumn sortColumn : sortedColumns) {
                // The stored flag means descending while the API flag means ascending, so it is
                // negated: a stored descending true becomes ascending false.
                result.add(new VisibleSortedColumn(sortColumn.getId(), !sortColumn.getDescending()));
            }
        }
        return result.toImmutable();
    }

    @Override
    public boolean canModify() {
        // Always reports the configuration as modifiable.
        return true;
    }

}
