/*
 * Shared server-side helpers for the wiki conversion requests. One wraps legacy wiki text in a
 * rich-page HTML fragment, and the other copies a wiki page's attachments onto a rich page.
 * Subclasses append the fragment after their template HTML.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.internal.InternalUpdatableRichPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPage;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ConvertWikiToRichPageRequestBase implements CanBePersistedOnServer {

    @NotNull
    protected String convertOldWikiContent(@NotNull final InternalWriteTransaction transaction, @Nullable final String wikiContent) {
        // The builder is always created and always returned as a string, even when nothing is
        // appended to it.
        HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().rpeView();
        // Content that isEmptyTrimmed reports as empty, including a null value, adds no column at
        // all.
        if (!StringUtils.isEmptyTrimmed(wikiContent)) {
            HtmlTagBuilder div = builder.tag().div();
            // The old text goes into a full-width column made of a localized heading and a
            // paragraph whose span uses a monospace font. The text itself is added through
            // textWithFormatting.
            div.attributes().className("cydevia-rp-column").style("width: 100%;");
            div.append().tag().h2().append().text(transaction.context().localization().getString("richpages.conversionDialog.originalWikiContent"));
            final HtmlTagBuilder span = div.append().tag().p().append().tag().span();
            span.attributes().style("font-family: 'Courier New', Courier, monospace;");
            span.append().textWithFormatting(wikiContent);
        }
        return builder.toString();
    }

    /**
     * The cast requires the rich page to be an InternalUpdatableRichPage, and any other
     * implementation throws ClassCastException.
     */
    protected void convertAttachments(@NotNull final RichPage richPage, @NotNull final WikiPage wikiPage) {
        ((InternalUpdatableRichPage)richPage).copyAttachmentsFromWiki(wikiPage);
    }
}
