/*
 * Builds the HTML of a work-items board for one plan as a single table. The table has a header row
 * of column labels, each with an item count and a link. Each resolvable plan item then gets a
 * full-width row, followed by a row of child cells with one cell per column, and a footer row
 * closes the table. The constructor does everything in a fixed order: it reads the configuration,
 * hands this renderer to WorkItemsBoardDataCollector, builds the table and keeps the finished
 * string for getResult. Markup for each work item is delegated to WiRenderer, which also receives
 * this renderer. Every full row has 2 × columns + 1 cells.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.server.wiki.plan.board.WorkItemsBoardConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemsBoardRenderer {

    /**
     * CSS class names for the table itself and for each kind of cell it contains.
     */
    private static final String tableStyle = "cydevia-WorkItemsBoardMacro-Table";
    private static final String headerCell = "cydevia-WorkItemsBoardMacro-HeaderCell";
    private static final String footerCell = "cydevia-WorkItemsBoardMacro-FooterCell";
    private static final String leftSmallCell = "cydevia-WorkItemsBoardMacro-LeftSmallCell";
    private static final String borderSmallCell = "cydevia-WorkItemsBoardMacro-BorderSmallCell";
    private static final String middleEmptyCell = "cydevia-WorkItemsBoardMacro-MiddleEmptyCell";
    private static final String topLevelWICell = "cydevia-WorkItemsBoardMacro-TopLeveWICell";
    private static final String childWICell = "cydevia-WorkItemsBoardMacro-ChildCell";
    private static final String emptyCell = "cydevia-WorkItemsBoardMacro-EmptyTableCell";

    @NotNull
    private final WorkItemsBoardConfiguration parameters;

    /**
     * Maps each column label to a map of top-level item to that item's children in the column. It
     * is empty at construction, and the constructor passes this renderer to
     * WorkItemsBoardDataCollector before anything reads it. The key order decides the order of the
     * child cells.
     */
    @NotNull
    final Map<String, Map<WorkItem, List<WorkItem>>> columnsWithItems = new LinkedHashMap<>();

    /**
     * Resolvable plan items in the plan's order. Each one produces a pair of rows, and an empty
     * list makes the body a single "no items" row.
     */
    @NotNull
    final List<WorkItem> topLevelWorkitems;

    @NotNull
    final Set<String> roles;

    @NotNull
    private final Set<String> compactStatuses;

    @NotNull
    final Map<String, List<String>> columns;

    @NotNull
    private final String html;

    @NotNull
    private final HtmlTagBuilder table;

    public WorkItemsBoardRenderer(@NotNull WorkItemsBoardConfiguration parameters) {
        this.parameters = parameters;
        // These fields are assigned before the collector is created because it receives this
        // partly built renderer; table and html are still unset at that point.
        topLevelWorkitems = onlyResolvable(parameters.getPlan().items().ordered());
        roles = parameters.getRoles();
        columns = parameters.getColumns();
        compactStatuses = parameters.getCompactStatuses();

        // buildHtml looks up columnsWithItems for every column label and every top-level item, so
        // this call must come first.
        new WorkItemsBoardDataCollector(this).fillData();
        HtmlFragmentBuilder builder = parameters.createBuilder();
        // table must exist before buildHtml appends rows to it, and html is read from the builder
        // only after buildHtml has called table.finished().
        table = builder.tag().table();
        buildHtml();
        html = builder.toString();
    }

    @NotNull
    private static List<WorkItem> onlyResolvable(@NotNull Iterable<WorkItem> list) {
        List<WorkItem> result = new ArrayList<>();
        for (WorkItem item : list) {
            // Unresolvable items are dropped from the board, and forget() is called on each item
            // that is kept.
            if (!item.isUnresolvable()) {
                result.add(item);
                item.forget();
            }
        }
        return result;
    }

    @NotNull
    public String getResult() {
        return html;
    }

    private void buildHtml() {
        table.attributes().className(tableStyle);
        // PDF output gets an explicit full width; browser output leaves the width to the CSS
        // class.
        if (parameters.isForPdf()) {
            table.attributes().style("width:100%;");
        }

        buildHeader();

        if (topLevelWorkitems.isEmpty()) {
            buildEmptyBody();
        } else {
            buildBodyWithWIs();
        }

        buildFooter();

        table.finished();
    }

    private void buildHeader() {
        HtmlTagBuilder row = table.append().tag().tr();
        addSmallBorderCell(row);
        boolean isFirst = true;
        // The cells run border, then each label with a spacer between labels, then border. With 3
        // columns that is 1 + 3 + 2 + 1 = 7 cells, which matches numberOfColumnsInHtmlTable.
        for (String label : columns.keySet()) {
            if (!isFirst) {
                addMiddleEmptyCell(row);
            }
            isFirst = false;
            renderColumnHeader(row, label);
        }
        addSmallBorderCell(row);
    }

    @NotNull
    private HtmlTagBuilder addSmallBorderCell(@NotNull HtmlTagBuilder row) {
        HtmlTagBuilder td = row.append().tag().td();
        td.attributes().className(borderSmallCell);
        setWidthInPdf(td);
        return td;
    }

    private void setWidthInPdf(@NotNull HtmlTagBuilder td) {
        if (parameters.isForPdf()) {
            // In PDF the n + 1 narrow cells (two borders and n − 1 spacers) share 5% of the width.
            // With 3 columns each narrow cell gets 5 / 4 = 1.25%, which leaves 95% for the content
            // columns.
            float width = 5.f / (columns.keySet().size() + 1);
            td.attributes().width(width + "%;");
        }
    }

    @NotNull
    private HtmlTagBuilder addLeftTopLevelWICell(@NotNull HtmlTagBuilder row) {
        HtmlTagBuilder td = row.append().tag().td();
        // Same width as a border cell plus the left-cell class; buildTopLevelWiRow fills it with
        // the item's stripe.
        td.attributes().className(borderSmallCell + " " + leftSmallCell);
        setWidthInPdf(td);
        return td;
    }

    @NotNull
    private HtmlTagBuilder addMiddleEmptyCell(@NotNull HtmlTagBuilder row) {
        HtmlTagBuilder td = row.append().tag().td();
        td.attributes().className(middleEmptyCell);
        setWidthInPdf(td);
        return td;
    }

    private void buildEmptyBody() {
        HtmlTagBuilder row = table.append().tag().tr();
        HtmlTagBuilder cell = row.append().tag().td();
        cell.attributes().className(emptyCell);
        // Spans the full 2n + 1 width, and the message is filled with the plan's name.
        cell.attributes().colspan(Integer.toString(numberOfColumnsInHtmlTable()));
        cell.append().text(localization().getString("macro.workitems-board.noItems", parameters.getPlan().fields().name().get()));
    }

    private void buildBodyWithWIs() {
        // Each top-level item yields two rows: its own full-width row, then one row of child
        // cells.
        for (WorkItem topLevelItem : topLevelWorkitems) {
            buildTopLevelWiRow(topLevelItem);
            buildChildrenRow(topLevelItem);
        }
    }

    private void buildChildrenRow(@NotNull WorkItem parent) {
        HtmlTagBuilder row = table.append().tag().tr();
        addSmallBorderCell(row);

        boolean isFirst = true;
        // Iterates columnsWithItems rather than columns, so the child cells line up under the
        // headers only while both maps keep the same key order.
        for (String columnName : columnsWithItems.keySet()) {
            if (!isFirst) {
                addMiddleEmptyCell(row);
            }
            isFirst = false;
            HtmlTagBuilder cell = row.append().tag().td();
            cell.attributes().className(childWICell);
            buildChildCell(parent, columnName, cell);
        }

        addSmallBorderCell(row);
    }

    private void buildChildCell(@NotNull WorkItem topLevelItem, @NotNull String column, @NotNull HtmlTagBuilder cell) {
        // Both lookups must find an entry. A missing column or a missing top-level item makes this
        // throw NullPointerException.
        List<WorkItem> children = columnsWithItems.get(column).get(topLevelItem);
        for (WorkItem childWI : children) {
            new ChildWiCellBuilder(childWI, cell.append());
        }
        // An empty cell gets padding, and in PDF it also gets a non-breaking space so that it is
        // not left without content.
        if (children.isEmpty()) {
            cell.attributes().style("padding: 5px;");
            if (parameters.isForPdf()) {
                cell.append().nbsp();
            }
        }
    }

    /**
     * Renders one child work item inside a child cell. All the work happens in the constructor, so
     * creating an instance is enough and the instance is not kept.
     */
    private class ChildWiCellBuilder {
        @NotNull
        private final WorkItem workItem;

        @NotNull
        private final HtmlTagBuilder cell;

        @NotNull
        private final WiRenderer wiRenderer;

        private final boolean compactView;

        private final boolean nonForPDF;

        public ChildWiCellBuilder(@NotNull WorkItem workItem, @NotNull HtmlContentBuilder builder) {
            this.workItem = workItem;
            // Compact view is used when the item's status option id is in compactStatuses. It
            // drops the title div and puts additional info beside the id instead of the avatar and
            // estimate.
            compactView = compactStatuses.contains(workItem.fields().status().optionId());
            nonForPDF = !parameters.isForPdf();

            wiRenderer = new WiRenderer(WorkItemsBoardRenderer.this, workItem);
            cell = wiRenderer.createChildWiCell(builder, compactView);
            buildTitle();
            build();
        }

        private void buildTitle() {
            if (!compactView) {
                HtmlTagBuilder title = cell.append().tag().div();
                String nonPdfTitleClass = nonForPDF ? " cydevia-WorkItemsBoardMacro-ChildWiCell-Title-nonForPdf" : "";
                title.attributes()
                        .className("cydevia-WorkItemsBoardMacro-ChildWiCell-Title" + wiRenderer.ownerWiClassName() + nonPdfTitleClass)
                        .title(workItem.fields().title().get());
                if (nonForPDF) {
                    HtmlTagBuilder gradientDiv = title.append().tag().div();
                    gradientDiv.attributes().className("cydevia-WorkItemsBoardMacro-gradient");
                }
                // Browser output shows the full title over the gradient div; PDF output uses the
                // truncated title from WiRenderer.
                addLink(title, nonForPDF ? workItem.fields().title().get() : wiRenderer.truncateTitle(), wiRenderer.getUrl());
            }
        }

        private void build() {
            HtmlTagBuilder wiTable = cell.append().tag().table();
            wiTable.attributes().style("table-layout:fixed;");
            wiTable.attributes().className("cydevia-WorkItemsBoardMacro-ChildWiCell-WiTable" + compactSuffix(compactView));

            HtmlTagBuilder row = wiTable.append().tag().tr();
            HtmlTagBuilder wiStatusIcon = wiRenderer.addWiStatusIcon(row);
            HtmlTagBuilder idCell = row.append().tag().td();
            fillIdCell(idCell);

            // In compact view the id and the optional additional info share one row, split 60/40;
            // without additional info the id takes 100%.
            if (compactView) {
                HtmlTagBuilder addAdditionalInfo = wiRenderer.addAdditionalInfo(row);
                if (addAdditionalInfo != null) {
                    addAdditionalInfo.attributes().width("40%").style("text-align:right;");
                    idCell.attributes().width("60%");
                } else {
                    idCell.attributes().width("100%");
                }
            } else {
                if (nonForPDF) {
                    // In browser output the avatar spans both inner rows; PDF output has no
                    // avatar.
                    wiRenderer.addAvatar(row).attributes().rowspan("2");
                }

                // Remaining estimate goes in a second inner row below the status icon and id.
                HtmlTagBuilder remainingEstimateCell = wiRenderer.addRemainingEstimate(wiTable.append().tag().tr());

                // The estimate spans two columns only when a status icon occupies the first column
                // of the row above.
                if (remainingEstimateCell != null && wiStatusIcon != null) {
                    remainingEstimateCell.attributes().colspan("2");
                }

                idCell.attributes().width("100%");
            }

        }

        private void fillIdCell(@NotNull HtmlTagBuilder idCell) {
            idCell.attributes().className("cydevia-WorkItemsBoardMacro-NonExtendable" + wiRenderer.ownerWiClassName());
            wiRenderer.renderWiHtml(idCell.append(), false);
        }
    }

    /**
     * Appends an anchor with the given text and target. Both the child titles and the column
     * headers use it.
     */
    private static void addLink(@NotNull HtmlTagBuilder parent, @NotNull String value, @NotNull PortalLink url) {
        HtmlTagBuilder titleLink = parent.append().tag().a();
        titleLink.append().text(value);
        titleLink.attributes().href(url);
    }

    private void buildTopLevelWiRow(@NotNull WorkItem topLevelItem) {
        WiRenderer wiRenderer = new WiRenderer(this, topLevelItem);

        HtmlTagBuilder row = table.append().tag().tr();
        HtmlTagBuilder leftCell = addLeftTopLevelWICell(row);
        wiRenderer.drawLeftStripe(leftCell);
        HtmlTagBuilder cell = row.append().tag().td();
        // The left stripe takes one column and this cell spans the other 2n, so with 3 columns the
        // colspan is 6.
        cell.attributes().colspan(Integer.toString(numberOfColumnsInHtmlTable() - 1));
        cell.attributes().className(topLevelWICell);
        HtmlTagBuilder wiTable = cell.append().tag().table();
        wiTable.attributes().className("cydevia-WorkItemsBoardMacro-TopLevelWICell-WorkitemTable");
        HtmlTagBuilder wiRow = wiTable.append().tag().tr();

        wiRenderer.addWiStatusIcon(wiRow);

        HtmlTagBuilder idCell = wiRow.append().tag().td();
        idCell.attributes().className("cydevia-WorkItemsBoardMacro-TopLevelWICell-Workitem" + wiRenderer.ownerWiClassName());

        wiRenderer.renderWiHtml(idCell.append(), true);

        HtmlTagBuilder estimateCell;
        int estimateCellWidth = 0;
        int progressCellWidth = 0;
        // Plans with custom-field-based calculation show the planned estimate; all other plans
        // show the remaining estimate.
        if (getPlan().isCustomFieldBasedCalculation()) {
            estimateCell = wiRenderer.addPlannedEstimate(wiRow);
        } else {
            estimateCell = wiRenderer.addRemainingEstimate(wiRow);
        }
        if (estimateCell != null) {
            estimateCellWidth = 15;
            setTopLeveWICellWidth(estimateCell, estimateCellWidth);
        }

        HtmlTagBuilder progressCell = wiRenderer.addProgressWidget(wiRow);
        if (progressCell != null) {
            progressCellWidth = 10;
            setTopLeveWICellWidth(progressCell, progressCellWidth);
        }

        // The id cell takes whatever width is left. With both an estimate (15) and a progress
        // widget (10) it gets 75%; with neither it gets 100%.
        idCell.attributes().width(Integer.toString(100 - progressCellWidth - estimateCellWidth) + "%");

        wiRenderer.addAvatar(wiRow);
    }

    private static void setTopLeveWICellWidth(HtmlTagBuilder cell, int cellWidth) {
        cell.attributes().width(Integer.toString(cellWidth) + "%")
                .style("text-align:right;");
    }

    private int numberOfColumnsInHtmlTable() {
        // n content columns, n − 1 spacers and 2 borders give 2n + 1.
        return 2 * columns.keySet().size() + 1;
    }

    private void buildFooter() {
        HtmlTagBuilder row = table.append().tag().tr();
        addSmallBorderCell(row);
        boolean isFirst = true;
        // Only the column count matters here, because footer cells have no content.
        for (int i = 0; i < columns.keySet().size(); i++) {
            if (!isFirst) {
                addMiddleEmptyCell(row);
            }
            isFirst = false;
            HtmlTagBuilder cell = row.append().tag().td();
            cell.attributes().className(footerCell);
        }
        addSmallBorderCell(row);
    }

    private void renderColumnHeader(@NotNull HtmlTagBuilder row, @NotNull String label) {
        HtmlTagBuilder cell = row.append().tag().td();
        // Each header gets an equal share: 100/n % in the browser, or 95/n % in PDF so the narrow
        // cells keep their 5%. With 4 columns a PDF header is 23.75%.
        cell.attributes().width((parameters.isForPdf() ? 95.f : 100.f) / columns.keySet().size() + "%;");
        cell.attributes().className(headerCell);
        int numberOfItems = 0;
        Set<WorkItem> items = new LinkedHashSet<>();
        // The count adds up only children, but the link set also includes each parent that has at
        // least one child in this column. For example, parent A with [x, y] and parent B with []
        // give a count of 2 and link ids A, x, y.
        for (Map.Entry<WorkItem, List<WorkItem>> entry : columnsWithItems.get(label).entrySet()) {
            List<WorkItem> children = entry.getValue();
            if (!children.isEmpty()) {
                items.add(entry.getKey());
            }
            items.addAll(children);
            numberOfItems += children.size();
        }

        addLink(cell, localization().getString("macro.workitems-board.header", Integer.toString(numberOfItems), label), getWorkitemsUrl(items));
    }

    @NotNull
    private SharedLocalization localization() {
        return getPlan().transaction().context().localization();
    }

    @NotNull
    private PortalLink getWorkitemsUrl(@NotNull Set<WorkItem> items) {
        return new WisLinkFactory(getPlan(), items).getWorkitemsUrl();
    }

    /**
     * Builds a portal link that lists the given work items on the tree tab, scoped to a single
     * project when possible.
     */
    private static class WisLinkFactory {
        @NotNull
        private final Set<WorkItem> items;

        @NotNull
        private final Plan plan;

        public WisLinkFactory(@NotNull Plan plan, @NotNull Set<WorkItem> items) {
            this.plan = plan;
            this.items = items;
        }

        @NotNull
        public PortalLink getWorkitemsUrl() {
            String projectId = getProjectId();
            PortalLinkBuilder linkBuilder = plan.transaction().context().createPortalLink();
            // A null project id gives a repository-wide work-items link.
            WorkItemsLinkBuilder link = (projectId != null) ? linkBuilder.project(projectId).workItems() : linkBuilder.repository().workItems();
            link = link.filterAllLevels().tab("tree");
            // With no items, no id query is added, so the link lists everything in its scope.
            if (items.isEmpty()) {
                return link;
            }

            // A single id clause carrying the id of every item.
            LuceneQueryPart part = new LuceneQueryPart("id");
            for (WorkItem workItem : items) {
                part.addValue(workItem.fields().id().get());
            }

            return link.query(part.toLuceneString());
        }

        @Nullable
        private String getProjectId() {
            // The result starts as the plan's project and is cleared if the plan spans projects.
            // Any items then replace that value: the first item's project is taken, and a later
            // item from a different project makes the result null. So an empty set falls back to
            // the plan's project, while items that all come from one project yield that project
            // even for a cross-project plan.
            String result = plan.getReferenceToCurrent().projectId();

            if (!plan.fields().projectSpan().isEmpty()) {
                result = null;
            }

            boolean isFirst = true;
            for (WorkItem workitem : items) {
                if (isFirst) {
                    result = workitem.getReferenceToCurrent().projectId();
                    isFirst = false;
                } else {
                    if (!ObjectUtils.areEqual(result, workitem.getReferenceToCurrent().projectId())) {
                        return null;
                    }
                }
            }
            return result;
        }
    }

    @NotNull
    static String compactSuffix(boolean compactView) {
        return compactView ? "-compact" : "";
    }

    @NotNull
    InternalPlan getPlan() {
        return parameters.getPlan();
    }

    boolean isForPdf() {
        return parameters.isForPdf();
    }

}
