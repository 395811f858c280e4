/*
 * Toolbar menu button for insert actions on a page model. Its menu holds a single
 * table-of-contents item, built from the model and the menu target. configureButton sets a fixed
 * debug id before the inherited configuration runs.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rt.actions.TableOfContentsMenuItem;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuButton;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;

public class RpeInsertMenuButton extends RichTextToolbarMenuButton<RpeEventContext> {

    public static final String DEBUG_ID = "cydevia-rpe-toolbar-insert-menu-button-debug-id";

    @NotNull
    private RpeModel model;

    public RpeInsertMenuButton(@NotNull final RpeModel model) {
        this.model = model;
    }

    @NotNull
    @Override
    protected SharedButton configureButton(@NotNull final SharedButton button) {
        // Set before delegating, so the button returned by the inherited method carries the id.
        button.ensureDebugId(DEBUG_ID);
        return super.configureButton(button);
    }

    @Override
    protected ReadOnlyStrictList<RichTextToolbarMenuItem<RpeEventContext>> buildMenu(@NotNull final WithMenu target) {
        // A new list is built on each call, and callers receive it only in its immutable form.
        final StrictListImpl<RichTextToolbarMenuItem<RpeEventContext>> result = new StrictListImpl<RichTextToolbarMenuItem<RpeEventContext>>();
        result.add(new TableOfContentsMenuItem.RpeTableOfContentsMenuItem(model, target));
        return result.toImmutable();
    }

}
