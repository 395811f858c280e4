/*
 * Lays out the move-project form: an optional message, then the id, location and url fields in one
 * simple container, then two fixed localized notes. The constructor reads the message from the
 * form, so the form must set it before creating the layouter, which its constructor does.
 * getFieldContainer delegates to the field list, so editors are placed into the containers that
 * the list renders.
 */
package com.cydevia.portal.js.wizards.markproject;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class MoveProjectWizardFormLayouter extends
        AbstractFormLayouter<MoveProjectWizardForm> {

    private MyValueList fieldsList;
    private String limmitedCreateProjectMessage; 
    
    public MoveProjectWizardFormLayouter(MoveProjectWizardForm form) {
        super(form);
        limmitedCreateProjectMessage = form.getLimmitedCreateProjectMessage();
        fieldsList = new MyValueList(form, css().SimpleContainer());
        fieldsList.addWidget(new ScalarFieldWidget(form, "id"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "location"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "url"));
    }
    
    
    @Override
    protected Element getFieldContainer(String fieldId) {
        return fieldsList.getFieldContainer(fieldId);
    }

    @Override
    public boolean isPanelEditor(String fieldId) {
        return false;
    }
    
    @Override
    public void render(IHTMLJsBuilder jsBuilder) {
        renderContainerStart(jsBuilder);
        // When the message is null, the block and its bottom padding are left out entirely.
        if (limmitedCreateProjectMessage != null) {
            jsBuilder.appendElementStart("DIV", null, "padding-bottom:10px;", null);
            jsBuilder.appendHTML(limmitedCreateProjectMessage);
            jsBuilder.appendElementEnd("DIV");
        }
        // The field list renders between the optional message and the notes, so the fields always
        // appear in that middle position.
        fieldsList.render(jsBuilder);
        // Both notes always follow the fields, each in its own block with top padding and the
        // basic font.
        jsBuilder.appendElementStart("DIV", null, "padding-top:10px;", CssFonts.css().basic());
        jsBuilder.appendHTML(Localization
                .getString("administration.project.projectCanBeUnavailable"));
        jsBuilder.appendElementEnd("DIV");
        jsBuilder.appendElementStart("DIV", null, "padding-top:10px;", CssFonts.css().basic());
        jsBuilder.appendHTML(Localization
                .getString("administration.project.locationAlreadyMarkedAsProject"));
        jsBuilder.appendElementEnd("DIV");
        renderContainerEnd(jsBuilder);
    }

}
