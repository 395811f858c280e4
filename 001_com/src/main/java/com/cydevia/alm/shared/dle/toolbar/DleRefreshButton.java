/*
 * Refresh menu button for the document editor. It reloads through the navigation helper, takes its
 * help link from the document editor topic, and adds a keyboard-shortcuts entry to the inherited
 * menu.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.toolbar.RefreshButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.portal.js.widgets.ContextHelpIcon;

import org.jetbrains.annotations.NotNull;

public class DleRefreshButton extends RefreshButton<DleEventContext> {

    @NotNull
    private final DleModel model;

    DleRefreshButton(@NotNull DleModel model) {
        this.model = model;
    }

    @Override
    @NotNull
    protected String getHelpLink() {
        return ContextHelpIcon.getHelpLink("document_like_editor");
    }

    @Override
    protected void handleRefresh() {
        model.getNavigationHelper().refresh();
    }

    protected void handleKeyboardShortcutsDialog() {
        model.getView().showKeyboardShortcutsDialog();
    }

    @Override
    protected void buildMenu() {
        // The base items are added first, so the shortcuts entry comes after them.
        super.buildMenu();
        SharedMenuItem item = context.create().
            button().menuItem(context.localization().getString("dialog.keyboardShortcuts.title"));
        // Selecting the entry opens the shortcuts dialog through the model's view.
        item.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                handleKeyboardShortcutsDialog();
            }
        });
        menuButton.addMenuItem(item);
    }
}
