/*
 * Builds the HTML for the test records widget. It loads the run's records, either all executed
 * ones or only those with the filtered result ids. The records up to the row limit go to the
 * shared test records renderer, along with the chosen columns and expansion state. A one-cell
 * table follows, showing either "shown of total" as a link to the run's records or a no-records
 * message that names the filter labels. Every setting comes from parameters declared in
 * TestRunTestRecordsWidget and is read through its key constants.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.Field;
import com.cydevia.alm.shared.api.model.rp.parameter.FieldsParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.tr.TestRecordsRenderer;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordsField;
import com.cydevia.alm.shared.api.utils.collections.CollectionUtils;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.TestRunRecordsLinkBuilder;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.portal.shared.Styles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunTestRecordsWidgetRenderer extends AbstractTestRunWidgetRenderer {
    public TestRunTestRecordsWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
        super(context);
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        TestRecordsRenderer renderer = transaction.testRuns().renderTestRecords();

        List<TestRecord> records = getTestRecords();
        // all records are loaded so that their total count can be shown in the bottom row
        int top         = getTop();
        int size        = records.size();
        int shownRecords;
        // A top of zero or less means no limit. Example: with 120 records, a top of 50 shows 50
        // and the bottom row reports 50 of 120; a top of 0 shows all 120.
        if (top > 0) {
            shownRecords = Math.min(size, top);
        } else {
            shownRecords = size;
        }

        for (int i = 0; i < shownRecords; i++) {
            renderer.addTestRecord(records.get(i));
        }

        // Columns are the ids of the fields chosen in the columns parameter, in the order the
        // parameter yields them.
        renderer.withFields(getColumns());
        renderer.withLinks();
        renderer.expanded(isExpanded());
        // The list is always expandable; isExpanded only sets whether it starts expanded.
        renderer.expandable(true);

        builder.html(context.target().selectBuilderTarget(renderer.htmlFor()));

        // Both the full count and the shown count are passed, so the bottom row can report how
        // many records the row limit hid.
        renderBottomRow(builder, size, shownRecords);
    }

    @NotNull
    private List<TestRecord> getTestRecords() {
        Collection<String> resultIds = getFilterByIds();

        TestRecordsField recordsField = testRun.fields().records();

        // An empty or absent filter means no result filter at all, so all executed records are
        // listed rather than none.
        if (resultIds == null || resultIds.isEmpty()) {
            return recordsField.executed().toArrayList();
        } else {
            return recordsField.byResultIds( resultIds ).toArrayList();
        }
    }

    private boolean isExpanded() {
        RichTextRenderTarget target = context.target();

        boolean isPdfOrPrint = target.isPdf() || target.isPrint();

        CompositeParameter advancedParameters = context.parameter("advanced");

        boolean expandInPdfAndPrint = advancedParameters.<BooleanParameter>get(TestRunTestRecordsWidget.expandInPdfAndPrintParameter).value();
        boolean expandedInView = advancedParameters.<BooleanParameter>get(TestRunTestRecordsWidget.expandInViewParameter).value();

        // Print and PDF use the expandInPdfAndPrint flag, and every other target uses
        // expandInView. With the defaults, the list is collapsed on screen and expanded in print.
        return isPdfOrPrint ? expandInPdfAndPrint : expandedInView;
    }

    @NotNull
    private Collection<String> getColumns() {
        List<String> columnIds = new ArrayList<String>();
        IterableWithSize<Field> columnsValue = context.<FieldsParameter>parameter(TestRunTestRecordsWidget.columnsParameter).fields();
        for (Field f : columnsValue) {
            columnIds.add(f.id());
        }
        return columnIds;
    }

    @Nullable
    private Collection<String> getFilterByIds() {
        Iterable<EnumOption> options = getFilterBy();

        // Maps each selected result option to its id; these ids drive both the record query and
        // the link narrowing.
        return CollectionsUtil.map(options, new CollectionsUtil.Function<EnumOption, String>() {
            @Override
            public String apply(EnumOption option) {
                return option.id();
            }
        });
    }

    @NotNull
    private String getFilterByLabels() {
        Iterable<EnumOption> options = getFilterBy();

        // Labels are joined with ", ". For example, options labeled Passed and Failed give
        // "Passed, Failed" in the no-records message.
        return CollectionUtils.join(CollectionsUtil.map( options, new CollectionsUtil.Function<EnumOption, String>() {
            @Override
            public String apply(EnumOption option) {
                return option.label();
            }
        }) , ", ");
    }

    @Nullable
    private StrictList<EnumOption> getFilterBy() {
        return context.<EnumParameter>parameter(TestRunTestRecordsWidget.filterByParameter).values();
    }

    private int getTop() {
        CompositeParameter advancedParameters = context.parameter("advanced");
        Integer topValue = advancedParameters.<IntegerParameter>get(TestRunTestRecordsWidget.topParameter).value();
        // A missing value falls back to the widget's default of 50 rows.
        return topValue == null ? TestRunTestRecordsWidget.topParameterDefaultValue : topValue;
    }

    @NotNull
    private HtmlFragmentBuilder renderBottomRow(@NotNull HtmlFragmentBuilder builder, int size, int shownRecords) {
        UiContext uiContext = (UiContext) context.transaction().context();

        HtmlTagBuilder table = builder.tag().table();
        table.attributes().style("width: 100%");

        HtmlTagBuilder tr = table.append().tag().tr();
        // The row is centered only when there are records; the no-records message keeps the
        // default alignment.
        String bottomStyle = Styles.TABLE_CELL_NO_BORDER_STYLE + ((size > 0) ? "text-align: center;" : "");
        tr.attributes().style(bottomStyle);

        HtmlTagBuilder td = tr.append().tag().td();
        td.attributes().style(bottomStyle);

        if(size > 0) {
            // The counts are passed as strings, the shown count first and then the total.
            renderRecordsLink(td, uiContext.localization().getString("richpages.widget.testrun.testRecords.table.numberOfRecords", shownRecords + "", size + ""));
        }
        else {
            td.append().html(uiContext.localization().getString("richpages.widget.testrun.testRecords.table.noRecords", getFilterByLabels()));
        }

        return builder;
    }

    private void renderRecordsLink(@NotNull HtmlTagBuilder td, @NotNull String text) {
        TestRunRecordsLinkBuilder linkBuilder = constructAllTestRecordsURL();

        // set link for the selected result (if more than one is selected we set the link for allResults)
        PortalLink link = linkBuilder;
        Collection<String> resultIds = getFilterByIds();
        // Only a filter with exactly one result narrows the link. Zero or several selected results
        // keep the link to all test records.
        if(resultIds != null && resultIds.size() == 1) {
            link = linkBuilder.result(resultIds.iterator().next());
        }

        HtmlTagBuilder a = td.append().tag().a();

        // The _blank target opens the records in a new browser window or tab.
        a.attributes().href(link).target("_blank");
        a.append().text(text);
        a.finished();
    }

}
