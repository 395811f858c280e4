/*
 * Builds the localized paragraph menu items shared by document context menus; each method gets a
 * menu item from the UI context's simple widget factory, sets its label and tooltip from
 * localization keys, and attaches the caller's runnable as the selection handler.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;

import org.jetbrains.annotations.NotNull;

public class CommonMenuActionsProvider {

    @NotNull
    private final UiContext context;

    public CommonMenuActionsProvider(@NotNull UiContext context) {
        this.context = context;
    }

    /**
     * The item is not added to any menu here; the caller attaches it, as ContextMenuBase does
     * under its Insert item.
     */
    @NotNull
    public SharedMenuItem paragraphAboveAction(@NotNull Runnable selectionHandler) {
        SharedSimpleWidgetFactory factory = context.create().simple();
        return factory.menuItem(context.localization().getString("richtext.typeicon.paragraphAbove")
                ).setTooltip(context.localization().getString("richtext.typeicon.paragraphAboveTooltip")
                ).setSelectionHandler(selectionHandler);
    }

    /**
     * Same as the above action but with the below label and tooltip keys.
     */
    @NotNull
    public SharedMenuItem paragraphBelowAction(@NotNull Runnable selectionHandler) {
        SharedSimpleWidgetFactory factory = context.create().simple();
        return factory.menuItem(
                context.localization().getString("richtext.typeicon.paragraphBelow")
                ).setTooltip(context.localization().getString("richtext.typeicon.paragraphBelowTooltip")
                ).setSelectionHandler(selectionHandler);
    }

    /**
     * Uses the insert-specific label but the same tooltip key as paragraphAboveAction.
     */
    @NotNull
    public SharedMenuItem insertParagraphAboveAction(@NotNull Runnable selectionHandler) {
        SharedSimpleWidgetFactory factory = context.create().simple();
        return factory.menuItem(
                context.localization().getString("richtext.typeicon.insertParagraphAbove")
                ).setTooltip(context.localization().getString("richtext.typeicon.paragraphAboveTooltip")
                ).setSelectionHandler(selectionHandler);
    }

    /**
     * Likewise shares the tooltip key of paragraphBelowAction while using its own label.
     */
    @NotNull
    public SharedMenuItem insertParagraphBelowAction(@NotNull Runnable selectionHandler) {
        SharedSimpleWidgetFactory factory = context.create().simple();
        return factory.menuItem(
                context.localization().getString("richtext.typeicon.insertParagraphBelow")
                ).setTooltip(context.localization().getString("richtext.typeicon.paragraphBelowTooltip")
                ).setSelectionHandler(selectionHandler);
    }

}
