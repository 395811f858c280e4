/*
 * Extends the refresh button's menu with an extra item that opens the SDK help pages. buildMenu
 * calls the inherited version first, so the new item is added after the inherited items.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import org.jetbrains.annotations.NotNull;

public class RpeEditModeRefreshButton extends RpeRefreshButton {

    RpeEditModeRefreshButton(@NotNull final RpeModel model) {
        super(model);
    }

    @Override
    protected void buildMenu() {
        super.buildMenu();
        SharedMenuItem sdk = context.create().button().menuItem(context.localization().getString("richpages.toolbar.sdk"));
        sdk.setIcon("/cydevia/ria/images/actions/help.png");
        sdk.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                showSDK();
            }
        });
        menuButton.addMenuItem(sdk);
    }

    private void showSDK() {
        // Builds the link from a fixed relative URL and hands it to the browser proxy to open.
        HtmlLink sdkLink = ObjectUtils.notNull(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/sdk/index.html"));
        context.browserProxy().navigateToLink(sdkLink, true);
    }

}
