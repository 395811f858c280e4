/*
 * Builds the client dialog that converts the wiki home page of a repository, project or space into
 * a rich page. The project id, space id and page name are combined into a wiki page reference,
 * which is rebuilt on each use and sorted into one of three home page kinds. The same kind chooses
 * both the localized object label shown in the dialog and the kind sent in the server request. The
 * page reload in refreshWikiPage only runs when the code executes as GWT client code.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.ui.shared.tracker.RichPageTemplateReader;

import org.jetbrains.annotations.NotNull;

public class ConvertSpaceHomePageWikiToRichPageDialog extends AbstractConvertWikiToRichPageDialog {

    @NotNull
    private String spaceId;

    /**
     * The page name goes into the base class's object-id slot and is read back as objectId in
     * getPageReference, so the base argument order (name, then project) differs from this
     * constructor's. The template-report option is always off for home pages.
     */
    public ConvertSpaceHomePageWikiToRichPageDialog(final @NotNull UiContext context, final @NotNull String projectId, final @NotNull String spaceId, final @NotNull String pageName) {
        super(context, pageName, projectId, false);
        this.spaceId = spaceId;
    }

    @Override
    @NotNull
    protected CanBePersistedOnServer createRequest() {
        WikiPageReference pageReference = getPageReference();
        return new ConvertSpaceHomePageWikiToRichPageRequest(pageReference, getPageType(pageReference));
    }

    @NotNull
    private WikiPageReference getPageReference() {
        // A fresh reference is built on every call, so createRequest and getObjectType each
        // classify the page again from the same projectId, spaceId and objectId.
        return new WikiPageReference(new SpaceReference(StringUtils.getNullOrNotEmpty(projectId), spaceId), objectId);
    }

    @NotNull
    private RichPageTemplateReader.SpaceHomePageType getPageType(@NotNull WikiPageReference reference) {
        // The checks run in a fixed order: repository, then project, then space. If a reference
        // matched more than one, the first match in that order would win.
        if (reference.isRepositoryHomePage()) {
            return RichPageTemplateReader.SpaceHomePageType.REPOSITORY;
        } else if (reference.isProjectHomePage()) {
            return RichPageTemplateReader.SpaceHomePageType.PROJECT;
        } else if (reference.isSpaceHomePage()) {
            return RichPageTemplateReader.SpaceHomePageType.SPACE;
        }
        // Any other reference ends here, so both createRequest and getObjectType throw for a page
        // that is not one of the three home page kinds.
        throw new IllegalArgumentException("Illegal wiki home page reference. Repository, project or space home page is expected.");
    }

    @Override
    protected void addDialogMessage(final SharedPanel panel) {
        // The message is two HTML labels separated by a blank-line label, and each takes the
        // object type label as its only parameter.
        panel.add(context.create().simple().htmlLabel(localization.getString("richpages.conversionDialog.homePage.common.descriptionPart1", new String[] { getObjectType() })));
        panel.add(context.create().simple().htmlLabel("<br/><br/>"));
        panel.add(context.create().simple().htmlLabel(
                localization.getString("richpages.conversionDialog.homePage.wikiPage.descriptionPart2", new String[] { getObjectType() })));
    }

    @Override
    @NotNull
    protected String getObjectType() {
        // This follows the same order as getPageType and maps each kind to its own label key, so
        // it fails in the same cases with the same exception.
        final SharedLocalization localization = context.localization();
        final WikiPageReference pageReference = getPageReference();
        final RichPageTemplateReader.SpaceHomePageType pageType = getPageType(pageReference);
        if (RichPageTemplateReader.SpaceHomePageType.REPOSITORY.equals(pageType)) {
            return localization.getString("richpages.conversionDialog.homePage.repository.label");
        } else if (RichPageTemplateReader.SpaceHomePageType.PROJECT.equals(pageType)) {
            return localization.getString("richpages.conversionDialog.homePage.project.label");
        } else if (RichPageTemplateReader.SpaceHomePageType.SPACE.equals(pageType)) {
            return localization.getString("richpages.conversionDialog.homePage.space.label");
        }
        throw new IllegalArgumentException("Illegal wiki home page reference. Repository, project or space home page is expected.");
    }

    @Override
    protected void refreshWikiPage() {
        // On the server GWT.isClient() is false, so no reload is attempted there.
        if (GWT.isClient()) {
            Window.Location.reload();
        }
    }
}
