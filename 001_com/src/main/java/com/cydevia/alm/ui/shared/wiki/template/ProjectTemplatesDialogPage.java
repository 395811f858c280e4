/*
 * Builds one dialog page that edits, shows, uploads or duplicates a project template, depending on
 * the action passed to the constructor. The constructor creates only the widgets that action
 * needs, so any widget field may stay null, and the save callback checks for null before reading
 * each one. On save, the callback validates the ID and name, copies the widget values into the
 * shared template object, and then takes one of two paths. For an upload, it first sends the zip,
 * asks the server which template IDs would clash, and confirms an overwrite before continuing. On
 * both paths handleSave sends the duplicate or save RPC, refreshes the parent view when the RPC
 * returns, and closes the dialog.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.shared.JSUserLicense;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.JTextArea;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ProjectTemplatesDialogPage extends AbstractDialogPage {
    
    /**
     * Selects the title, the save button label, the visible fields and the RPC that handleSave
     * sends.
     */
    enum ProjectTemplatesAction {
        EDIT, SHOW, UPLOAD, DUPLICATE
    }

    /**
     * Remote service used for the upload ID check, deleting the temporary file, saving and
     * duplicating.
     */
    private final ProjectsDataServiceAsync service = (ProjectsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ProjectsDataService.class));
        
    /**
     * Outer row layout that holds the optional info table above the two-column field grid in
     * composite.
     */
    private HTMLComposite rootHolder;
    private HTMLComposite composite;
    private JTextBox nameBox;
    private JTextBox IDBox;
    private JTextArea descriptionBox;
    private JSFileUpload uploadInput;
    private SingleComboListEditor licenseEditor;
    private AbstractTopicView parentView;

    /**
     * The selected item's template object; the save callback writes the name, description and
     * licenses into it in place before sending it to the service.
     */
    private JSProjectTemplate template;
    /**
     * Set only in the upload callback, which runs only for UPLOAD, so it stays null for EDIT and
     * DUPLICATE when passed to the service.
     */
    private String serverPath;
    private ProjectTemplatesDialogPage.ProjectTemplatesAction action;
    
    /**
     * The first super argument is false only for SHOW. Each show* check decides whether a field
     * exists, so the widgets for hidden fields stay null for the life of the page.
     */
    public ProjectTemplatesDialogPage(AbstractTopicView parentView, HTMLTopicViewItem selectedItem, ProjectTemplatesAction action, boolean hasModifyPermission) {
        super(!action.equals(ProjectTemplatesAction.SHOW), getSaveButtonLabel(action));
        this.template = selectedItem.getTemplate();
        this.parentView = parentView;
        this.action = action;
        
        rootHolder = new HTMLComposite();
        rootHolder.setLayout(new RowLayout(true, "5", null, null));
        
        String infoText = createInfoText();
        HTMLContainer instructionsWidget = new HTMLContainer();
        instructionsWidget.setHTMLContent(infoText);
        rootHolder.addChild(instructionsWidget, null);
        
        composite = new HTMLComposite();
        composite.setLayout(new GridLayout(2, "10", null, null, false));
        GridLayout.Data labelStyle = new GridLayout.Data(DefaultWikiMacroRenderer.css().LabelStyleClass());
        GridLayout.Data textInputStyle = new GridLayout.Data(DefaultWikiMacroRenderer.css().width300pxInput());
        
        if (showIDBox(action)) {
            // The ID box is read-only without modify permission, when editing, or for a default
            // template that is not being duplicated; for example, SHOW of a non-default template
            // with permission leaves it editable.
            IDBox = new JTextBox("name", fillIDBox(action), !hasModifyPermission || disableIDBox(action), true, null);
            IDBox.setFullSize();
            composite.addChild(new HTMLTextWidget(Localization.getString("definition.id") + ":"), labelStyle);
            composite.addChild(IDBox, textInputStyle);
        }
        
        if(showNameBox(action)) {
            composite.addChild(new HTMLTextWidget(Localization.getString("definition.name") + ":"), labelStyle);
            nameBox = new JTextBox("name", fillNameBox(action), !hasModifyPermission || disableNameBox(action), true, null);
            nameBox.setFullSize();
            composite.addChild(nameBox, textInputStyle);
        }
        
        if (showDescriptionBox(action)) {
            composite.addChild(new HTMLTextWidget(Localization.getString("administration.project.projectDescription") + ":"), labelStyle);
            // The description is disabled for a default template, and read-only without
            // permission, even when the template is otherwise shown.
            descriptionBox = new JTextArea("description", template.description, 42, 5, null);
            descriptionBox.setHeight(65);
            descriptionBox.setEnabled(!template.defaultTemplate);
            descriptionBox.setReadOnly(!hasModifyPermission);
            composite.addChild(descriptionBox, textInputStyle);
        }
        
        if (showLicenceBox(action)) {
            composite.addChild(new HTMLTextWidget(Localization.getString("administration.project.usableWith") + ":"), labelStyle);  
            List<JComboBox.ComboBoxItem<String>> types = createLicenseTypes();
            // An empty row in the license list is a "not selected" option with a null id, which
            // parseLicenseValues later drops.
            licenseEditor = new SingleComboListEditor(types) {
                @Override
                protected JSEnumOption createEmptyDataInstance() {
                    return new JSEnumOption(null, Localization.getString("definition.notSelected"), null);
                }
            };
            // Seeds the list from the template's license IDs that match a known user license, so
            // unknown IDs are silently dropped; the list is locked without permission or for a
            // default template.
            licenseEditor.createModel((List) new ArrayList<JSEnumOption>(getLicensesFrom(template.licenses)), null, null, !hasModifyPermission || template.defaultTemplate, true, true, false);
            licenseEditor.setDisplayHeader(false);
            licenseEditor.setEditOnDemand(false);
            composite.addChild(licenseEditor, null);
        }
        
        if (showFilePicker(action)) {
            final HTMLContainer messageBox = new HTMLContainer();
            
            composite.addChild(new HTMLTextWidget(Localization.getString("administration.workItems.uploadTemplate") + ":"), labelStyle);
            uploadInput = new JSFileUpload();
            uploadInput.setHandler(new IJSEventHandler() {
                
                @Override
                public void handleEvent(Event event, Node target) {
                    // Runs on input events; a file name not ending in lowercase ".zip" (for
                    // example "t.ZIP") is cleared and a message is shown, otherwise the message is
                    // emptied.
                    if (!uploadInput.getInputValue().endsWith(".zip")) {
                        uploadInput.getInput().setValue("");
                        messageBox.setContent(new HTMLTextWidget(Localization.getString("administration.project.label.onlyZipFileExtensionsAllowed")));
                    } else {
                        messageBox.setHTMLContent("");
                    }
                }
            });
            composite.addChild(uploadInput, null);
            // This empty cell fills the label column so that, in the two-column grid, the message
            // box lines up under the file input.
            composite.addChild(new HTMLTextWidget(""), null);
            composite.addChild(messageBox, null);
        }
        rootHolder.addChild(composite, null);
    }
    
    /**
     * All license lookups and combo choices come from the parent view's DTO.
     */
    private List<JSUserLicense> getAllUserLicenses() {
        return parentView.dto.userLicenses;
    }
    
    /**
     * DUPLICATE and UPLOAD get a "finish" label; EDIT and SHOW get "save".
     */
    private static String getSaveButtonLabel(ProjectTemplatesAction action) {
        return (action.equals(ProjectTemplatesAction.DUPLICATE) || action.equals(ProjectTemplatesAction.UPLOAD)) ? 
                Localization.getString("definition.finish") : 
                Localization.getString("definition.save");      
    }
    
    /**
     * Returns "" for EDIT and SHOW, which have no info text; otherwise wraps the text in a one-row
     * table with an info icon in the first cell.
     */
    private String createInfoText() {
        String text = getInfoText();
        if (text == null) {
            return "";
        }
        HTMLBuilder builder = new HTMLBuilder();
        builder.appendTable("2", "0", null, null);
        builder.appendHTML("<tr>");
        
        builder.appendElementStart("td", null, null, null);
        builder.appendImage("/cydevia/ria/images/info_links.gif", null, null, null);
        builder.appendHTML("</td>");
        
        builder.appendCellStart(null, null, null, null, CssFonts.css().basic(), null);
        builder.appendText(text);
        builder.appendHTML("</td></tr></table>");
        
        return builder.toString();
    }
    
    private String getInfoText() {
        switch (action) {
            case UPLOAD:
                return Localization.getString("administration.project.chooseZipFile");
            case DUPLICATE:
                return Localization.getString("administration.project.enterIdAndNameForDuplicateTemplate");
            default:
                return null;
        }
    }
    
    /**
     * Each ID is looked up with a linear scan of the user licenses, so the order of the result
     * follows the iteration order of the given set.
     */
    private List<JSEnumOption> getLicensesFrom(Set<String> licenseIds) {
        List<JSEnumOption> list = new ArrayList<JSEnumOption>();
        for (String licenseId : licenseIds) {
            JSUserLicense license = getUserLicense(licenseId);
            if (license != null) {
                list.add(new JSEnumOption(licenseId, license.getLabel(), null));
            }
        }
        return list;
    }
    
    /**
     * Returns the first license whose ID equals the given one, or null when none matches.
     */
    private JSUserLicense getUserLicense(String id) {
        for (final JSUserLicense license : getAllUserLicenses()) {
            if (license.getId().equals(id)) {
                return license;
            }
        }
        return null;
    }
    
    /**
     * The first choice is "not selected" with a null value, followed by one choice per user
     * license in DTO order; the value of each choice is the license ID.
     */
    private List<JComboBox.ComboBoxItem<String>> createLicenseTypes() {
        List<JComboBox.ComboBoxItem<String>> types = new ArrayList<JComboBox.ComboBoxItem<String>>();
        types.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
        for (final JSUserLicense license : getAllUserLicenses()) {
            types.add(new JComboBox.ComboBoxItem<String>(license.getLabel(), license.getId(), null, null, null, null));
        }
        return types;
    }
    
    private boolean showFilePicker(ProjectTemplatesAction action) {
        return action.equals(ProjectTemplatesAction.UPLOAD);
    }

    private boolean showLicenceBox(ProjectTemplatesAction action) {
        if (action.equals(ProjectTemplatesAction.EDIT) || action.equals(ProjectTemplatesAction.SHOW)) {
            return true;
        }
        return false;
    }
    
    private boolean showDescriptionBox(ProjectTemplatesAction action) {
        if (action.equals(ProjectTemplatesAction.EDIT) || action.equals(ProjectTemplatesAction.SHOW)) {
            return true;
        }
        return false;
    }
      
    /**
     * A default template's name is locked except when duplicating, where the copy gets a new name.
     */
    private boolean disableNameBox(ProjectTemplatesAction action) {
        if (template.defaultTemplate && !action.equals(ProjectTemplatesAction.DUPLICATE)) {
            return true;
        }
        return false;
    }
    

    private boolean showNameBox(ProjectTemplatesAction action) {
        if (action.equals(ProjectTemplatesAction.UPLOAD)) {
            return false;
        }
        return true;
    }
    
    /**
     * Duplicating starts with a blank name, so validateInputs forces the user to type a new one.
     */
    private String fillNameBox(ProjectTemplatesAction action) {
        return action.equals(ProjectTemplatesAction.DUPLICATE) ? "" : template.name;
    }
    
    /**
     * The ID is prefilled only for EDIT and SHOW; DUPLICATE starts blank so that a new ID has to
     * be entered.
     */
    private String fillIDBox(ProjectTemplatesAction action) {
        return action.equals(ProjectTemplatesAction.EDIT) || action.equals(ProjectTemplatesAction.SHOW) ? template.id : "";
    }
    
    /**
     * Because && binds tighter than ||, this reads as EDIT or (default template and not
     * DUPLICATE); for example, DUPLICATE of a default template gives false.
     */
    private boolean disableIDBox(ProjectTemplatesAction action) {
        return action.equals(ProjectTemplatesAction.EDIT) || template.defaultTemplate && !action.equals(ProjectTemplatesAction.DUPLICATE);
    }
    
    private boolean showIDBox(ProjectTemplatesAction action) {
        if (action.equals(ProjectTemplatesAction.UPLOAD)) {
            return false;
        }
        return true;
    }
    
        
    @Override
    protected IHTMLJsWidget getContent() {
        return rootHolder;
    }
    
    @Override
    protected IJSCallback getSaveCallBack() {
        // The order of steps matters: validation runs first, so an invalid form leaves the dialog
        // open without showing progress or touching the template.
        return new IJSCallback() {
            
            @Override
            public void callBack() {
                if (!validateInputs()) {
                    return;
                }
                parentView.showProgress();
                
                // A hidden box gives "", so for UPLOAD the template name is overwritten with an
                // empty string before saving.
                template.name = nameBox != null ? nameBox.getValue() : "";
                template.description = descriptionBox != null ? descriptionBox.getValue() : "";
                // The licenses are replaced only when the license list exists, which is in EDIT
                // and SHOW.
                if (licenseEditor != null) {
                    template.licenses = parseLicenseValues((List) licenseEditor.getModel().getData());
                }
                // The upload path is asynchronous: the dialog stays open until the server replies
                // about ID clashes, and handleSave runs from inside that reply.
                if (action.equals(ProjectTemplatesAction.UPLOAD) && uploadInput.isFilled()) {
                    uploadInput.upload(new JSFileUpload.ICallback() {
                        
                        @Override
                        public boolean fileUploadFailed(Throwable caught) {
                            return false;
                        }
                        
                        @Override
                        public void fileUploaded(final String serverPath) {
                            ProjectTemplatesDialogPage.this.serverPath = serverPath;
                            // The server returns the IDs in the uploaded zip that already exist;
                            // an empty set means there is no clash.
                            service.validateUniqueUploadedTemplateID(serverPath, new RPCRegisteredCallback<Set<String>>() {
                                
                                @Override
                                public void callback(Set<String> result) {
                                    // If the user declines the overwrite, the uploaded temporary
                                    // file is deleted, the parent view is refreshed and the dialog
                                    // closes without saving.
                                    if (!result.isEmpty() && confirmOverwriteDialog(result) == false) {
                                        service.deleteTemporaryFile(serverPath, new RPCRegisteredCallback<Boolean>() {
                                            @Override
                                            public void callback(Boolean result) {}
                                        });
                                        parentView.onShow();
                                        closeCallBack.callBack();
                                        return;
                                    }
                                    handleSave();
                                }
                            });
                        }
                    });
                } else if (action.equals(ProjectTemplatesAction.UPLOAD) && uploadInput.isFilled() == false) {
                    // Pressing save during an upload with no file chosen does nothing, and the
                    // dialog stays open.
                    return;
                } else {
                    handleSave();
                }
            }
        };
    }

    /**
     * Turns the clash IDs into a comma-separated list for the prompt; for example, a set printed
     * as "[a, b]" becomes "a, b". Returns true when the user confirms.
     */
    private boolean confirmOverwriteDialog(Set<String> result) {
        String string = result + "";
        // drop the surrounding brackets of the set's string form
        return JSSharedUtil.confirm(Localization.getString("administration.project.templateAlreadyExists", string.substring(1, string.length() - 1)), true);
    }
    
    @Override
    protected IJSCallback getOkCallBack() {
        return null;
    }
    
    /**
     * Collects the chosen license IDs into a sorted set. Rows left at "not selected" (null id) and
     * removed rows are skipped, and the same license picked twice is stored once.
     */
    private Set<String> parseLicenseValues(List<IJSListItem> data) {
        Set<String> licenses = new TreeSet<String>();
        for (IJSListItem item : data) {
            JSEnumOption option = (JSEnumOption) item;
            if (option.id != null && !item.isRemoved()) {
                licenses.add(option.id);
            }
        }
        return licenses;   
    }
    
    /**
     * The ID is checked before the name, so only the first empty required field is alerted; both
     * checks trim the value, so whitespace alone counts as empty.
     */
    private boolean validateInputs() {
        boolean valid = true;
        if (IDBox != null && "".equals(IDBox.getValue().trim())) {
            JSSharedUtil.alert(Localization.getString("administration.project.message.pleaseFillRequiredParameter", Localization.getString("definition.id"))); 
            return false;
        }
        if (nameBox != null && "".equals(nameBox.getValue().trim())) {
            JSSharedUtil.alert(Localization.getString("administration.project.message.pleaseFillRequiredParameter", Localization.getString("definition.name"))); 
            return false;
        }
        return valid;
    }
        
    /**
     * DUPLICATE checks the new ID against the DTO's existing IDs on the client. SHOW sends no RPC.
     * Every path through this method ends by closing the dialog.
     */
    private void handleSave() {
        if (action.equals(ProjectTemplatesAction.DUPLICATE)) {
            String trim = IDBox.getValue().trim();
            Set<String> existingIDs = parentView.dto.existingIDs;
            Set<String> duplicatedIds = new TreeSet<String>();
            duplicatedIds.add(IDBox.getValue().trim());
            // Declining the overwrite of an existing ID refreshes the parent view and closes the
            // dialog without sending the duplicate request.
            if (existingIDs.contains(trim) && confirmOverwriteDialog(duplicatedIds) == false) {
                parentView.onShow();
                closeCallBack.callBack();
                return;
            }
            service.duplicateProjectTemplate(template , IDBox.getValue().trim(), serverPath, new RPCRegisteredCallback<Void>() {
                @Override
                public void callback(Void result) {
                    parentView.onShow();
                }
            });
        } else if (!action.equals(ProjectTemplatesAction.SHOW)) {
            // Reached for EDIT and UPLOAD; for UPLOAD, serverPath points at the file uploaded
            // earlier.
            service.saveProjectTemplate(template, serverPath, new RPCRegisteredCallback<Void>() {
                @Override
                public void callback(Void result) {
                    parentView.onShow();
                }
            });
        }
            
        // The dialog closes right after the request is sent, so the parent view is refreshed
        // later, when the RPC callback fires.
        closeCallBack.callBack();
    }
    
    @Override
    protected String getTitle() {
        // EDIT and SHOW share the properties title.
        switch (action) {
            case EDIT:
                return Localization.getString("administration.project.projectTemplateProperties");
            case SHOW:
                return Localization.getString("administration.project.projectTemplateProperties");
            case UPLOAD:
                return Localization.getString("administration.project.tooltip.uploadProjectTemplate");
            case DUPLICATE:
                return Localization.getString("administration.project.duplicateProjectTemplate");
            default:
                return null;
        }
    }
    
    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/feedback.gif";
    }
    
    @Override
    protected boolean showCancelButton() {
        return true;
    }
  
}
