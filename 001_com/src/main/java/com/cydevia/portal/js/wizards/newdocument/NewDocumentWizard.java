/*
 * Creates a new document either from a chosen template or from an uploaded file, through a
 * two-page wizard. The first page sets the byUpload flag on this wizard, and the second page reads
 * that flag to show the matching form. performFinish then reads the second page's public fields,
 * checks the name and gives it an extension with getValidName. Both paths ask the server whether
 * the document exists, let the user confirm overwriting, create it, and in documentCreated end the
 * wizard, refresh the document list and navigate to the new page. The PortalSiteContext must be
 * set before the second page renders, since every server call and the final navigation use it.
 */
package com.cydevia.portal.js.wizards.newdocument;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.LiveDocDataService;
import com.cydevia.alm.ui.client.tracker.LiveDocDataServiceAsync;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.wizard.Wizard;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.Map;

public class NewDocumentWizard extends Wizard {
    private static final String img = "/cydevia/ria/images/wizards/document.gif";
    /**
     * Both pages are created in addPages. page2's form fields stay null until that page has
     * rendered, and performFinish checks for this.
     */
    private NewDocumentWizardPage1 page1;
    private NewDocumentWizardPage2 page2;
    
    /**
     * The chosen mode: true means upload and false means template. The first page's actions set
     * it, and it defaults to true whenever that page renders; performFinish and the second page's
     * update read it.
     */
    private boolean byUpload;
    /**
     * The scope for every service call and for the navigation path. documentCreated dereferences
     * it without a null check, so setContext must be called before the pages are used.
     */
    private PortalSiteContext context;
    
    /**
     * Returns null when the name is acceptable, and otherwise a localized message listing the
     * characters that InvalidChars.LIVEDOC rejects. A null name gives a non-null result, so
     * performFinish alerts and stops before its blank check.
     */
    private static String validateDocumentName(String name) {
        if (name == null) {
            return "";
        }
        if (!InvalidChars.LIVEDOC.isValidName(name)) {
            return Localization.getString("dialog.document.message.invalidDocumentName",
                    InvalidChars.LIVEDOC.prettyPrint());
        }
        return null;
    }
    

    /**
     * An asynchronous RPC proxy, so every call below continues in an RPCCallback instead of
     * returning a result.
     */
    private final LiveDocDataServiceAsync service =
    (LiveDocDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(LiveDocDataService.class));
    
    public NewDocumentWizard() {
        setWindowTitle(Localization.getString("dialog.createNewDocument"));
    }

    
    /**
     * Always returns false; the wizard is finished asynchronously once the document has been created.
     */
    @Override
    public boolean performFinish() {
        // In upload mode only documentName2 and fileUpload are read; the template form is ignored
        // even if it was filled.
        if (byUpload) {
            // If page2 never rendered, these fields are null, nothing is checked or sent, and the
            // method falls through to return false.
            if (page2.documentName2 != null && page2.fileUpload != null) {
                
                final String v = validateDocumentName(page2.documentName2.getValue());
                if (v != null) {
                    JSSharedUtil.alert(v);
                    return false;
                }
                
                // A null or blank name or file path is rejected here.
                if (page2.documentName2.getValue() == null || page2.documentName2.getValue().trim().length() == 0 ||
                        page2.fileUpload.getInputValue() == null || page2.fileUpload.getInputValue().trim().length() == 0) {
                    
                    JSSharedUtil.alert(Localization.getString("dialog.document.message.documentNameOrFileNotFilled"));
                } else {
                    
                    // The file is uploaded first. Creation continues only when the upload reports
                    // a server path, and that path is what goes to the server.
                    page2.fileUpload.upload(new JSFileUpload.ICallback() {
                        @Override
                        public void fileUploaded(final String serverPath) {
                            // The extension comes from the local file input, e.g. name "Spec" with
                            // file "C:/in/spec.doc" becomes "Spec.doc".
                            submitNewDocumentFile(getValidName(page2.documentName2.getValue(), page2.fileUpload.getInputValue()),
                                    serverPath);
                        }
                        
                        @Override
                        public boolean fileUploadFailed(final Throwable caught) {
                            return false;
                        }
                    });
                }
            }
            
        } else {
            
            // In template mode the combo item's data is the full template path. It serves both as
            // the extension source and as the location sent to the server.
            if (page2.documentName1 != null && page2.templateBox != null) {
                final String v = validateDocumentName(page2.documentName1.getValue());
                if (v != null) {
                    JSSharedUtil.alert(v);
                    return false;
                }
                
                if (page2.documentName1.getValue() == null || page2.documentName1.getValue().trim().length() == 0) {
                    JSSharedUtil.alert(Localization.getString("dialog.document.message.documentNameNotFilled"));
                } else {
                    submitNewDocumentTemplate(getValidName(page2.documentName1.getValue(),
                            (String) page2.templateBox.getSelectedItem().getData()),
                            (String) page2.templateBox.getSelectedItem().getData());
                }
            }
            
        }
        
        return false;
        
    }
    
    /**
     * Makes sure the name ends in the source's extension. ".doc" and ".xls" are matched at the end
     * of inputValue. Otherwise the text from the last '.' is appended,
     * for example name "Spec" with "x/tpl.pdf" gives "Spec.pdf". If inputValue has no '.',
     * nothing is appended.
     */
    protected String getValidName(String value, String inputValue) {
        String name = value;
        
        // The .doc and .xls cases use indexOf on the name, so the extension anywhere in it
        // prevents appending. Other inputs fall to the last branch, e.g. "x/tpl.docx" gives
        // "Spec.docx".
        if (inputValue.endsWith(".doc")) {
            if (value.indexOf(".doc") == -1) {
                name += ".doc";
            }
        } else if (inputValue.endsWith(".xls")) {
            if (value.indexOf(".xls") == -1) {
                name += ".xls";
            }
        } else {
            final int dot = inputValue.lastIndexOf(".");
            if (dot != -1) {
                name += inputValue.substring(dot);
            }
        }
        return name;
    }
    
    private void submitNewDocumentFile(final String name, final String serverPath) {
        
        final NewDocumentWizard wizard = this;
        
        // Checks for an existing document first. If the user declines the overwrite prompt, the
        // callback returns, nothing is created and the wizard stays open.
        service.exitsDocument(context, name, serverPath, new RPCCallback<Boolean>() {
            @Override
            public void callback(final Boolean exits) {
                if (exits.booleanValue()) {
                    final boolean ow = JSSharedUtil.confirm(Localization.getString(
                            "dialog.createNewDocument.message.documentAlreadyExists", name), true);
                    if (!ow) {
                        return;
                    }
                }
                
                // The string returned by creation becomes the last segment of the navigation path
                // in documentCreated.
                service.createNewDocumentByFile(context, name, serverPath, new RPCCallback<String>() {
                    @Override
                    public void callback(final String data) {
                        wizard.documentCreated(data);
                    }
                    
                    @Override
                    public boolean handleError(final Throwable error) {
                        JSSharedUtil.alert(Localization.getString("dialog.document.message.documentFormatIsInvalid"));
                        return true;
                    }
                });
            }
        });
    }
    
    private void submitNewDocumentTemplate(final String name, final String templateLocation) {
        
        final NewDocumentWizard wizard = this;
        
        // The same check, confirm and create sequence as the upload path, using the template
        // location; no error handler is given for this creation.
        service.exitsDocument(context, name, templateLocation, new RPCCallback<Boolean>() {
            @Override
            public void callback(final Boolean exits) {
                if (exits.booleanValue()) {
                    final boolean ow = JSSharedUtil.confirm(Localization.getString(
                            "dialog.createNewDocument.message.documentAlreadyExists", name), true);
                    if (!ow) {
                        return;
                    }
                }
                
                service.createNewDocumentByTemplate(context, name, templateLocation, new RPCCallback<String>() {
                    @Override
                    public void callback(final String data) {
                        wizard.documentCreated(data);
                    }
                });
            }
        });
    }
    
    private void documentCreated(final String data) {
        // Ends the wizard first, then refreshes the navigator's document list and opens the new
        // document.
        end();
        String dsPath = context.getScope().getDSPath();
        // A missing or empty scope path falls back to "documents". For example, an empty path and
        // data "Spec" navigate to "page:documents/Spec", while path "proj/docs" gives
        // "page:proj/docs/Spec".
        if (dsPath == null || dsPath.length() == 0) {
            dsPath = "documents";
        }
        dsPath += "/" + data;
        Navigator.getInstance().refreshDocuments();
        NavigationControler.getInstance().navigate("page:" + dsPath);
        
        // Reached only after a successful creation; a declined overwrite or a failed call never
        // fires this.
        fireFinished();
    }
    
    public Map getOverviewValues() {
        final Map<String, String> values = new HashMap<String, String>();
        values.put("projectName", page1.getProjectName());
        values.put("name", page2.getName());
        values.put("id", page2.getId());
        values.put("description", page2.getDescriptionArea());
        return values;
    }
    
    @Override
    public void addPages() {
        // The pages are added in order, the method choice first and the form second. The first
        // page's actions show whatever getNextPage returns for it.
        super.addPages();
        page1 = new NewDocumentWizardPage1("select_method", Localization.getString("dialog.document.label.selectMethod"));
        addPage(page1);
        
        page2 = new NewDocumentWizardPage2("spec_document", Localization.getString("dialog.createNewDocument"));
        addPage(page2);
    }
    
    @Override
    public String getDefaultPageImage() {
        return img;
    }
    
    public void setByUpload(boolean upload) {
        this.byUpload = upload;
    }
    
    public boolean isByUpload() {
        return this.byUpload;
    }

    public void setContext(PortalSiteContext context) {
        this.context = context;
    }

    public PortalSiteContext getContext() {
        return this.context;
    }

}
