/*
 * Server-side request that runs a picker search and prepares the lazily loaded table that shows
 * its results. `prototype`, the two queries, `selectTemplates`, `columns` and `sort` are set
 * before `initialize` runs with a read-only transaction. `initialize` collects the path of every
 * match in sort order and builds the table shell with a header row and a slot for every path. It
 * then renders up to the first 20 rows. `createLoader` gives the same table data, paths and
 * columns to an ObjectPickerLazyLoader, which fetches the remaining rows as they are needed.
 */
package com.cydevia.alm.shared.widget.input.picker;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectsSearch;
import com.cydevia.alm.shared.api.model.ModelObjectsSearchWithTemplates;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTableData;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.server.PObjectTableDataProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectPickerRequest implements CanBeInitializedOnServer
{
    /**
     * These defaults equal ObjectPickerDefaults' work item values, so an untouched request
     * searches work items with work item columns.
     */
    @NotNull
    public PrototypeEnum prototype = PrototypeEnum.WorkItem;
    @Nullable
    public String visibleQuery;
    @Nullable
    public String hiddenQuery;
    public boolean selectTemplates;
    @NotNull
    public String[] columns = ObjectPickerDefaults.workItemColumns;
    @Nullable
    public String sort = ObjectPickerDefaults.workItemSort;
    /**
     * Empty until executeQuery replaces it. It then holds every matching path, not only the
     * rendered ones.
     */
    @NotNull
    public ReadOnlyStrictList<String> paths = ImmutableStrictList.EMPTY;
    /**
     * Only set by createData during `initialize`, so `createLoader` relies on `initialize` having
     * run first.
     */
    private LazyLoadedTableData data;

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction)
    {
        // Order matters: createData needs the final path count, and renderFirstRows writes into
        // the data that createData built.
        executeQuery(transaction);
        createData(transaction);
        renderFirstRows(transaction);
    }

    @GwtIncompatible
    private void executeQuery(@NotNull InternalReadOnlyTransaction transaction)
    {
        ModelObjectsSearch<ModelObject> search = (ModelObjectsSearch) transaction.objects().search().byEnum(prototype);
        // `selectTemplates` has an effect only when this prototype's search supports templates.
        // Otherwise the normal objects are searched.
        if (selectTemplates && search instanceof ModelObjectsSearchWithTemplates)
        {
            ModelObjectsSearchWithTemplates withTemplates = (ModelObjectsSearchWithTemplates) search;
            search = withTemplates.templates();
        }
        // All matches are read here, but only their paths are kept. ObjectPickerLazyRequest looks
        // each object up again by path when its row is rendered.
        IterableWithSize<ModelObject> objects = search.query(createQuery(transaction)).sort(sort);
        StrictList<String> result = new StrictListImpl<String>();
        for (ModelObject object : objects)
        {
            result.add(object.getReferenceToCurrent().toPath());
        }
        paths = result.toImmutable();
    }

    @Nullable
    @GwtIncompatible
    private String createQuery(@NotNull InternalReadOnlyTransaction transaction)
    {
        // With a blank visible query, the hidden query is used alone, plus the readable-projects
        // filter when one applies. A blank hidden query is handled the same way with the visible
        // query. With visible query a and hidden query b, the result is "(a) AND (b)" followed by
        // the filter suffix.
        if (StringUtils.isEmptyTrimmed(visibleQuery))
        {
            return addReadableProjectsIfApplicable(hiddenQuery, transaction);
        }
        if (StringUtils.isEmptyTrimmed(hiddenQuery))
        {
            return addReadableProjectsIfApplicable(visibleQuery, transaction);
        }
        return "(" + visibleQuery + ") AND (" + hiddenQuery + ")" + getReadableProjectsQueryIfApplicable(transaction);
    }

    @Nullable
    @GwtIncompatible
    private String addReadableProjectsIfApplicable(@Nullable String query, @NotNull InternalReadOnlyTransaction transaction)
    {
        // Three cases: with no filter suffix, the query is returned as is. With a non-blank query,
        // the result is the parenthesized query followed by the suffix. With a blank query, the
        // suffix alone becomes the whole query, with its leading AND removed.
        String readableProjectsQuery = getReadableProjectsQueryIfApplicable(transaction);
        if (readableProjectsQuery.isEmpty())
        {
            return StringUtils.getNullOrNotEmpty(query);
        }
        if (!StringUtils.isEmptyTrimmed(query))
        {
            return "(" + query + ")" + readableProjectsQuery;
        }
        return StringUtils.getNullOrNotEmpty(removeStartingAnd(readableProjectsQuery));
    }

    @NotNull
    public static String removeStartingAnd(@NotNull String query)
    {
        // `substring(5)` drops the four characters " AND" and the one character after them. For
        // example, " AND x" becomes "x".
        if (query.startsWith(" AND"))
        {
            query = query.substring(5);
        }
        return query;
    }

    @GwtIncompatible
    @NotNull
    private String getReadableProjectsQueryIfApplicable(@NotNull InternalReadOnlyTransaction transaction)
    {
        // Projects, users and time points are searched without the project-group filter. The empty
        // string returned here makes callers use their query unchanged.
        if (prototype == PrototypeEnum.Project || prototype == PrototypeEnum.User || prototype == PrototypeEnum.TimePoint)
        {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // A fake transaction leaves the builder empty, so no filter is added.
        if (!transaction.isFake())
        {
            PObjectTableDataProvider.buildGroupQuery(new ProjectGroupScope(), builder);
        }
        return builder.toString();
    }

    private void createData(@NotNull InternalReadOnlyTransaction transaction)
    {
        // The table opens with the header row, and LazyLoadedTableData reserves a slot for each of
        // the `paths.size()` results. Placeholder loading rows are sized to `columns.length`
        // cells.
        String start = "<table class=\"cydevia-rpe-ObjectPicker-table cydevia-rpw-table-content\">" + renderHeaderRow(transaction);
        String end = "</table>";
        data = new LazyLoadedTableData(paths.size(), start, end).configureLoadingRow(columns.length, "cydevia-rpw-table-content-row", null,
                null);
    }

    @NotNull
    private String renderHeaderRow(@NotNull InternalReadOnlyTransaction transaction)
    {
        SharedLocalization localization = transaction.context().localization();
        HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().gwt();
        HtmlTagBuilder tr = builder.tag().tr();
        tr.attributes().className("cydevia-rpw-table-header-row");
        for (String field : columns)
        {
            HtmlTagBuilder th = tr.append().tag().th();
            // Header text is the localized label of each column field for this prototype, in the
            // same order the row cells use.
            th.append().text(localization.getFieldLabel(ObjectUtils.notNull(prototype.oldApiPrototype()), field));
        }
        return builder.toString();
    }

    @GwtIncompatible
    private void renderFirstRows(@NotNull InternalReadOnlyTransaction transaction)
    {
        // the first rows are rendered right away, the rest is loaded lazily
        int count = Math.min(paths.size(), 20);
        // With 5 matches, all 5 rows are rendered now. With 100 matches, rows 0 to 19 are rendered
        // now and the other 80 are left to the lazy loader.
        ImmutableStrictList<String> pathsToLoad = new ImmutableStrictList<String>(paths.asList().subList(0, count));
        ObjectPickerLazyRequest lazyRequest = new ObjectPickerLazyRequest(prototype, pathsToLoad, columns);
        lazyRequest.initialize(transaction);
        // The first rows fill table indexes 0 to count - 1, the same positions the lazy loader
        // skips for later intervals.
        data.setRenderedRows(0, lazyRequest.rows.asList());
    }

    @NotNull
    public ObjectPickerLazyLoader createLoader(@NotNull UiContext context)
    {
        return new ObjectPickerLazyLoader(context, data, prototype, paths, columns);
    }
}
