/*
 * Refresh button for the page toolbar that reloads the page model on click and picks a context
 * help topic from the page kind.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rt.toolbar.RefreshButton;
import com.cydevia.portal.js.widgets.ContextHelpIcon;

import org.jetbrains.annotations.NotNull;

public class RpeRefreshButton extends RefreshButton<RpeEventContext> {

    @NotNull
    private final RpeModel model;

    RpeRefreshButton(@NotNull final RpeModel model) {
        super();
        this.model = model;
    }

    @Override
    @NotNull
    protected String getHelpLink() {
        // Uses "page_editor" whenever the target is the editor. Otherwise it uses "plans" for plan
        // pages and "testrun" for test run pages, falling back to "page_editor" for other pages.
        String contextId = "page_editor";
        if (!model.getTarget().isEditor()) {
            if (model.isPlanPage()) {
                contextId = "plans";
            } else if (model.isTestRunPage()) {
                contextId = "testrun";
            }
        }
        return ContextHelpIcon.getHelpLink(contextId);
    }

    @Override
    protected void handleRefresh() {
        model.refresh();
    }

}
