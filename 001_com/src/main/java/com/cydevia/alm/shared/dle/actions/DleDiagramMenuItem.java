/*
 * Builds a toolbar menu entry for inserting diagrams and keeps its enabled state in step with the
 * editor selection. The constructor asks DiagramEditorUtil for the diagram items a
 * DleDiagramActionProvider offers over the model, then attaches one resulting entry to the target
 * menu. Later calls to update enable or disable that same entry. createMenuItem runs in the
 * constructor only after model and context are assigned, because it reads both.
 */
package com.cydevia.alm.shared.dle.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.toolbar.DiagramEditorUtil;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;

public class DleDiagramMenuItem implements RichTextToolbarMenuItem<DleEventContext> {
    @NotNull 
    private final DleModel model;
    @NotNull 
    private final UiContext context;
    @NotNull
    private final SharedMenuItem item;

    public DleDiagramMenuItem(@NotNull DleModel model, @NotNull UiContext context, @NotNull WithMenu target) {
        this.model = model;
        this.context = context;

        item = createMenuItem();
        target.addMenuItem(item);
    }
    
    @Override
    public void update(@NotNull DleEventContext eventContext) {
        item.setEnabled(isEnabled(eventContext));
    }

    /**
     * Enablement comes from the selection's formatter factory: the diagram insertion action it
     * returns for this event context says whether it can run here.
     */
    private boolean isEnabled(@NotNull DleEventContext eventContext) {
        return eventContext.getSelection().getFormatterFactory().insertDiagram(eventContext).isEnabled();
    }
    
    @NotNull
    private SharedMenuItem createMenuItem() {
        StrictList<SharedMenuItem> menuItems = DiagramEditorUtil.getMenu(context, new DleDiagramActionProvider(model));
        // Zero items is an error, one item is attached directly with no parent, and two or more
        // are grouped under a localized insert-diagram item with its own icon and tooltip.
        switch (menuItems.size()) {
            case 0: throw new IllegalStateException("No menu items for Diagram menu.");
            case 1: return menuItems.getLast();
            default: {
                String label = context.localization().getString("richtext.toolbar.insert.diagram.label");
                String icon = "/cydevia/ria/images/dle/insert/diagram.png";
                String tooltip = context.localization().getString("richtext.toolbar.insert.diagram.tooltip");
                SharedMenuItem menuItem = context.create().button().menuItem(label).setIcon(icon).setTooltip(tooltip);
                for (SharedMenuItem subItem : menuItems) {
                    menuItem.addMenuItem(subItem);
                }
                return menuItem;
            }
        }
    }

}
