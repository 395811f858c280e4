/*
 * Holds one test record on the client and renders it as HTML through an IHTMLBuilder into a
 * six-column table. A caller opens the table with renderTableStart, writes the cached header with
 * renderTableHeaderRow, adds one renderTableDataRow per record and closes it with renderTableEnd.
 * Each data row is a main row showing result, test case, defect, duration, executor and execution
 * time. It can be followed by full-width rows for the comment, the record's attachments and a
 * nested step results table. Attachment names are shown with a prefix removed that
 * TestRecord.getUniqueFileNamePrefix derives from the test case id, the iteration and a step
 * index.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.alm.tracker.internal.AttachmentUtils;
import com.cydevia.alm.tracker.internal.model.TestRecord;
import com.cydevia.core.util.types.Text;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSTestRecord extends JSListItem implements IJSUIValue {

    /**
     * Prototype name under which the header column labels are looked up.
     */
    @NotNull
    public static final String PROTO = "TestRecord";

    /**
     * Cell style variant: wrap false drops the inherited wrap style, and withoutBottomLine drops
     * the border so the rows of one record read as a single block. Every cell also gets
     * overflow:hidden, so content that does not fit the fixed table layout is clipped.
     */
    private static class TableStyle extends Styles {
        private boolean wrap;
        private boolean withoutBottomLine;

        public TableStyle(boolean wrap, boolean withoutBottomLine) {
            this.wrap = wrap;
            this.withoutBottomLine = withoutBottomLine;
        }

        @Override
        protected String getWrapStyle() {
            return wrap ? super.getWrapStyle() : "";
        }

        @Override
        protected String getBorderStyle() {
            return withoutBottomLine ? "" : super.getBorderStyle();
        }

        @Override
        public String getTableCell() {
            return super.getTableCell() + "overflow:hidden;";
        }
    }

    public JSTestRecord() {
        super();
    }

    /**
     * Test case of this record; its id, together with iteration, builds the attachment name
     * prefixes.
     */
    public JSWorkItem testCase;

    public JSWorkItem defect;

    public JSEnumOption result;

    public JSText comment;

    public JSTestRun testRun;

    /**
     * List of {@link JSTestStep}
     */
    @NotNull
    public List<JSTestStep> stepResults = new ArrayList<JSTestStep>();

    /**
     * Attachments of the record itself, listed in their own row beneath the main row; step
     * attachments are held by each JSTestStep.
     */
    @NotNull
    public List<JSAttachment> attachments = new ArrayList<JSAttachment>();

    public JSUser executedBy;
    public Date executed;
    public String duration;
    /**
     * Iteration of the test case run, combined with the test case id when computing attachment
     * name prefixes.
     */
    public int iteration;

    /**
     * Records are always reported as unmodified and have no icon, tooltip or label of their own;
     * their content is shown only through the table rendering methods.
     */
    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }

    public void render(IHTMLBuilder builder, boolean withLinks, boolean wrap) {
        builder.appendText("Test Record");
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
    }

    /**
     * Opens the record table with a fixed layout, so the header widths set in prepareHTMLHeader
     * decide the column sizes.
     */
    public void renderTableStart(IHTMLBuilder builder) {
        renderTableStart(builder, "table-layout: fixed;");
    }

    /**
     * Full-width, border-collapsed table; a null extra style adds nothing.
     */
    private static void renderTableStart(IHTMLBuilder builder, String additionalStyle) {
        builder.appendTable("0", "0", null, "border-collapse:collapse;width:100%;" + (additionalStyle != null ? additionalStyle : ""));
    }

    /**
     * Header row HTML cached for all instances: it is built on the first call and reused
     * afterwards, so the labels stay as they were when first built.
     */
    protected static String headerHTML;

    /**
     * Builds the six header cells in a separate builder so the result can be stored as a string;
     * the column order must match the cells written in renderTableDataRow.
     */
    protected static void prepareHTMLHeader(IHTMLBuilder mainBuilder) {
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:70px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, "result"));
            builder.appendHTML("</th>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, "testCase"));
            builder.appendHTML("</th>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, "defect"));
            builder.appendHTML("</th>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:60px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, "duration"));
            builder.appendHTML("</th>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:130px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, "executedBy"));
            builder.appendHTML("</th>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, "executed"));
            builder.appendHTML("</th>");

            builder.appendHTML("</tr>");
            headerHTML = builder.toString();
        }
    }

    /**
     * Keys and wrap are not used; the header is always the same cached six columns.
     */
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        prepareHTMLHeader(builder);
        builder.appendHTML(headerHTML);
    }

    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        boolean hasComment = comment != null && !JSSharedUtil.isEmptyString(comment.getText());
        boolean hasStepResults = !stepResults.isEmpty();
        boolean hasAdditionalRows = hasComment || hasStepResults;

        // Main row cells keep wrapping and lose their bottom border when comment or step rows
        // follow, which joins those rows visually to this record.
        String style = new TableStyle(true, hasAdditionalRows).getTableCell();
        // Comment cells get no wrap style and no left padding, and they have no bottom border when
        // the step table follows beneath.
        String commentCellStyle = new TableStyle(false, hasStepResults) {
            @Override
            protected String getPaddingLeftStyle() {
                return "";
            }
        }.getTableCell();
        // The step table row keeps its border, which closes the record's block.
        String stepResultCellStyle = new TableStyle(false, false).getTableCell();

        // first row
        builder.appendHTML("<tr>");

        builder.appendElementStart("td", getDataTableRowStyle(), style, null);
        JSRendererFactory.getInstance().render(builder, result, withLinks, true);
        builder.appendHTML("</td>");

        builder.appendElementStart("td", getDataTableRowStyle(), style, null);
        if (testCase != null) {
            testCase.idTitleIconRenderer(builder)
                .withLink(withLinks)
                .openLinkInNewWindow(true)
                .noWrap(true)
                .render();
        }
        builder.appendHTML("</td>");

        builder.appendElementStart("td", getDataTableRowStyle(), style, null);
        if (defect != null) {
            defect.render(builder, withLinks, wrap);
        }
        builder.appendHTML("</td>");

        builder.appendElementStart("td", getDataTableRowStyle(), style, null);
        if (duration != null) {
            builder.appendText(duration);
        }
        builder.appendHTML("</td>");

        builder.appendElementStart("td", getDataTableRowStyle(), style, null);
        if (executedBy != null) {
            executedBy.render(builder, withLinks, wrap);
        }
        builder.appendHTML("</td>");

        builder.appendElementStart("td", getDataTableRowStyle(), style, null);
        if (executed != null) {
            builder.appendText(JSSharedUtil.formatDateAndTime(executed));
        }
        builder.appendHTML("</td>");

        builder.appendHTML("</tr>");

        // comment row
        if (hasComment) {
            // A span of 6 covers all six header columns, so these extra rows reach across the
            // whole table.
            renderCommentRow(builder, 6, commentCellStyle, comment);
        }

        // attachments row
        if (!attachments.isEmpty()) {
            renderAttachmentsRow(builder, 6);
        }

        // row with Step Results table
        if (hasStepResults) {
            renderStepResultsRow(builder, 6, stepResultCellStyle);
        }
    }

    /**
     * Writes a full-width row holding a small table: a bold localized Attachments: label,
     * top-aligned on the left, and the attachment list on the right.
     */
    private void renderAttachmentsRow(@NotNull IHTMLBuilder builder, int parentTableWidth) {
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("" + parentTableWidth, null, null, null, null, "padding-left: 20px");
        builder.appendTable("0", "0", null, "margin-bottom: 5px;");
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart(null, null, null, null, null, "vertical-align: top;");
        builder.appendHTML("<b>" + Localization.getString("core.testing.attachments") + Localization.getString("definition.colon") + "</b>");
        builder.appendElementEnd("td");
        builder.appendCellStart(null, null, null, null, null, null);
        // Index -1 gives the record-level file name prefix, unlike the step indices 0, 1, 2...
        // used for step attachments; without a testCase no prefix is stripped.
        renderAttachmentsTable(builder, attachments, testCase != null ? TestRecord.getUniqueFileNamePrefix(testCase.getId(), iteration, -1) : "");
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        renderTableEndStatic(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
    }

    /**
     * Static so that callers without a JSTestRecord can render a comment row; it repeats the null
     * and blank check, so such calls write nothing for an empty comment.
     */
    public static void renderCommentRow(IHTMLBuilder builder, int parentTableWidth, String cellStyle, JSText comment) {
        if (comment != null && !JSSharedUtil.isEmptyString(comment.getText())) {
            builder.appendHTML("<tr>");
            builder.appendCellStart("" + parentTableWidth, null, null, null, null, cellStyle);

            renderTableStart(builder, "table-layout: fixed; word-wrap: break-word;");
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", null, "font-size: 11px;padding-left: 18px;padding-bottom: 8px;", null);
            // The comment text is rendered without links.
            JSRendererFactory.getInstance().render(builder, comment, false, false);
            builder.appendHTML("</td>");
            builder.appendHTML("</tr>");
            renderTableEndStatic(builder);

            builder.appendHTML("</td>");
            builder.appendHTML("</tr>");
        }
    }

    /**
     * Instance form that renders this record's own comment.
     */
    public void renderCommentRow(IHTMLBuilder builder, int parentTableWidth, String cellStyle) {
        renderCommentRow(builder, parentTableWidth, cellStyle, comment);
    }

    /**
     * An empty step list writes nothing; this guard also keeps renderTestStepsTable from reading
     * stepResults.get(0) on an empty list.
     */
    public void renderStepResultsRow(IHTMLBuilder builder, int parentTableWidth, String cellStyle) {
        if (!stepResults.isEmpty()) {
            builder.appendHTML("<tr>");
            builder.appendCellStart("" + parentTableWidth, null, null, null, null, cellStyle + "font-size: 11px;padding-left: 18px;padding-bottom: 8px;");
            renderTestStepsTable(builder);
            builder.appendHTML("</td>");
            builder.appendHTML("</tr>");
        }
    }

    /**
     * Nested table with columns for number, status, step text, actual result and attachments; the
     * heading of the step text column is taken from the first step's first label only.
     */
    private void renderTestStepsTable(IHTMLBuilder builder) {
        builder.appendTable("0", "2", null, null);

        // table header
        builder.appendHTML("<tr>");

        builder.appendElementStart("th", null, "background-color: #ffffff;", " align=\"left\"");
        builder.appendText("#");
        builder.appendElementEnd("th");

        builder.appendElementStart("th", null, "background-color: #ffffff;", " align=\"left\"");
        builder.appendText(""); // empty label for status
        builder.appendElementEnd("th");

        builder.appendElementStart("th", null, "background-color: #ffffff;", "align=\"left\"");
        JSTestStep firstTestStepResult = stepResults.get(0);
        builder.appendText(firstTestStepResult.labels.length > 0 ? firstTestStepResult.labels[0] : ""); // first value label
        builder.appendElementEnd("th");

        builder.appendElementStart("th", null, "background-color: #ffffff;", " align=\"left\"");
        builder.appendText(Localization.getString("core.testing.actualResult"));
        builder.appendElementEnd("th");

        builder.appendElementStart("th", null, "background-color: #ffffff;padding-left:20px;", " align=\"left\"");
        builder.appendText(Localization.getString("core.testing.attachments"));
        builder.appendElementEnd("th");

        builder.appendElementEnd("tr");

        // table data
        int stepIndex = 0;
        for (JSTestStep testStep : stepResults) {
            builder.appendHTML("<tr>");

            builder.appendElementStart("td", null, "border-top:1px solid #e8ebec;", null);
            builder.appendText(testStep.id + "");
            builder.appendElementEnd("td");

            builder.appendElementStart("td", null, "border-top:1px solid #e8ebec;", null);
            if (testStep.status != null) {
                testStep.status.render(builder, false, false, 1);
            }
            builder.appendElementEnd("td");

            builder.appendElementStart("td", null, "border-top:1px solid #e8ebec;", null);
            // Only the first value is shown. Its HTML content is reduced to plain text, and an
            // empty string is used when a step has no values.
            String stepLabel = testStep.values.length > 0 ? testStep.values[0] : "";
            builder.appendText(new Text("text/html", stepLabel).convertToPlainText().getContent());
            builder.appendElementEnd("td");

            builder.appendElementStart("td", null, "border-top:1px solid #e8ebec;", null);
            if (testStep.getActualResult() != null) {
                // The actual result first goes through appendText on a separate builder, and only
                // afterwards are newlines turned into <br>, so the break tags are added as markup
                // and not as part of the text.
                IHTMLBuilder escapeBuilder = builder.createNewBuilder();
                escapeBuilder.appendText(testStep.getActualResult());

                builder.appendHTML(escapeBuilder.toString().replaceAll("\n", "<br>"));
            }
            builder.appendElementEnd("td");

            builder.appendElementStart("td", null, "border-top:1px solid #e8ebec;", null);
            renderAttachmentsTable(builder, testStep.attachments, testCase != null ? TestRecord.getUniqueFileNamePrefix(testCase.getId(), iteration, stepIndex) : "");
            builder.appendElementEnd("td");

            builder.appendElementEnd("tr");
            stepIndex++;
        }
        builder.appendElementEnd("table");
    }

    /**
     * Lists each attachment as a link with target _blank, a file type icon and the file name minus
     * attachmentPrefix. Example: with prefix p_, the file p_log.txt is shown as log.txt; an empty
     * prefix leaves names unchanged, since every string starts with it. An empty list writes
     * nothing.
     */
    private void renderAttachmentsTable(@NotNull IHTMLBuilder builder, @NotNull List<JSAttachment> attachments, @NotNull String attachmentPrefix) {
        if (!attachments.isEmpty()) {
            builder.appendElementStart("table", null, null, null);
            for (JSAttachment attachment : attachments) {
                builder.appendElementStart("tr", null, null, null);
                builder.appendElementStart("td", null, "padding-left:20px", null);
                String filename = attachment.getFilename();
                if (filename != null && filename.startsWith(attachmentPrefix)) {
                    filename = filename.substring(attachmentPrefix.length());
                }
                // the file name is user supplied and is written into markup
                String escapedFilename = filename == null ? null
                        : filename.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                builder.appendHyperlinkStart(attachment.getAttachmentUrl(), "_blank", null, "display: block; outline: none; color:#666666;font-size: 11px;", "title=\"" + escapedFilename + "\"");
                // The icon is chosen from the file name after the prefix has been removed.
                builder.appendImage("/cydevia/" + AttachmentUtils.getImageUrlFromFileName(filename), null, "height: auto; margin-right: 2px;vertical-align: middle;width: 12px;border:none;", filename, null);
                builder.appendElementEnd("img");
                builder.appendHTML(escapedFilename);
                builder.appendElementEnd("a");
                builder.appendElementEnd("td");
                builder.appendElementEnd("tr");
            }
            builder.appendElementEnd("table");
        }
    }

    private static void renderTableEndStatic(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    /**
     * Closes the table opened by renderTableStart.
     */
    public void renderTableEnd(IHTMLBuilder builder) {
        renderTableEndStatic(builder);
    }

    public void renderShort(IHTMLBuilder builder, boolean withLink) {
    }

    /**
     * Copies the base values, then test case, defect, result and test run by reference; both lists
     * are new ArrayLists holding the same elements, so adding or removing entries in the copy
     * leaves the original's lists unchanged.
     */
    @Override
    public Object myClone() {
        JSTestRecord result = new JSTestRecord();
        super.copyValuesTo(result);
        result.testCase = testCase;
        result.defect = defect;
        result.result = this.result;
        result.testRun = testRun;
        result.stepResults = new ArrayList<JSTestStep>(stepResults);
        result.attachments = new ArrayList<JSAttachment>(attachments);
        return result;
    }

}
