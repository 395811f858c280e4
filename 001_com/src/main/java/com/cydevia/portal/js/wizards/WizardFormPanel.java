/*
 * FormPanel subclass for wizard forms, built from a form and a title.
 */
package com.cydevia.portal.js.wizards;

import com.cydevia.portal.js.viewers.forms.AbstractForm;
import com.cydevia.portal.js.viewers.forms.FormPanel;

public class WizardFormPanel extends FormPanel {
    
    public WizardFormPanel(AbstractForm form, String title, boolean isExpanded) {
        super(form, title);
    }
}
