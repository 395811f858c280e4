/*
 * Server-side conversion for a single test run. It either switches the test run to the report from
 * its template, or writes the test-run template followed by the converted wiki HTML into its home
 * page content. In both cases the wiki is removed and the test run is saved afterwards.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.UpdatableTestRun;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRun;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.ui.shared.tracker.RichPageTemplateReader;

import org.jetbrains.annotations.NotNull;

public class ConvertTestRunWikiToRichPageRequest extends ConvertWikiToRichPageRequestBase {

    private TestRunReference reference;

    private boolean useFromTemplate;

    @SuppressWarnings("unused")
    private ConvertTestRunWikiToRichPageRequest() {
        // For GWT serializer
    }

    public ConvertTestRunWikiToRichPageRequest(final @NotNull TestRunReference reference, final boolean useFromTemplate) {
        super();
        this.reference = reference;
        this.useFromTemplate = useFromTemplate;
    }

    @Override
    @GwtIncompatible
    public void persist(final @NotNull InternalWriteTransaction transaction) {
        final UpdatableTestRun testRun = reference.getUpdatable(transaction);
        // The cast to the internal type is needed to read the wiki HTML and to remove the wiki,
        // since neither is done through the updatable interface here.
        final InternalTestRun internalTestRun = (InternalTestRun)testRun;
        // When the template report is chosen, the old wiki content is not copied anywhere, and
        // removeWiki below discards it.
        if (useFromTemplate) {
            testRun.fields().useReportFromTemplate().set(true);
        } else {
            String wikiContent = internalTestRun.getWikiContentHtml();
            RichPageTemplateReader template = RichPageTemplateReader.forTestRuns();
            testRun.fields().homePageContent().setPersistedHtml(template.read() + convertOldWikiContent(transaction, wikiContent));
        }
        // This runs on both branches and comes before save, so the wiki removal and the field
        // change are saved together.
        internalTestRun.removeWiki();
        testRun.save();
    }
}
