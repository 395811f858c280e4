/*
 * Builds the HTML table for the space index widget. The constructor does all the data work: it
 * reads the scope, space and top parameters and warns about a project-group scope or a blank
 * space. It then builds one query, runs it against documents, rich pages and wiki pages, and
 * merges the hits into one list sorted by update time, newest first. Render writes a wrapper table
 * with a header row and at most topItems rows, each showing title, update time and updater. All
 * fields are final and set once, so rendering only reads state computed at construction.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScopeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpaceIndexWidgetRenderer extends AbstractWidgetRenderer {

    /**
     * Scope taken from the widget parameter. A project id adds a project filter to the query; a
     * global scope adds none.
     */
    @NotNull
    private final Scope scope;

    /**
     * Null when the space value is empty, and in that case the query has no space filter.
     */
    @Nullable
    private final String spaceName;

    /**
     * Maximum number of rows rendered. Zero or a negative value makes render show a warning
     * instead of a table.
     */
    private final int topItems;

    // results
    @NotNull
    private final IterableWithSize<ModelObject> pages;

    public SpaceIndexWidgetRenderer(@NotNull final RichPageWidgetCommonContext context) {
        super(context);

        final ScopeParameter scopeParameter = context.parameter(SpaceIndexWidget.scopeParameter);
        this.scope = scopeParameter.scope();
        // A warning is reported, but construction continues, so the widget still renders with
        // whatever query this scope produces.
        if (isProjectGroupScope()) {
            reportWarning(context.localization().getString("richpages.widget.spaceIndex.invalidScope")); //$NON-NLS-1$
        }

        final StringParameter spaceParameter = context.parameter(SpaceIndexWidget.spaceParameter);
        this.spaceName = StringUtils.getNullOrNotEmpty(spaceParameter.value());
        if (this.spaceName == null) {
            reportWarning(context.localization().getString("richpages.widget.spaceIndex.invalidSpace")); //$NON-NLS-1$
        }

        final CompositeParameter advanced = context.parameter("advanced"); //$NON-NLS-1$
        final IntegerParameter top = (IntegerParameter) advanced.get(SpaceIndexWidget.topParameter);
        Integer topValue = top.value();
        // A cleared top field gives null, which falls back to 20.
        this.topItems = topValue != null ? topValue.intValue() : SpaceIndexWidget.defaultTopValue;

        // Example: space "Design" in project P gives (space.id.1:"Design") AND (project.id:P).
        // With no space the query is just (project.id:P), and with no space in a global scope it
        // is empty.
        String query = this.spaceName != null ? ("space.id.1:" + '"' + this.spaceName + '"') : ""; //$NON-NLS-1$ //$NON-NLS-2$
        query = appendScopeToQuery(query);

        // Each search sorts by "~updated", but the merge below sorts the combined list again, so
        // the final order does not depend on these per-search orders.
        this.pages = sort( //
                context.transaction().documents().search().query(query).sort("~updated"), //$NON-NLS-1$
                context.transaction().richPages().search().query(query).sort("~updated"), //$NON-NLS-1$
                context.transaction().wikiPages().search().query(query).sort("~updated") //$NON-NLS-1$
                );
    }

    /**
     * True when the scope has no project and is not global; this is the case the constructor warns
     * about.
     */
    private boolean isProjectGroupScope() {
        return this.scope.projectId() == null && !this.scope.isGlobal();
    }

    @NotNull
    private String appendScopeToQuery(@NotNull final String queryIn) {
        String query = queryIn;
        if (this.scope.projectId() != null) {
            // Wrapping the existing clause in parentheses keeps any operators inside it from
            // binding to the appended AND.
            if (!StringUtils.isEmptyTrimmed(query)) {
                query = "(" + query + ") AND "; //$NON-NLS-1$ //$NON-NLS-2$
            }
            query = query + "(project.id:" + this.scope.projectId() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        return query;
    }

    /**
     * Despite its name, this method merges the three result sets and filters them as well as
     * sorting them.
     */
    private StrictList<ModelObject> sort(
            @NotNull final IterableWithSize<? extends Document> documents, //
            @NotNull final IterableWithSize<? extends RichPage> richPages, //
            @NotNull final IterableWithSize<? extends WikiPage> wikiPages //
    ) {
        // Capacity is the total hit count. Items without an update date are dropped, so the list
        // can end up shorter than this.
        final ArrayList<ModelObject> result = new ArrayList<ModelObject>(documents.size() + richPages.size() + wikiPages.size());
        addPages(result, documents);
        addPages(result, richPages);
        addPages(result, wikiPages);
        Collections.sort(result, new Comparator<ModelObject>() {
            @Override
            public int compare(final ModelObject o1, final ModelObject o2) {
                // Negating compareTo gives descending order, so the page updated last comes first.
                // The notNull calls rely on addPages having kept only items whose date was
                // non-null.
                return -ObjectUtils.notNull(SpaceIndexWidgetRenderer.this.getUpdatedDate(o1)).compareTo(ObjectUtils.notNull(SpaceIndexWidgetRenderer.this.getUpdatedDate(o2)));
            }
        });
        return new StrictListImpl<ModelObject>(result);
    }

    private void addPages(@NotNull final ArrayList<ModelObject> result, @NotNull final IterableWithSize<? extends ModelObject> pages) {
        // Unresolvable items and items of any other type get a null date and are left out of the
        // result.
        for (final ModelObject page : pages) {
            final Date updatedDate = getUpdatedDate(page);
            if (updatedDate != null) {
                result.add(page);
            }
        }
    }

    /**
     * Reads the updated field through each type's own fields accessor, because Document, RichPage
     * and WikiPage expose it separately. A null from getIfCan is passed through, and any other
     * type gives null.
     */
    @Nullable
    private Date getUpdatedDate(@NotNull final ModelObject o) {
        if (o.isUnresolvable()) {
            return null;
        }
        if (o instanceof Document) {
            final Document document = (Document) o;
            return document.fields().updated().getIfCan();
        }
        if (o instanceof RichPage) {
            final RichPage page = (RichPage) o;
            return page.fields().updated().getIfCan();
        }
        if (o instanceof WikiPage) {
            final WikiPage page = (WikiPage) o;
            return page.fields().updated().getIfCan();
        }
        return null;
    }

    /**
     * Uses the same type dispatch as getUpdatedDate, but for the updatedBy field.
     */
    @Nullable
    private User getUpdatedByUser(@NotNull final ModelObject o) {
        if (o.isUnresolvable()) {
            return null;
        }
        if (o instanceof Document) {
            final Document document = (Document) o;
            return document.fields().updatedBy().getIfCan();
        }
        if (o instanceof RichPage) {
            final RichPage page = (RichPage) o;
            return page.fields().updatedBy().getIfCan();
        }
        if (o instanceof WikiPage) {
            final WikiPage page = (WikiPage) o;
            return page.fields().updatedBy().getIfCan();
        }
        return null;
    }

    /**
     * Label of the user who last updated the item, or null when no user is found.
     */
    @Nullable
    private String getUpdatedBy(@NotNull final ModelObject o) {
        final User user = getUpdatedByUser(o);
        if (user != null) {
            return user.label();
        }
        return null;
    }

    // rendering
    @Override
    protected void render(@NotNull final HtmlFragmentBuilder builder) {
        // This is checked at render time, not in the constructor, so a bad top value still builds
        // the query and runs all three searches.
        if (this.topItems <= 0) {
            builder.html(this.context.renderWarning(this.localization.getString("richpages.widget.spaceIndex.invalidTopValue"))); //$NON-NLS-1$
            return;
        }

        // The content table is nested inside an outer table that carries the main container style.
        final HtmlTagBuilder mainTable = builder.tag().table();
        mainTable.attributes().className("cydevia-rpw-table-main"); //$NON-NLS-1$
        renderContentTable(mainTable.append());
    }

    private void renderContentTable(@NotNull final HtmlContentBuilder builder) {
        final HtmlTagBuilder table = builder.tag().table();
        table.attributes().className("cydevia-rpw-table-content"); //$NON-NLS-1$

        // The header row is appended before any content rows so it always comes first.
        renderHeaderRow(table.append());

        renderContentRows(table);
    }

    private void renderContentRows(@NotNull final HtmlTagBuilder table) {
        int count = 0;
        for (final ModelObject item : this.pages) {
            // Stops after topItems rows: with top 20 and 35 matches, 20 rows appear. With no
            // matches, only the header row is written.
            if (count >= this.topItems) {
                break;
            }
            final HtmlTagBuilder tr = table.append().tag().tr();
            tr.attributes().className("cydevia-rpw-table-content-row"); //$NON-NLS-1$
            renderItem(tr.append(), item);
            count++;
        }
    }

    private void renderHeaderRow(@NotNull final HtmlContentBuilder builder) {
        final HtmlTagBuilder row = builder.tag().tr();
        row.attributes().className("cydevia-rpw-table-header-row"); //$NON-NLS-1$

        // Header order must match the cell order written by renderItemImpl: title, updated,
        // updated by.
        addHeaderCell(row.append(), this.context.localization().getString("definition.title")); //$NON-NLS-1$
        addHeaderCell(row.append(), this.context.localization().getString("definition.updated")); //$NON-NLS-1$
        addHeaderCell(row.append(), this.context.localization().getString("form.documentsAndWiki.label.updatedBy")); //$NON-NLS-1$
    }

    /**
     * An unresolvable item shows its reference path and an unreadable one shows a permission
     * message. Each takes one row spanning all columns, and no other field of the item is read.
     */
    private void renderItem(@NotNull final HtmlContentBuilder builder, @NotNull final ModelObject item) {
        if (item.isUnresolvable()) {
            renderNotReadableRow(builder, this.localization.getString("richpages.widget.table.unresolvableItem", item.getReferenceToCurrent().toPath())); //$NON-NLS-1$
        } else if (!item.can().read()) {
            renderNotReadableRow(builder, this.localization.getString("security.cannotread")); //$NON-NLS-1$
        } else {
            renderItemImpl(builder, item);
        }
    }

    private void renderItemImpl(@NotNull final HtmlContentBuilder builder, @NotNull final ModelObject item) {
        HtmlTagBuilder td = builder.tag().td();

        // title
        item.render().withLinks().htmlTo(td.append());
        // updated
        td = builder.tag().td();
        // notNull assumes a date is present, which holds because the pages list kept only items
        // that have one.
        td.append().text(builder.context().localization().formatDateAndTime(ObjectUtils.notNull(getUpdatedDate(item))));
        // updated by
        td = builder.tag().td();
        td.append().text(getUpdatedBy(item));
    }

    private void renderNotReadableRow(@NotNull final HtmlContentBuilder builder, @NotNull final String message) {
        final HtmlTagBuilder td = builder.tag().td();
        // Colspan 3 matches the three header cells, so adding a column means changing this value
        // too.
        td.attributes().colspan("3").className("cydevia-rpw-table-not-readable-cell"); //$NON-NLS-1$ //$NON-NLS-2$
        td.append().text(message);
    }

    private void addHeaderCell(@NotNull final HtmlContentBuilder builder, @NotNull final String text) {
        final HtmlTagBuilder cell = builder.tag().th();
        cell.append().text(text);
    }

}
