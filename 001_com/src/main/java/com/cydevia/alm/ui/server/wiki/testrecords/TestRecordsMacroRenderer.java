/*
 * Renders the test records macro. It opens a read-only transaction and maps the macro's test run
 * to the newer test run API. It takes that run's records, filtered by the chosen result, and
 * passes at most the top limit of them to a records renderer. The renderer's HTML is followed by a
 * separate one-row table. That row shows either a count of shown versus total records, linked to
 * the run's records tab, or a no-records message. The macro parameters supply every input,
 * including the macro context that is read for compare mode and revision.
 */
package com.cydevia.alm.ui.server.wiki.testrecords;

import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.TestRecordsRenderer;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.portal.shared.Styles;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRecordsMacroRenderer {

    private TestRecordsParameters parameters;

    public TestRecordsMacroRenderer(TestRecordsParameters parameters) {
        this.parameters = parameters;
    }

    public String render() {
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        TestRecordsRenderer renderer = transaction.testRuns().renderTestRecords();
        ITestRun oldTestRun = parameters.getTestRun();
        // The parameters hold the old-API test run, and the transaction resolves the matching
        // new-API object so that its records can be queried.
        TestRun testRun = transaction.testRuns().getBy().oldApiObject(oldTestRun);
        // When no result option is set, getResultId yields null and that null is passed to
        // byResultId as is.
        List<TestRecord> records = testRun.fields().records().byResultId(getResultId()).toArrayList();
        int top = parameters.getTop();
        int size = records.size();
        // A top of zero means no limit. With top 50 and 120 records, 50 are shown; with top 0, all
        // 120 are.
        int shownRecords = top > 0 ? Math.min(size, top) : size;
        for (int i = 0; i < shownRecords; i++) {
            renderer.addTestRecord(records.get(i));
        }
        renderer.withFields(parameters.getFields());
        renderer.withLinks();
        renderer.expanded(parameters.isWithDetails());
        renderer.expandable(false);
        // Both the full record count and the shown count go to the bottom row, so it can report,
        // for example, 50 of 120.
        HtmlFragmentBuilder builder = renderBottomRow(transaction, size, shownRecords);
        // The record HTML comes first, followed by the bottom-row table.
        return renderer.htmlFor().forFrame() + builder.toString();
    }

    private HtmlFragmentBuilder renderBottomRow(@NotNull ReadOnlyTransactionImpl transaction, 
            int size, int shownRecords) {
        UiContext context = transaction.context();
        HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().forFrame();
        HtmlTagBuilder table = builder.tag().table();
        table.attributes().style("width: 100%");
        HtmlTagBuilder tr = table.append().tag().tr();
        // The cell is centred only when records exist; the no-records message keeps the default
        // alignment.
        String bottomStyle = Styles.TABLE_CELL_NO_BORDER_STYLE + (size > 0 ? TableStyle.centerStyle : "");
        tr.attributes().style(bottomStyle);
        HtmlTagBuilder td = tr.append().tag().td();
        td.attributes().style(bottomStyle);

        if (size > 0) {
            renderRecordsLink(context, td,
                    context.localization().getString("macro.testing.testrecords.numberOfRecords", 
                            new String[] {shownRecords + "", size + ""}));
        } else {
            // With no records, the message names the selected result, or gets an empty string when
            // no result is set.
            td.append().html(context.localization().getString("macro.testing.testrecords.noRecords",
                new String[] {parameters.getResult() != null ? parameters.getResult().getName() : ""}));
        }
        return builder;
    }
    
    private void renderRecordsLink(@NotNull UiContext context, 
            @NotNull HtmlTagBuilder td, @NotNull String text) {
        // In compare mode the count is plain text; otherwise it links to the test run in a new
        // window.
        if (isInCompareMode()) {
            td.append().text(text);
        } else {
            PortalLink link = getTestRunLink(context);
            HtmlTagBuilder a = td.append().tag().a();
            a.attributes().href(link).target("_blank");
            a.append().text(text);
            a.finished();
        }
    }
    
    private boolean isInCompareMode() {
        // Compare mode is on only when the macro context holds exactly the string "1" under
        // compareMode.
        return "1".equals(parameters.getMacroContext().get("compareMode"));
    }

    private PortalLink getTestRunLink(@NotNull UiContext context) {
        String projectId = parameters.getTestRun().getProjectId();
        String id = parameters.getTestRun().getId();
        // The link opens the run's records tab, filtered by the same result id that was used to
        // select the records.
        return context.createPortalLink()
            .project(projectId)
            .testRun(id)
            .revision(getRevision())
            .tabRecords()
            .result(getResultId());
    }

    @Nullable
    private String getResultId() {
        return parameters.getResult() != null ? parameters.getResult().getId() : null;
    }

    private String getRevision() {
        MacroContext context = parameters.getMacroContext();
        // The revision comes from the macro context, and in compare mode the document revision
        // replaces it.
        String rev = context.get("revision");
        if (isInCompareMode()) {
            rev = context.getDocumentRevision();
        }
        return rev;
    }

    /**
     * Holds the centring style that is appended to the bottom row, plus a helper that wraps a
     * value in a style attribute.
     */
    public static class TableStyle {
        public static final String centerStyle = "text-align: center;";

        public String getStyle(String styleValue) {
            return new StringBuilder().append("style=\"").append(styleValue).append("\"").toString();
        }
    }
}
