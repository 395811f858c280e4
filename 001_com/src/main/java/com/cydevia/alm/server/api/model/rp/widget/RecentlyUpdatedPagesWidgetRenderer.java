/*
 * Builds the HTML table for the recently updated pages widget. The constructor reads the scope,
 * space and top parameters, turns the space into a query and adds scope filtering. It then runs
 * that query against documents, rich pages and wiki pages and merges the hits into one list sorted
 * newest first. render writes at most topItems rows, and each row holds a link to the item, an
 * optional project and space path, and its update time. Items without a readable update date are
 * dropped before sorting, and later lookups of that date rely on this.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScopeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.space.ContainedInSpace;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecentlyUpdatedPagesWidgetRenderer extends AbstractWidgetRenderer {
    @NotNull
    private final Scope scope;
    /**
     * Null means no space filter. In that case the query has no space clause and every row shows
     * its space.
     */
    @Nullable
    private String spaceName;
    /**
     * Row limit. A missing value falls back to 20, and zero or below makes render show a warning
     * instead of a table.
     */
    private final int topItems;
    @NotNull
    private final IterableWithSize<ModelObject> pages;

    @SuppressWarnings("unchecked")
    public RecentlyUpdatedPagesWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
        super(context);

        ScopeParameter scopeParameter = (ScopeParameter) context.parameter(RecentlyUpdatedPagesWidget.scopeParameter);
        this.scope = scopeParameter.scope();

        StringParameter spaceParameter = (StringParameter) context.parameter(RecentlyUpdatedPagesWidget.spaceParameter);
        this.spaceName = StringUtils.getNullOrNotEmpty(spaceParameter.value());

        CompositeParameter advanced = (CompositeParameter) context.parameter("advanced");

        IntegerParameter top = (IntegerParameter) advanced.get(RecentlyUpdatedPagesWidget.topParameter);
        Integer topValue = top.value();
        this.topItems = topValue != null ? topValue : 20;

        // For a space named Home this yields space.id.1:"Home". Without a space the query starts
        // empty and only scope filtering applies.
        String spaceQuery = this.spaceName != null ? new StringBuilder().append("space.id.1:\"").append(this.spaceName)
                .append("\"").toString() : "";

        String queryWithScope = handleScopeToQuery(spaceQuery);

        // All three searches run here, at construction, and their full results are merged before
        // any rendering. The "~updated" sort of each search is replaced by the merged sort.
        this.pages = sort(context.transaction().documents().search().query(queryWithScope).sort("~updated"),
                    context.transaction().richPages().search().query(queryWithScope).sort("~updated"),
                    context.transaction().wikiPages().search().query(queryWithScope).sort("~updated"));
    }

    /*
     * Scope filtering is applied in every transaction, keeping the given
     * space query.
     */
    @NotNull
    private String handleScopeToQuery(@NotNull String query) {
        // Relies on the scope being a ScopeImpl, whose older IScope form is what
        // PObjectTableDataProvider accepts.
        IScope oldScope = ((ScopeImpl) this.scope).getOldScope();

        return PObjectTableDataProvider.handleScopeToQuery(oldScope, query);
    }

    @SuppressWarnings("unchecked")
    private StrictList<ModelObject> sort(@NotNull IterableWithSize<? extends Document> documents,
            @NotNull IterableWithSize<? extends RichPage> richPages,
            @NotNull IterableWithSize<? extends WikiPage> wikiPages) {

        // The list is sized for all hits, though addPages may add fewer.
        ArrayList<ModelObject> result = new ArrayList<ModelObject>(documents.size() + richPages.size()
                + wikiPages.size());

        addPages(result, documents);
        addPages(result, richPages);
        addPages(result, wikiPages);

        // Negating compareTo orders by update date descending, so a page updated today comes
        // before one updated yesterday. The notNull calls rely on addPages having kept only items
        // with a date.
        Collections.sort(result, new Comparator<ModelObject>() {
            @Override
            public int compare(ModelObject o1, ModelObject o2) {
                return -ObjectUtils.notNull(getUpdatedDate(o1)).compareTo(ObjectUtils.notNull(getUpdatedDate(o2)));
            }

        });

        return new StrictListImpl<ModelObject>(result);

    }

    /**
     * Keeps only items whose update date can be read. Unresolvable items and any type other than
     * the three known ones never reach the list.
     */
    private void addPages(@NotNull ArrayList<ModelObject> result, @NotNull IterableWithSize<? extends ModelObject> pages) {
        for (ModelObject page : pages) {
            Date updatedDate = getUpdatedDate(page);
            if (updatedDate != null) {
                result.add(page);
            }
        }
    }

    @Nullable
    private Date getUpdatedDate(@NotNull ModelObject o) {
        if (o.isUnresolvable()) {
            return null;
        }
        if (o instanceof Document) {
            Document document = (Document) o;
            return document.fields().updated().getIfCan();
        }
        if (o instanceof RichPage) {
            RichPage page = (RichPage) o;
            return page.fields().updated().getIfCan();
        }
        if (o instanceof WikiPage) {
            WikiPage page = (WikiPage) o;
            return page.fields().updated().getIfCan();
        }

        return null;
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        if (this.topItems <= 0) {
            builder.html(this.context.renderWarning(this.localization
                    .getString("richpages.widget.recentlyUpdatedPages.invalidTopValue")));
            return;
        }
        renderContentRows(builder.tag().table().append());
    }

    @SuppressWarnings("unchecked")
    private void renderContentRows(@NotNull HtmlContentBuilder builder) {
        // Stops after topItems rows. With top set to 5 and 12 merged pages, 5 rows are written,
        // newest first.
        int count = 0;
        for (ModelObject item : this.pages) {
            if (count >= this.topItems) {
                break;
            }

            HtmlTagBuilder tr = builder.tag().tr();
            renderItem(tr.append(), item);
            count += 1;
        }
    }

    /**
     * Writes one cell per row: the item rendered with links, then a span holding a space, the
     * optional path and the formatted update time. The date lookup relies on pages holding only
     * items whose date was non-null.
     */
    private void renderItem(@NotNull HtmlContentBuilder builder, @NotNull ModelObject item) {
        HtmlTagBuilder td = builder.tag().td();
        {
            item.render().withLinks().htmlTo(td.append());

            HtmlTagBuilder misc = td.append().tag().span();
            {
                misc.attributes().className("cydevia-rpw-recentlyUpdatedPages-misc");

                misc.append().nbsp();
                renderPath(misc.append(), item);
                misc.append().text(
                        builder.context().localization().formatDateAndTime(ObjectUtils.notNull(getUpdatedDate(item))));
            }
        }
    }

    private void renderPath(@NotNull HtmlContentBuilder builder, @NotNull ModelObject item) {
        // The project is shown only when the scope names no project and is not global. The space
        // is shown only when no space filter was given. With both suppressed nothing is written;
        // otherwise the output looks like "(Project/Space) ".
        boolean projectShouldBeRendered = scope.projectId() == null && !scope.isGlobal();
        boolean spaceShouldBeRendered = spaceName == null;

        if (!projectShouldBeRendered && !spaceShouldBeRendered) {
            return;
        }

        builder.text("(");

        boolean projectWasWritten = false;

        if (projectShouldBeRendered) {
            String projectId = item.getReferenceToCurrent().projectId();
            // An item without a project id writes no project, and then no slash either.
            if (projectId != null) {
                Project project = context.transaction().projects().getBy().id(projectId);

                builder.text(project.label());
                projectWasWritten = true;
            }
        }

        if (projectWasWritten && spaceShouldBeRendered) {
            builder.text("/");
        }

        if (spaceShouldBeRendered) {
            // Relies on every listed item implementing ContainedInSpace. The space label is read
            // through the renderer's transaction.
            SpaceReference spaceReference = ((ContainedInSpace) item).getReference().spaceReference();

            builder.text(spaceReference.get(this.transaction).label());
        }

        builder.text(")").nbsp();
    }
}
