/*
 * Provides the editor toolbar's insert menu and its keyboard shortcut. buildMenu assembles the
 * items each time it is called, reading the inherited context to decide whether a diagram entry is
 * offered. handleShortcut handles only the insert-link shortcut and runs that action directly,
 * without opening the menu.
 */
package com.cydevia.alm.shared.dle.toolbar;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.actions.DleDiagramMenuItem;
import com.cydevia.alm.shared.rt.actions.DleTofMenuItem;
import com.cydevia.alm.shared.rt.actions.LinkMenuItem;
import com.cydevia.alm.shared.rt.actions.PageBreakMenuItem;
import com.cydevia.alm.shared.rt.actions.TableOfContentsMenuItem;
import com.cydevia.alm.shared.rt.actions.WikiBlockMenuItem;
import com.cydevia.alm.shared.rt.events.Shortcuts;
import com.cydevia.alm.shared.rt.toolbar.DiagramEditorUtil;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuButton;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;

/**
 * The Menu button is inserted to a toolbar.
 */
public class DleInsertMenuButton extends RichTextToolbarMenuButton<DleEventContext> {

    /**
     * Debug id attached to the button so it can be located in the rendered page.
     */
    public static final String DEBUG_ID = "cydevia-dle-toolbar-insert-menu-button-debug-id";

    @NotNull
    private DleModel model;

    public DleInsertMenuButton(@NotNull DleModel model) {
        this.model = model;
    }

    @Override
    @NotNull
    protected SharedButton configureButton(@NotNull SharedButton button) {
        // The debug id is set before the base class configures the button.
        button.ensureDebugId(DEBUG_ID);
        return super.configureButton(button);
    }

    @Override
    protected ReadOnlyStrictList<RichTextToolbarMenuItem<DleEventContext>> buildMenu(@NotNull WithMenu target) {
        StrictListImpl<RichTextToolbarMenuItem<DleEventContext>> result = new StrictListImpl<RichTextToolbarMenuItem<DleEventContext>>();

        result.add(new LinkMenuItem(model, this.context, target));

        // The diagram item is offered only when the context reports at least one diagram editor;
        // the other five items are always present, in this order.
        if (DiagramEditorUtil.getDiagramEditorCount(this.context) > 0) {
            result.add(new DleDiagramMenuItem(model, this.context, target));
        }

        result.add(new TableOfContentsMenuItem.DleTableOfContentsMenuItem(model, target));
        result.add(new DleTofMenuItem(model, this.context, target));
        result.add(new WikiBlockMenuItem(model, this.context, target));
        result.add(new PageBreakMenuItem(model, this.context, target));

        // The list is returned in immutable form.
        return result.toImmutable();
    }

    @Override
    public boolean handleShortcut(@NotNull SharedEvent event) {
        // The browser default is suppressed and the link action runs straight from the model.
        // Returning true reports the event as consumed; every other event returns false.
        if (Shortcuts.insertLink.is(event)) {
            event.preventDefault();
            LinkMenuItem.execute(model);
            return true;
        }
        return false;
    }

}
