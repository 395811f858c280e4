/*
 * Lays out the project form: eight scalar fields in a list, with the description in its own wizard
 * panel below them. render first writes the content into a separate builder, then hands the
 * resulting HTML to a scroll pane and renders that pane into the outer builder. getFieldContainer
 * and isPanelEditor agree that "description" lives in the panel's content cell, while every other
 * field lives in the list.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.portal.js.wizards.WizardFormPanel;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

public class NewProjectWizardFormLayouter extends AbstractFormLayouter<NewProjectWizardForm> {
    
    private AbstractFormLayouter.MyValueList fieldsList;
    /**
     * Holds the description editor, rendered inside the field container between the list and the
     * container end.
     */
    private FormPanel descriptionPanel;
    /**
     * Scroll pane that wraps the whole rendered form so long content can scroll.
     */
    private HTMLScrollPane container;
    
    public NewProjectWizardFormLayouter(NewProjectWizardForm form) {
        super(form);
        
        fieldsList = new AbstractFormLayouter.MyValueList(form, css().SimpleContainer());
        
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "name"));
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "id"));
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "lead"));
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "active"));
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "start"));            
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "finish"));
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "trackerPrefix"));
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "url"));
        
        descriptionPanel = new WizardFormPanel(form, Localization.getString("field.Project.description.label"), true);
        registerChild(descriptionPanel);
        descriptionPanel.setContent(new AbstractFormLayouter.ScalarFieldWidget(form, "description"));
        
        container = new HTMLScrollPane();
        registerChild(container);
    }
    
    @Override
    protected Element getFieldContainer(String fieldId) {
        // Must point to the cell the panel renders, matching isPanelEditor returning true only for
        // description.
        if ("description".equals(fieldId)) {
            return descriptionPanel.getContentTd();
        }
        return fieldsList.getFieldContainer(fieldId);
    }
    
    @Override
    public boolean isPanelEditor(String fieldId) {
        return "description".equals(fieldId);
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        // The content goes into a separate HTMLBuilder because the scroll pane takes a finished
        // HTML string as its content.
        IHTMLJsBuilder b = new HTMLBuilder();
        renderContent(b);
        container.setHTMLContent(b.toString());
        container.render(builder);
    }
    
    public void renderContent(IHTMLJsBuilder builder) {
        // Outer div at 96% width wraps the container, and an inner 99% div keeps the description
        // panel within it.
        builder.appendElementStart("div", null, "width:96%;", null);
        renderContainerStart(builder);
        fieldsList.render(builder);
        builder.appendElementStart("div", null, "width:99%", null);
        descriptionPanel.render(builder);
        builder.appendElementEnd("div");
        renderContainerEnd(builder);
        builder.appendElementEnd("div");
    }
    
    @Nullable
    @Override
    protected MyValueList getHandleOverField() {
        // Returns the field list to the base layouter for its field handling.
        return this.fieldsList;
    }
}
