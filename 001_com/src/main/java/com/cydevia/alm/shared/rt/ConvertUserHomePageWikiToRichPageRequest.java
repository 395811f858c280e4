/*
 * Converts a user's dashboard wiki on the server. It reads the wiki HTML, puts the user home page
 * template in front of its converted form, writes the result into the user's home page content,
 * removes the dashboard wiki and saves.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.user.UpdatableUser;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.api.model.user.internal.InternalUser;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.ui.shared.tracker.RichPageTemplateReader;

import org.jetbrains.annotations.NotNull;

public class ConvertUserHomePageWikiToRichPageRequest extends ConvertWikiToRichPageRequestBase {

    private UserReference reference;

    @SuppressWarnings("unused")
    private ConvertUserHomePageWikiToRichPageRequest() {
        // For GWT serializer
    }

    public ConvertUserHomePageWikiToRichPageRequest(final @NotNull UserReference reference) {
        super();
        this.reference = reference;
    }

    @Override
    @GwtIncompatible
    public void persist(final @NotNull InternalWriteTransaction transaction) {
        final UpdatableUser user = reference.getUpdatable(transaction);
        // The cast to the internal user type is needed to read and remove the dashboard wiki.
        final InternalUser internalUser = (InternalUser)user;
        String wikiContent = internalUser.getDashboardWikiContentHtml();
        RichPageTemplateReader template = RichPageTemplateReader.forUserHomePage();
        // When the wiki content is blank the converted part contributes no column, so the template
        // alone makes up the new content.
        user.fields().homePageContent().setPersistedHtml(template.read() + convertOldWikiContent(transaction, wikiContent));
        // The wiki is removed before save, so the removal is saved together with the new content.
        internalUser.removeDashboardWiki();
        user.save();
    }
}
