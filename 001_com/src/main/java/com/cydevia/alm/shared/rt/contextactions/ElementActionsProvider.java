package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the context-popup actions for a clicked element. ContextActionsManager shows the first
 * non-empty list it gets from its providers.
 */
public interface ElementActionsProvider<T extends CommonEventContextBase> {
    interface ElementAction {
        /**
         * Returns the picture/label for the button which is shown in the context popup menu
         *
         * @return The action button label
         */
        @NotNull
        String getLabel();

        /**
         * Returns true if the context popup menu should disappear after selecting the action
         */
        boolean autoHideActionsOnExecute();

        /**
         * Performs the operation represented by this action
         *
         * @param actionContext
         *            The context for the action to execute
         */
        void execute(@NotNull ElementActionContext actionContext);
    }

    /**
     * Passed to an action when its button is clicked, so the action can reach that button or close
     * the popup.
     */
    interface ElementActionContext {
        @NotNull
        SharedButton getActionButton();

        /**
         * Hides the context popup
         */
        void hideActions();
    }

    /**
     * Returns a list of actions, where an action is represented by a button. This provider collects the actions that should be shown for the given element.
     * Returns an empty list if no action applies to the element.
     *
     * @param element
     *            The element for which the context popup menu is shown.
     * @return Returns the action list.
     */
    @NotNull
    StrictList<ElementAction> getActions(@NotNull T eventContext, @NotNull HtmlElement element);
}
