/*
 * Writes a table of a test record's steps: a header row, then one row per step. The columns are a
 * result icon, a 1-based step number, one column per step key, the actual result and, only when
 * any step result has attachments, an attachments column. render() writes nothing and returns
 * false when the steps are unreadable or empty, and the caller uses that result for layout. Step
 * values are rendered for preview, then trailing whitespace and a final line break are stripped
 * through a temporary HTML element.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.attachment.AttachmentBasesField;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordStep;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordSteps;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResult;
import com.cydevia.alm.shared.api.model.tr.record.internal.InternalTestRecord;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

public final class TestStepsTableRenderer {

    /**
     * Shared by the single header row; body rows use the lighter ROW_STYLE border.
     */
    private static final @NotNull String HEADER_ROW_STYLE = "text-align: left; white-space: nowrap; color: #757575; border-bottom: 1px solid #d2d7da; background-color: #ffffff;";

    private static final @NotNull String ROW_STYLE = "border-bottom: 1px solid #f0f0f0;";

    private final @NotNull HtmlContentBuilder builder;

    private final @NotNull TestRecordSteps testSteps;

    public TestStepsTableRenderer(@NotNull HtmlContentBuilder builder, @NotNull TestRecord testRecord) {
        this.builder = builder;
        // Old test steps are always allowed here, which also affects the read check in render().
        this.testSteps = ((InternalTestRecord) testRecord).testSteps(true);
    }

    /**
     * @return true if something has been rendered; false otherwise.
     */
    public boolean render() {
        // Permission is checked before any steps are read. Both the unreadable case and the empty
        // case return false, so the caller adds no margin.
        if (testSteps.can().read()) {
            ReadOnlyStrictList<TestRecordStep> stepsList = testSteps.steps();
            if (stepsList.isEmpty()) {
                return false;
            }

            // The table is created only after the empty check, so a false result leaves the
            // builder untouched.
            HtmlTagBuilder table = builder.tag().table();

            // force the non 100% table width and CSS style exclusion
            table.attributes().className("cydevia-no-style-cleanup").style("border-collapse: collapse;");

            // were attachments added to the table?
            boolean hasAttachments = hasAttachments(stepsList);

            // The attachment flag is computed over all steps first, so the header and every row
            // agree on whether that column exists.
            addStepsTableHeader(table, hasAttachments);

            // A zero-based counter that is shown as index + 1, so the first step is labelled "1".
            int index = 0;
            for (TestRecordStep step : stepsList) {
                addStepsTableRow(table, index++, step, hasAttachments);
            }
            return true;
        }

        return false;
    }

    private boolean hasAttachments(@NotNull ReadOnlyStrictList<TestRecordStep> stepsList) {
        // Stops at the first result that has attachments; steps with a null result are skipped.
        for (TestRecordStep step : stepsList) {
            TestStepResult result = step.result();
            if (result != null && !result.fields().attachments().isEmpty()) {
                return true;
            }
        }

        return false;
    }

    private void addStepsTableHeader(@NotNull HtmlTagBuilder table, boolean hasAttachments) {
        HtmlTagBuilder tr = table.append().tag().tr();
        tr.attributes().style(HEADER_ROW_STYLE);

        // The header cells are added in the same order as the cells in addStepsTableRow.
        addTestStepResultHeaderCell(tr);
        addIdHeaderCell(tr);
        addTestStepHeaderCells(tr);
        addTestStepVerdictAndAttachmentCells(tr, hasAttachments);
    }

    private void addTestStepResultHeaderCell(@NotNull HtmlTagBuilder tr) {
        HtmlTagBuilder th = tr.append().tag().th();
        decorateCell(th);
        // An empty header above the result-icon column.
        th.append().text("");
    }

    private void addIdHeaderCell(@NotNull HtmlTagBuilder tr) {
        HtmlTagBuilder th = tr.append().tag().th();
        decorateCell(th);
        th.append().text("#");
    }

    private void addTestStepHeaderCells(@NotNull HtmlTagBuilder tr) {
        // One header per step key; each row then adds one cell per value of its step.
        for (EnumOption key : testSteps.keys()) {
            HtmlTagBuilder th = tr.append().tag().th();
            decorateCell(th);
            key.render().htmlTo(th.append());
        }
    }

    private void addTestStepVerdictAndAttachmentCells(@NotNull HtmlTagBuilder tr, boolean hasAttachments) {
        HtmlTagBuilder th = null;

        // The actual-result header is always present, while the attachments header depends on the
        // table-wide flag.
        th = tr.append().tag().th();
        decorateCell(th);
        th.append().text(this.builder.context().localization().getString("core.testing.actualResult"));

        if (hasAttachments) {
            th = tr.append().tag().th();
            decorateCell(th);
            th.append().text(this.builder.context().localization().getString("core.testing.attachments"));
        }
    }

    private void addStepsTableRow(@NotNull HtmlTagBuilder table, int index, @NotNull TestRecordStep step, boolean hasAttachments) {
        HtmlTagBuilder tr = table.append().tag().tr();
        tr.attributes().style(ROW_STYLE);

        TestStepResult result = step.result();
        // Rows without a result get an empty result icon cell but skip the actual result and
        // attachment cells, so such rows have fewer cells than the header.
        if (result != null) {
            // The step verdict is rendered without its text; decorateCell returns the cell so it
            // can be chained here.
            result.fields().result().render().withText(false).htmlTo(decorateCell(tr.append().tag().td()).append());
        } else {
            decorateCell(tr.append().tag().td());
        }

        HtmlTagBuilder td = tr.append().tag().td();
        decorateCell(td);
        td.attributes().style("font-weight: bold;");
        td.append().text(String.valueOf(index + 1));

        boolean first = true;
        for (Text stepValue : step.values()) {
            HtmlTagBuilder stepCell = tr.append().tag().td();
            decorateCell(stepCell);
            // Only the first value cell of each row is bold.
            if (first) {
                stepCell.attributes().style("font-weight: bold;");
                first = false;
            }
            // stepValue.render() doesn't quite do the trick
            // a weird <br> is appended at the end of the rendered value which we don't want
            String value = stepValue.render().htmlForTarget(RichTextRenderTarget.PREVIEW);
            // The wrapper element is dropped by taking only its inner HTML.
            stepCell.append().html(stripTailBr(value).getInnerHtml());
        }

        if (result != null) {
            HtmlTagBuilder resultCell = tr.append().tag().td();
            decorateCell(resultCell);
            result.fields().comment().render().htmlTo(resultCell.append());

            // Uses the table-wide flag, so a step without attachments still gets an empty cell
            // that keeps the column aligned.
            if (hasAttachments) {
                HtmlTagBuilder attachmentCell = tr.append().tag().td();
                decorateCell(attachmentCell);
                attachmentCell.attributes().style("white-space: nowrap;");
                addStepAttachmentsCell(attachmentCell.append(), result);
            }
        }
    }

    @NotNull
    private HtmlElement stripTailBr(@NotNull String value) {
        // A read-only transaction is created only to reach the element factory and build a
        // detached div.
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        HtmlElement div = transaction.utils().htmlElementFactory().div();
        div.setInnerHtml(value);

        HtmlNode lastChild;

        // remove any white space before last <br>
        lastChild = div.getLastChild();
        // Only a single whitespace node sitting directly under the div is removed, so that the br
        // becomes the last leaf.
        if (lastChild != null && HtmlUtils.isOnlyWhiteSpaceNode(lastChild)) {
            lastChild.removeFromParent();
        }

        // Searches the whole subtree, so for "<p>text<br></p>" the br inside the paragraph is
        // found and removed.
        HtmlNode last = HtmlUtils.getLastChildInSubtree(div, HtmlUtils.getDefaultLeafSelector());
        if (last.is().br()) {
            last.removeFromParent();
        }

        return div;
    }

    private void addStepAttachmentsCell(@NotNull HtmlContentBuilder builder, @NotNull TestStepResult result) {
        AttachmentBasesField attachments = result.fields().attachments();
        // Attachments are listed one per line as links, without the icons the footer adds.
        attachments.render()
                .withNewLineSeparator()
                .withLinks()
                .htmlTo(builder);
    }

    @NotNull
    private HtmlTagBuilder decorateCell(@NotNull HtmlTagBuilder tableCell) {
        // Every header and body cell gets the same padding, alignment and white background.
        tableCell.attributes().style("text-align: left; padding: 10px; vertical-align: top; background-color: #ffffff;");
        return tableCell;
    }
}
