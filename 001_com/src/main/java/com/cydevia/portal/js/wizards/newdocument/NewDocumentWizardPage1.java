/*
 * Renders the wizard's first page, a choice between creating a document from a template or by
 * uploading a file. Each of the two icon actions records the choice with setByUpload, marks the
 * page complete and shows the wizard's next page. The page therefore stays incomplete until one of
 * them is clicked.
 */
package com.cydevia.portal.js.wizards.newdocument;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSimpleArea;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;
import com.cydevia.reina.web.shared.localization.Localization;

public class NewDocumentWizardPage1 extends WizardPage<NewDocumentWizard> {
    
    /**
     * Shared by all instances; created on the first css() call.
     */
    private static CssBundle CSSB;
    
    public static final CSS css() {
        // The bundle is created and its styles injected only once, on first use.
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    private JSimpleArea container;
    private String title;
    
    private JComboBox combo;
    
    public NewDocumentWizardPage1(final String pageName) {
        super(pageName);
        container = new JSimpleArea(null, true);
        // Starts incomplete; only the action handlers in renderControl mark it complete.
        setPageComplete(false);
    }
    
    public NewDocumentWizardPage1(final String pageName, final String title) {
        super(pageName, title);
        this.title = title;
        container = new JSimpleArea(null, true);
        setPageComplete(false);
    }
    
    @Override
    public void renderControl(final IHTMLJsBuilder b) {
        // Markup is built in a separate builder and stored as the container's HTML, and the
        // container then renders into the builder passed in.
        final IHTMLJsBuilder builder = new HTMLBuilder();
        
        builder.appendElementStart("div", null, null, null, true, null);
        
        builder.appendElementStart("div", WizardContainer.css2().Description(), null, null);
        builder.appendElementStart("span", WizardContainer.css2().BlueTextBold(), null, null);
        
        builder.appendText(title);
        builder.appendElementEnd("span");
        builder.appendElementEnd("div");
        
        // A two-row table, one row per creation method.
        builder.appendTable("0", "2", null, null);
        
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, null, null);
        
        final JIconAction templ = new JIconAction("/cydevia/ria/images/actions/create_from_template.gif",
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        // Sets template mode before showPage, because the second page's update
                        // reads this flag when it becomes visible.
                        NewDocumentWizardPage1.this.getWizard().setByUpload(false);
                        NewDocumentWizardPage1.this.setPageComplete(true);
                        NewDocumentWizardPage1.this.getWizard().getContainer().showPage(
                                NewDocumentWizardPage1.this.getWizard().getNextPage(NewDocumentWizardPage1.this));
                    }
                }, css().Template(), Localization.getString("dialog.createNewDocument.iconTitle.createByTemplate"), true);
                
        // Registered as a child of the container before its markup is written, so it is part of
        // the area whose HTML is set below.
        container.registerChild(templ);
        templ.render(builder);
        
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, null, null);
        
        final JIconAction upl = new JIconAction("/cydevia/ria/images/actions/upload_file.gif", new IJSEventHandler() {
            @Override
            public void handleEvent(final Event event, final Node target) {
                // Upload mode, set before showPage for the same reason as the template action.
                NewDocumentWizardPage1.this.getWizard().setByUpload(true);
                NewDocumentWizardPage1.this.setPageComplete(true);
                NewDocumentWizardPage1.this.getWizard().getContainer().showPage(
                        NewDocumentWizardPage1.this.getWizard().getNextPage(NewDocumentWizardPage1.this));
            }
        }, css().Upload(), Localization.getString("dialog.createNewDocument.iconTitle.createByUpload"), true);
        
        container.registerChild(upl);
        upl.render(builder);
        
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        builder.appendElementEnd("div");
        
        container.setHTML(builder.toString());
        
        container.render(b);
        
        // Rendering resets the mode to upload, so a choice made before a re-render holds only
        // until an action is clicked again.
        getWizard().setByUpload(true);
    }
    
    @Override
    public JSimpleArea getControl() {
        return container;
    }
    
    public String getProjectId() {
        return combo.getValue();
    }
    
    public String getProjectName() {
        return combo.getText();
    }
    
    @Override
    public void performHelp() {
        
    }
    
    @Override
    public void setVisible(final boolean visible) {
        // Only toggles the container; nothing is refreshed when this page is shown.
        container.setVisible(visible);
    }
    
    public interface CSS extends CssResource {
        String Template();
        
        String Upload();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("NewDocumentWizardPage1.css")
        CSS css();
    }
}
