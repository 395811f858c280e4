/*
 * Renders one test record as HTML in two parts: a table of the test case's steps, drawn by
 * TestStepsTableRenderer, then a footer table with the record's verdict, its comment and, when
 * present, its attachments. The steps table reports whether it wrote anything, and that flag
 * decides whether the footer gets a top margin. A retest comment set through withRetestComment
 * replaces the record's own comment in the footer, so it has to be set before htmlTo runs.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordRenderer;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRecordRendererImpl extends EmptyRenderer<TestRecordRenderer> implements TestRecordRenderer {
    @NotNull
    private final TestRecord testRecord;
    /**
     * Set only by withRetestComment; null or whitespace-only text means the record's own comment
     * is rendered instead.
     */
    @Nullable
    private String retestComment;

    public TestRecordRendererImpl(@NotNull UiContext context, @NotNull TestRecord testRecord) {
        super(context);

        this.testRecord = testRecord;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // If the test case cannot be obtained, the method renders nothing at all, neither the
        // steps table nor the footer.
        WorkItem workItem = testRecord.fields().testCase().getIfCan();
        if (workItem == null) {
            return;
        }

        // First add the actual steps table
        boolean testStepsTableRendered = new TestStepsTableRenderer(builder, testRecord).render();

        // The footer comes after the steps table and only adds a top margin when that table was
        // actually written.
        addFooterTable(builder, testStepsTableRendered);
    }

    private void addFooterTable(@NotNull HtmlContentBuilder builder,  boolean testStepsTableRendered) {
        // Then add an additional table

        // drill in test record to see the available columns, so that only the necessary columns will be rendered
        boolean hasAttachments = !testRecord.fields().attachments().isEmpty();
        // hasComment is taken from the record's own comment field, so a retest comment appears
        // only when that field is non-empty.
        boolean hasComment = !testRecord.fields().comment().is().empty();

        HtmlTagBuilder table = builder.tag().table();
        table.attributes().style("margin-bottom: 15px; ");
        table.attributes()
                .className("cydevia-no-style-cleanup")
                .style("border-collapse: collapse; width:100%; ");
        // The extra top margin separates the footer from the steps table placed just above it.
        if (testStepsTableRendered) {
            table.attributes().style("margin-top: 13px;");
        }
        // The header and content rows both test hasAttachments, which keeps the attachments column
        // present in both rows or in neither.
        addFooterTableHeader(table, hasAttachments);
        addFooterTableContent(table, hasAttachments, hasComment);
    }

    private void addFooterTableHeader(@NotNull HtmlTagBuilder tagBuilder, boolean hasAttachments) {
        // left column - verdict
        HtmlTagBuilder tr = tagBuilder.append().tag().tr();
        HtmlTagBuilder verdictColumn = tr.append().tag().th();
        verdictColumn.attributes().style("width: 80%; text-align: left; background-color: #ffffff;");
        // The label is two localized strings joined together: the verdict caption followed by the
        // localized colon.
        verdictColumn.append().text(context.localization().getString("core.testing.testCaseVerdict") + context.localization().getString("definition.colon"));

        if (hasAttachments) {
            // right column - attachments
            HtmlTagBuilder attachmentsColumn = tr.append().tag().th();
            attachmentsColumn.attributes().style("text-align: left; background-color: #ffffff;");
            attachmentsColumn.append().text(context.localization().getString("core.testing.testCaseAttachments") + context.localization().getString("definition.colon"));
        }
    }

    private void addFooterTableContent(@NotNull HtmlTagBuilder tagBuilder, boolean hasAttachments, boolean hasComment) {
        // A single content row holds the verdict cell and, optionally, the attachments cell under
        // the matching headers.
        HtmlTagBuilder tr = tagBuilder.append().tag().tr();

            // left column - verdict + comment
            HtmlTagBuilder td = tr.append().tag().td();
            td.attributes().style("vertical-align: top;");

            HtmlTagBuilder result = td.append().tag().span();
            result.attributes().style("font-weight: bold;");
            // The verdict is rendered with its color inside a bold span.
            testRecord.fields().result().render().withColor().htmlTo(result.append());

            if (hasComment) {
                HtmlTagBuilder span = td.append().tag().span();
                span.append().text(" ");
                // A non-blank retest comment is appended as HTML markup, unlike the labels, which
                // go through text().
                if (!StringUtils.isEmptyTrimmed(retestComment)) {
                    span.append().html(retestComment);
                } else {
                    testRecord.fields().comment().render().withText().htmlTo(span.append());
                }
            }

        if (hasAttachments) {
            // right column - attachments
            HtmlTagBuilder attachmentsCell = tr.append().tag().td();
            attachmentsCell.attributes().style("vertical-align: top;");
            // Attachments are listed one per line, as links with icons.
            testRecord.fields().attachments().render().withNewLineSeparator().withLinks().withIcon().htmlTo(attachmentsCell.append());
        }
    }

    /**
     * Returns this so the call can be chained before htmlTo.
     */
    @Override
    @NotNull
    public TestRecordRenderer withRetestComment(@Nullable String retestComment) {
        this.retestComment = retestComment;
        return this;
    }

}
