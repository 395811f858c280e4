/*
 * Lays out the basics form as one list of scalar field widgets, optionally preceded by the form's
 * limited-creation message. Field order follows the form's markMode: location, url, id and
 * trackerPrefix when marking an existing location, and id first when creating, so the user types
 * the id before choosing where it goes.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

public class NewProjectBasicsWizardFormLayouter extends AbstractFormLayouter<NewProjectBasicsWizardForm> {
    
    private AbstractFormLayouter.MyValueList fieldsList;
    
    /**
     * Copied once at construction, so a later change on the form is not reflected in the rendered
     * page.
     */
    private String limmitedCreateProjectMessage;
    
    public NewProjectBasicsWizardFormLayouter(NewProjectBasicsWizardForm form) {
        super(form);
        
        limmitedCreateProjectMessage = form.getLimmitedCreateProjectMessage();
        
        fieldsList = new AbstractFormLayouter.MyValueList(form, css().BitWiderContainer());
        if (form.markMode) {
            fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "location"));            
            fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "url"));
            fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "id"));
            fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "trackerPrefix"));
        } else {
            fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "id"));
            fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "location"));            
            fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "url"));
            fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "trackerPrefix"));
        }
    }
    
    @Override
    protected Element getFieldContainer(String fieldId) {
        return fieldsList.getFieldContainer(fieldId);
    }
    
    @Override
    public boolean isPanelEditor(String fieldId) {
        // No field of this form is placed in a separate panel; every container comes from the
        // field list.
        return false;
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        
        renderContainerStart(builder);
        
        // The message is appended as markup inside a padded DIV and appears only when the form
        // supplied one.
        if (limmitedCreateProjectMessage != null) {
            builder.appendElementStart("DIV", null, "padding-bottom:10px;", null);
            builder.appendHTML(limmitedCreateProjectMessage);
            builder.appendElementEnd("DIV");
        }
        
        fieldsList.render(builder);
        
        renderContainerEnd(builder);
    }
}
