/*
 * Client dialog for converting a user's dashboard wiki into a rich home page. It shows the shared
 * two-part home page message with user-specific wording and sends a request carrying only the user
 * id. After conversion it refreshes the page through the navigation controller, and only when
 * running as GWT client code.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.portal.js.navigation.NavigationControler;

import org.jetbrains.annotations.NotNull;

public class ConvertUserHomePageWikiToRichPageDialog extends AbstractConvertWikiToRichPageDialog {

    public ConvertUserHomePageWikiToRichPageDialog(final @NotNull UiContext context, final @NotNull String userId) {
        // The project comes from the context's current project, because only the user id is given.
        // The template-report option is always off.
        super(context, userId, context.currentProjectId(), false);
    }

    @Override
    @NotNull
    protected CanBePersistedOnServer createRequest() {
        // The request carries only the user id. The project id held by the base class is not
        // passed on.
        return new ConvertUserHomePageWikiToRichPageRequest(new UserReference(objectId));
    }

    @Override
    protected void addDialogMessage(final SharedPanel panel) {
        // The layout matches the space home page dialog, and only the second message key is
        // specific to users.
        panel.add(context.create().simple().htmlLabel(localization.getString("richpages.conversionDialog.homePage.common.descriptionPart1", new String[] { getObjectType() })));
        panel.add(context.create().simple().htmlLabel("<br/><br/>"));
        panel.add(context.create().simple().htmlLabel(
                localization.getString("richpages.conversionDialog.homePage.user.descriptionPart2", new String[] { getObjectType() })));
    }

    @Override
    @NotNull
    protected String getObjectType() {
        return localization.getString("richpages.conversionDialog.homePage.user.label");
    }

    @Override
    protected void refreshWikiPage() {
        // This refreshes the current view through NavigationControler rather than reloading the
        // whole browser window as the space dialog does.
        if (GWT.isClient()) {
            NavigationControler.getInstance().refreshPage();
        }
    }
}
