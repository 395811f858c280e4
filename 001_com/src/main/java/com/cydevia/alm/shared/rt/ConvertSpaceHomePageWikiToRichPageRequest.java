/*
 * Runs on the server to turn a space home page wiki into a rich page named "Home" in the same
 * project and space. When the wiki page can be resolved, the rich page gets the space label as its
 * title. Its content is the template for the given home page kind followed by the converted wiki
 * text. The page is saved, the attachments are copied and the wiki page is deleted, in that order.
 * When the wiki page cannot be resolved, an empty "Home" page titled with the space path is saved
 * instead.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.rp.RichPageSelector;
import com.cydevia.alm.shared.api.model.rp.UpdatableRichPage;
import com.cydevia.alm.shared.api.model.wiki.UpdatableWikiPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.ui.shared.tracker.RichPageTemplateReader;

import org.jetbrains.annotations.NotNull;

public class ConvertSpaceHomePageWikiToRichPageRequest extends ConvertWikiToRichPageRequestBase {

    /**
     * The target name is fixed, so the converted page is always "Home", whatever the wiki page was
     * called.
     */
    private static final String convertedPageName = "Home";

    private WikiPageReference reference;

    private RichPageTemplateReader.SpaceHomePageType pageType;

    @SuppressWarnings("unused")
    private ConvertSpaceHomePageWikiToRichPageRequest() {
        // For GWT serializer
    }

    public ConvertSpaceHomePageWikiToRichPageRequest(final @NotNull WikiPageReference reference, final @NotNull RichPageTemplateReader.SpaceHomePageType pageType) {
        super();
        this.reference = reference;
        this.pageType = pageType;
    }

    @Override
    @GwtIncompatible
    public void persist(final @NotNull InternalWriteTransaction transaction) {
        RichPageSelector richPageSelector = transaction.richPages().create(transaction);
        UpdatableRichPage richPage = (UpdatableRichPage)richPageSelector.project(reference.projectId()).spaceReferenceAndName(reference.spaceReference(), convertedPageName);

        UpdatableWikiPage wikiPage = reference.getUpdatable(transaction);
        if (!wikiPage.isUnresolvable()) {
            String wikiContent = wikiPage.fields().homePageContent().asPlainText();
            RichPageTemplateReader template = RichPageTemplateReader.forSpaceHomePage(pageType);

            richPage.fields().title().set(wikiPage.fields().spaceId().spaceLabel());
            richPage.fields().homePageContent().setPersistedHtml(template.read() + convertOldWikiContent(transaction, wikiContent));
            // The rich page is saved before its attachments are copied and before the wiki page is
            // deleted, so the wiki page is removed only as the last step.
            richPage.save();

            convertAttachments(richPage, wikiPage);
            wikiPage.delete();
        } else {
            // In the unresolvable case no wiki content or attachments are read. The page still
            // gets created, with null content and the raw space path as its title.
            richPage.fields().homePageContent().setPersistedHtml(null);
            richPage.fields().title().set(reference.spaceReference().spacePath());
            richPage.save();
        }
    }
}
