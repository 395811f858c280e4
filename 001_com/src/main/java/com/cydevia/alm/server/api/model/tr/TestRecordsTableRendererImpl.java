/*
 * Renders a list of test records as an HTML table whose columns follow a caller-given field list.
 * The table has a header row, one data row per record that may be followed by a details row, and a
 * closing row that draws the bottom border. Records are collected with addTestRecord and
 * configured through withFields, expandable and expanded, all before htmlTo runs. The expanded and
 * expandable flags together decide which records get a details row, a toggle arrow and a click
 * handler. Header and body cells share styling through decorateCell and the column width table.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.eo.EnumOptionRenderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FloatFieldRenderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.tr.TestRecordsRenderer;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunRenderer;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordFieldsEnum;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordRenderer;
import com.cydevia.alm.shared.api.model.wi.WorkItemRenderer;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TestRecordsTableRendererImpl extends EmptyRenderer<TestRecordsRenderer> implements TestRecordsRenderer {
    @NotNull
    public static final String CLASS_NAME = "cydevia-TestRecordsTable";
    @NotNull
    public static final String TEST_RUN = "testRun";
    @NotNull
    public static final String HEADER_ROW_STYLE = "text-align: left; white-space: nowrap; color: #757575; background-color: #ffffff;";
    @NotNull
    public static final String ROW_STYLE = "border-top: 1px solid #d2d7da;";
    /**
     * Inline width style per column id, appended last to each cell style; result, defect,
     * duration, executedBy and executed get fixed widths, while testCase and the test run column
     * get an empty string so they take the remaining width.
     */
    @NotNull
    private static final Map<String, String> COLUMN_WIDTHS = new HashMap<>();

    static {
        COLUMN_WIDTHS.put(TestRecordFieldsEnum.result.name(), "width: 70px;");
        COLUMN_WIDTHS.put(TestRecordFieldsEnum.testCase.name(), "");
        COLUMN_WIDTHS.put(TEST_RUN, "");
        COLUMN_WIDTHS.put(TestRecordFieldsEnum.defect.name(), "width: 100px;");
        COLUMN_WIDTHS.put(TestRecordFieldsEnum.duration.name(), "width: 60px;");
        COLUMN_WIDTHS.put(TestRecordFieldsEnum.executedBy.name(), "width: 150px;");
        COLUMN_WIDTHS.put(TestRecordFieldsEnum.executed.name(), "width: 110px;");
    }

    /**
     * Filled lazily by addTestRecord; when null or empty, htmlTo writes nothing.
     */
    protected IterableWithSize<TestRecord> testRecords;
    /**
     * Column ids in display order, TestRecord field names plus TEST_RUN; they also drive header
     * labels, the colspan of details rows and the number of closing cells.
     */
    protected List<String> fields;
    /**
     * When true, details rows start visible and the arrow starts open; it also lets non-empty
     * records get details when expandable is false.
     */
    private boolean expanded;
    /**
     * Defaults to true; when false no arrow, click handler or padding span is emitted.
     */
    private boolean expandable = true;

    public TestRecordsTableRendererImpl(@NotNull UiContext context) {
        super(context);
    }

    @Override
    public void addTestRecord(@NotNull TestRecord testRecord) {
        // The cast below requires that testRecords, if already set elsewhere such as in a
        // subclass, is a StrictList.
        if (testRecords == null) {
            testRecords = new StrictListImpl<>();
        }
        ((StrictList<TestRecord>) testRecords).add(testRecord);
    }

    @Override
    public @NotNull TestRecordsRenderer withFields(@NotNull Collection<String> fields) {
        // Copied so later changes to the caller's collection do not alter the columns.
        this.fields = new ArrayList<>(fields);
        return this;
    }

    @Override
    @NotNull
    public TestRecordsRenderer expandable(boolean expandable) {
        this.expandable = expandable;
        return this;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // Without records or without columns there is nothing to show, so not even an empty table
        // is emitted.
        if (testRecords == null || testRecords.isEmpty() || fields == null || fields.isEmpty()) {
            return;
        }
        HtmlTagBuilder table = createTable(builder);
        // Header, then rows, then the closing line; each details row must directly follow its data
        // row, because the toggle script finds it with nextSibling.
        addHeader(table.append());
        for (TestRecord testRecord : testRecords) {
            addRows(table.append(), testRecord);
        }
        addHorizontalLine(table.append());
    }

    /**
     * Emits a final row carrying only the top border style, with one empty header cell per column
     * so the border spans the full table width.
     */
    private void addHorizontalLine(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder footerRow = builder.tag().tr();
        footerRow.attributes().style(ROW_STYLE);
        HtmlContentBuilder rowBuilder = footerRow.append();
        for (String s : fields) {
            rowBuilder.tag().th();
        }
    }

    /**
     * A record has details worth showing when it has attachments, a non-empty comment or at least
     * one test step.
     */
    private boolean isNotEmpty(@NotNull TestRecord testRecord) {
        if (!testRecord.fields().attachments().isEmpty() ||
                !testRecord.fields().comment().is().empty() ||
                !testRecord.testSteps().steps().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Expansion needs both the table-level expandable flag and something to show.
     */
    protected boolean canExpand(@NotNull TestRecord testRecord) {
        return expandable && isNotEmpty(testRecord);
    }

    /**
     * Writes the data row, then, when renderDetails holds, a second row with one cell spanning all
     * columns that holds the record's own rendering.
     */
    public void addRows(@NotNull HtmlContentBuilder builder, @NotNull TestRecord testRecord) {
        HtmlTagBuilder fieldsRow = builder.tag().tr();
        HtmlAttributesBuilder attributes = fieldsRow.attributes();
        attributes.style(ROW_STYLE);
        // canExpand already implies renderDetails, so exactly the expandable rows become clickable
        // with the row variant of the toggle script.
        if (renderDetails(testRecord) && canExpand(testRecord)) {
            attributes.className("arrow");
            attributes.onClick(getOnClickHandler(false));
        }
        renderFields(fieldsRow.append(), testRecord);

        if (renderDetails(testRecord)) {
            HtmlTagBuilder stepsRow = builder.tag().tr();
            // Collapsed unless expanded; the toggle script switches display between none and the
            // empty string.
            if (!expanded) {
                stepsRow.attributes().style("display: none;");
            }
            HtmlTagBuilder td = stepsRow.append().tag().td();
            // Spanning fields.size() columns, e.g. 4 for four fields, lets the details use the
            // full table width.
            td.attributes().colspan(Integer.toString(fields.size()));
            td.attributes().style("padding-left: 20px;");
            TestRecordRenderer renderer = testRecord.render();
            renderer.htmlTo(td.append());
        }
    }

    /**
     * Details go to expandable records, and also to non-empty ones when the table is expanded but
     * not expandable, where they show with no arrow. For example, expandable false, expanded true
     * and a record with a comment give a visible details row; with expanded false as well there is
     * none.
     */
    private boolean renderDetails(@NotNull TestRecord testRecord) {
        return canExpand(testRecord) || expanded && isNotEmpty(testRecord);
    }

    /**
     * One cell per column in field order; only the first cell gets the arrow or padding, added
     * before any content so the row script finds the arrow as the first child of the first cell.
     */
    private void renderFields(@NotNull HtmlContentBuilder builder, @NotNull TestRecord testRecord) {
        boolean first = true;
        for (String fieldId : fields) {
            HtmlTagBuilder cell = builder.tag().td();
            if (first) {
                if (canExpand(testRecord)) {
                    appendArrowIcon(cell);
                } else if (expandable) {
                    // Records with nothing to expand get an indent instead of an arrow, keeping
                    // first-column text aligned with rows that have one.
                    appendPadding(cell);
                }
            }
            decorateCell(cell, fieldId, false);
            if (TEST_RUN.equals(fieldId) ) {
                // render TestRun separately
                TestRun testRun = testRecord.testRun();
                TestRunRenderer renderer = testRun.render();
                renderer.withLinks().withTitle().htmlTo(cell.append());
                // The iteration is added here only when there is no testCase column; otherwise the
                // testCase branch adds it, so it appears once per row.
                if (!fields.contains(TestRecordFieldsEnum.testCase.name()) && testRecord.isIteration()) {
                    addIteration(testRecord, cell);
                }
            } else {
                Field field = testRecord.fields().get(fieldId);
                Renderer<? extends Renderer> renderer = field.render().withLinks().withText();
                // A renderer is adjusted per column only when it has the expected type; any other
                // renderer is written unchanged.
                if (TestRecordFieldsEnum.duration.name().equals(fieldId) && renderer instanceof FloatFieldRenderer) {
                    ((FloatFieldRenderer) renderer).withFormat("0.000");
                } else if (TestRecordFieldsEnum.testCase.name().equals(fieldId) && renderer instanceof WorkItemRenderer) {
                    ((WorkItemRenderer) renderer).withTitle();
                } else if (TestRecordFieldsEnum.result.name().equals(fieldId) && renderer instanceof EnumOptionRenderer) {
                    cell.attributes().style("font-weight: bold;");
                    ((EnumOptionRenderer) renderer).withColor();
                }
                renderer.htmlTo(cell.append());
                if (TestRecordFieldsEnum.testCase.name().equals(fieldId) && testRecord.isIteration()) {
                    addIteration(testRecord, cell);
                }
            }
            if (first) {
                first = false;
            }
        }
    }

    /**
     * Appends the localized separator, padded with a space on each side, followed by the record's
     * rendered iteration value.
     */
    private void addIteration(TestRecord testRecord, HtmlTagBuilder cell) {
        cell.append().text(" " + localization().getString("core.testing.iterations.testRecordTitleSeparator") + " ");
        testRecord.fields().iteration().render().htmlTo(cell.append());
    }

    /**
     * Builds an inline script that toggles the details row. It walks from the clicked element up
     * to its cell and returns if it passes an anchor, so clicking a link does not toggle. From the
     * arrow, the row is reached as image, cell, row, next sibling; from the row, as its next
     * sibling, with the arrow being the first child of the first cell. stopPropagation keeps an
     * arrow click from also reaching the row handler and toggling twice.
     */
    @NotNull
    private String getOnClickHandler(boolean forArrow) {
        return new StringBuilder()
                .append("var target = event.target;")
                .append("while(target != null && target.tagName.toLowerCase() !== 'td'){")
                .append("    if (target.tagName.toLowerCase() === 'a') {return;}")
                .append("    target = target.parentNode;")
                .append("}")
                .append("var row = ")
                .append(forArrow ? "this.parentNode.parentNode.nextSibling" : "this.nextSibling")
                .append(";")
                .append("var arrow = ")
                .append(forArrow ? "this" : "this.firstChild.firstChild")
                .append(";")
                .append("if (row.style.display === 'none') { ")
                .append("    row.style.display = '';")
                .append("    arrow.src = '/cydevia/ria/images/tree/T-.gif';")
                .append("} else { ")
                .append("    row.style.display = 'none';")
                .append("    arrow.src = '/cydevia/ria/images/tree/T+.gif';")
                .append("}")
                .append("event.stopPropagation();")
                .toString();
    }

    /**
     * Adds an empty span indented 16px in place of an arrow.
     */
    private void appendPadding(@NotNull HtmlTagBuilder cell) {
        final HtmlTagBuilder span = cell.append().tag().span();
        span.attributes().style("padding-left: 16px;");
    }

    /**
     * The initial icon follows the expanded flag so it matches the details row's starting
     * visibility; the click script later swaps between the same two images.
     */
    private void appendArrowIcon(@NotNull HtmlTagBuilder cell) {
        String arrowIconUrl = expanded ? "/cydevia/ria/images/tree/T-.gif" : "/cydevia/ria/images/tree/T+.gif";
        HtmlTagBuilder img = cell.append().tag().img();
        img.attributes().style("vertical-align: text-top;").src(HtmlLinkFactory.fromEncodedRelativeUrl(arrowIconUrl));
        img.attributes().onClick(getOnClickHandler(true));
    }

    @NotNull
    private HtmlTagBuilder createTable(HtmlContentBuilder builder) {
        HtmlTagBuilder table = builder.tag().table();
        table.attributes().className(CLASS_NAME + " cydevia-no-style-cleanup");
        table.attributes().style("border-collapse: collapse;");
        table.attributes().cellpadding("0").cellspacing("0");
        return table;
    }

    /**
     * Labels come from localized TestRecord field labels, except the test run column, which is not
     * a TestRecord field and has its own key.
     */
    public void addHeader(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder headerRow = builder.tag().tr();
        headerRow.attributes().style(HEADER_ROW_STYLE);
        HtmlContentBuilder rowBuilder = headerRow.append();
        for (String fieldId : fields) {
            String label;
            if (TEST_RUN.equals(fieldId) ) {
                label = context.localization().getString("field.TestRun._proto.label");
            } else {
                label = context.localization().getFieldLabel("TestRecord", fieldId);
            }
            HtmlTagBuilder headerCell = rowBuilder.tag().th();
            decorateCell(headerCell, fieldId, true);
            headerCell.append().text(label);
        }
    }

    @NotNull
    private HtmlTagBuilder decorateCell(@NotNull HtmlTagBuilder tableCell, @NotNull String fieldId, boolean isHeader) {
        String style = TestRecordFieldsEnum.result.name().equals(fieldId) ? "white-space: nowrap;" : "";
        style += TestRecordFieldsEnum.duration.name().equals(fieldId) && !isHeader? "text-align: right; " : "";
        style += ((UiContext) context).uiMode().isCompact() ? "padding: 1px 10px;" : "padding: 10px; line-height: 18px;";
        style += isHeader ? "text-align: left; " : "";
        tableCell.attributes().style(style + "vertical-align: top; background-color: #ffffff;" + COLUMN_WIDTHS.get(fieldId));
        return tableCell;
    }

    @Override
    @NotNull
    public TestRecordsRenderer expanded(boolean value) {
        this.expanded = value;
        return this;
    }

}
