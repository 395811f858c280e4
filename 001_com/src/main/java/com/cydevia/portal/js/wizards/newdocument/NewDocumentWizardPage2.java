/*
 * Renders the second wizard page, which holds both creation forms at once: a template table with a
 * name box and a template combo, and an upload table with a name box and a file input. The
 * template list is requested from the server while the page renders and fills the combo when the
 * reply arrives. Each time the page becomes visible, update reads the wizard's byUpload flag,
 * hides one table and shows the other. NewDocumentWizard reads the public fields directly in
 * performFinish, so they stay null until renderControl has run.
 */
package com.cydevia.portal.js.wizards.newdocument;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.LiveDocDataService;
import com.cydevia.alm.ui.client.tracker.LiveDocDataServiceAsync;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.JSimpleArea;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewDocumentWizardPage2 extends WizardPage<NewDocumentWizard> {
    private JSimpleArea container;
    private String title;
    
    private JTextBox idBox;
    private JTextBox nameBox;
    private JTextArea descArea;
    
    /**
     * The template form. Each combo item carries a full template path as its data, which the
     * wizard reads on finish.
     */
    public JComboBox templateBox;
    public JTextBox documentName1;
    
    /**
     * The upload form, shown instead of the template form when the wizard is in upload mode.
     */
    public JTextBox documentName2;
    public JSFileUpload fileUpload;
    
    /**
     * Element ids returned by appendTable. update looks them up in the document, so they resolve
     * only after the rendered HTML is attached.
     */
    private String table1Id;
    private String table2Id;
    
    private final LiveDocDataServiceAsync service =
    (LiveDocDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(LiveDocDataService.class));
    
    public NewDocumentWizardPage2(final String pageName) {
        super(pageName);
        container = new JSimpleArea(null, true);
    }
    
    public NewDocumentWizardPage2(final String pageName, final String title) {
        super(pageName, title);
        container = new JSimpleArea(null, true);
        this.title = title;
    }
    
    @Override
    public void renderControl(final IHTMLJsBuilder b) {
        final IHTMLJsBuilder builder = new HTMLBuilder();
        
        builder.appendElementStart("div", WizardContainer.css2().Description(), null, null);
        builder.appendElementStart("span", WizardContainer.css2().BlueTextBold(), null, null);
        builder.appendText(title);
        builder.appendElementEnd("span");
        builder.appendElementEnd("div");
        
        // A single handler is shared by both name boxes and registered for keypress, so a typed
        // character is checked as it is entered.
        final IJSEventHandler handlerForValidation = new IJSEventHandler() {
            @Override
            public void handleEvent(final Event event, final Node target) {
                final int charCode = JSUtil.getCharCode(event);
                
                // 96 is the backtick character
                if (charCode == 96) {
                    JSSharedUtil.alert(Localization.getString("dialog.document.message.characterIsNotAllowed"));
                    JSUtil.stopEventPropagation(event);
                }
            }
        };
        
        // The template table, created with an id so that update can hide or show it.
        table1Id = builder.appendTable("0", "2", WizardContainer.css2().ListTable(), null, true, null);
        
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
        // The red asterisk marks the field as required; the name itself is checked only when the
        // wizard finishes.
        builder.appendHTML("<span style='color:red'>*</span>"
                + Localization.getString("definition.documentName") + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        builder.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
        documentName1 = new JTextBox("", "", false, false, null);
        documentName1.setHandler("keypress", handlerForValidation, false);
        container.registerChild(documentName1);
        documentName1.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
        builder.appendHTML("<span style='color:red'>*</span>"
                + Localization.getString("definition.template") + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        builder.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
        templateBox = new JComboBox("", null, 200, false, false);
        container.registerChild(templateBox);
        templateBox.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        
        builder.appendElementEnd("table");
        
        // Issued during rendering, and it uses the wizard's context. The combo stays empty until
        // this callback runs.
        service.loadNewDocumentData(getWizard().getContext(), new RPCCallback<ArrayList<String>>() {
            @Override
            public void callback(final ArrayList<String> data) {
                updateTemplatesData(data);
            }
        });
        
        // The upload table, built into the same HTML after the template table; update decides
        // which one is visible.
        table2Id = builder.appendTable("0", "2", WizardContainer.css2().ListTable(), null, true, null);
        
        builder.appendElementStart("tr", null, null, null);
        // A single cell spanning both columns holds the note about documents that already exist.
        builder.appendCellStart("2", null, null, null, CssFonts.css().basic(), null);
        builder.appendText(Localization.getString("dialog.document.newDocumentWizard.label.ifDocumentAlreadyExists"));
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
        builder.appendHTML("<span style='color:red'>*</span>"
                + Localization.getString("definition.documentName") + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        builder.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
        documentName2 = new JTextBox("", "", false, false, null);
        documentName2.setHandler("keypress", handlerForValidation, false);
        container.registerChild(documentName2);
        documentName2.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
        builder.appendHTML("<span style='color:red'>*</span>"
                + Localization.getString("definition.file") + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        builder.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
        fileUpload = new JSFileUpload();
        container.registerChild(fileUpload);
        // A wrapper with a fixed 22px height and hidden overflow keeps the file input within one
        // row.
        builder.appendElementStart("div", null, "overflow:hidden;height:22px;width:100%;", null);
        fileUpload.render(builder);
        builder.appendElementEnd("div");
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        
        builder.appendElementEnd("table");
        
        // As on the first page, the markup is stored as the container's HTML and the container
        // renders into the caller's builder.
        container.setHTML(builder.toString());
        
        container.render(b);
    }
    
    /**
     * Turns each server path into a combo item labelled by the text after the last '/', keeping
     * the whole path as data. For example, "templates/a/Spec.doc" is listed as "Spec.doc". A path
     * without '/' is listed whole, since lastIndexOf gives -1 and the substring starts at 0. The
     * new items replace whatever list the combo held.
     */
    private void updateTemplatesData(final List templates) {
        final List items = new ArrayList();
        final Iterator iter = templates.iterator();
        while (iter.hasNext()) {
            final String t = (String) iter.next();
            
            items.add(new JComboBox.ComboBoxItem(t.substring(t.lastIndexOf("/") + 1), null, null, null, t, null));
        }
        templateBox.setItems(items);
    }
    
    @Override
    public JSimpleArea getControl() {
        return container;
    }
    
    /**
     * idBox, nameBox and descArea are never created on this page, so these getters need them to be
     * set from elsewhere; without nameBox, getName gives the page's name, as the wizard asks it.
     */
    public String getId() {
        return idBox.getValue();
    }
    
    @Override
    public String getName() {
        return nameBox != null ? nameBox.getValue() : super.getName();
    }
    
    public String getDescriptionArea() {
        return descArea.getValue();
    }
    
    @Override
    public void performHelp() {
        
    }
    
    @Override
    public void setVisible(final boolean visible) {
        // Refreshes which table shows before the container becomes visible, so the form matches
        // the mode chosen on the first page.
        if (visible) {
            update();
        }
        container.setVisible(visible);
    }
    
    private void update() {
        // Exactly one table ends up visible: the table being hidden is handled first, then the
        // other is shown.
        if (getWizard().isByUpload()) {
            JSUtil.showTable(Document.get().getElementById(table1Id), false);
            JSUtil.showTable(Document.get().getElementById(table2Id), true);
        } else {
            JSUtil.showTable(Document.get().getElementById(table2Id), false);
            JSUtil.showTable(Document.get().getElementById(table1Id), true);
        }
    }
    
    @Override
    public void cleanup() {
        // Only the template combo is hidden on cleanup; the rest of the page is left as it is.
        templateBox.hide();
    }
    
}
