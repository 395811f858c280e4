/*
 * List box whose style depends on the selection mode, which supports double-click handlers and
 * copies each option's full text into its title so it shows as a hover tooltip.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.dom.client.OptionElement;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.HasDoubleClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.HasDirection;
import com.google.gwt.user.client.ui.ListBox;

public class CydeviaListBox extends ListBox implements HasDoubleClickHandlers {

    public CydeviaListBox() {
        this(false);
    }

    public CydeviaListBox(final boolean isMultipleSelect) {
        super(isMultipleSelect);
        init();
    }

    private void init() {
        setStylePrimaryName(isMultipleSelect() ? "cydevia-ParameterListBox" : "cydevia-ParameterListBoxSingle");
    }
    
    @Override
    public HandlerRegistration addDoubleClickHandler(final DoubleClickHandler handler) {
        // addDomHandler sinks the dblclick event on the select element, which ListBox does not
        // expose on its own.
        return addDomHandler(handler, DoubleClickEvent.getType());
    }

    /**
     * Set option title too
     */
    @Override
    protected void setOptionText(final OptionElement option, final String text, final HasDirection.Direction dir) {
        // Runs whenever ListBox sets an option's text, so each title stays in step with its label.
        super.setOptionText(option, text, dir);
        option.setTitle(text);
    }

}
