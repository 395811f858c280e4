package com.cydevia.portal.js.editors.richtext.objectactions;

import com.google.gwt.dom.client.Element;

import java.util.List;

public interface IObjectActionsProvider {
    /**
     * @return vertical offset for the actions menu
     */
    int getOffset();

    /**
     * Creates actions for the currently selected DOM Element.
     * 
     * @param selectedDOMElement
     *          selected DOM Element
     * @return list of actions
     */
    List<IObjectAction> getActions(Element selectedDOMElement);

    /**
     * An action.
     */
    interface IObjectAction {
        /**
         * @return label for object action.
         */
        String getLabel();

        /**
         * execution of action
         */
        void execute();

    }
}
