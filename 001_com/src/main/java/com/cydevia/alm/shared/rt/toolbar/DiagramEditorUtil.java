/*
 * Turns the diagram editors listed in the UI configuration into menu items and counts them.
 * getMenu builds one item per editor, in list order, using that editor's label, icon and
 * description. Selecting an item passes its editor to the given provider's insert. Both public
 * methods read the same configuration list.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.rt.actions.DiagramActionProvider;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DiagramEditorUtil  {

    @NotNull
    public static StrictList<SharedMenuItem> getMenu(@NotNull final UiContext context, @NotNull final DiagramActionProvider provider) {
        StrictList<SharedMenuItem> menuItems = new StrictListImpl<>();
        // An empty configuration yields an empty list. Each handler captures its own loop editor.
        for (JSDiagramEditor editor : getDiagramEditors(context)) {
            SharedMenuItem menuItem = context.create().button()
                    .menuItem(editor.getLabel())
                    .setIcon(editor.getIcon())
                    .setTooltip(editor.getDescription())
                    .setSelectionHandler(new Runnable() {

                        @Override
                        public void run() {
                            provider.insert(editor);
                        }
                    });
            menuItems.add(menuItem);
        }
        return menuItems;
    }

    public static int getDiagramEditorCount(@NotNull final UiContext context) {
        return getDiagramEditors(context).size();
    }

    @NotNull
    private static List<JSDiagramEditor> getDiagramEditors(@NotNull final UiContext context) {
        return context.config().getDiagramEditors();
    }

}
