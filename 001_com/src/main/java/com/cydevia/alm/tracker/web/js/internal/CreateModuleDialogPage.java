/*
 * Builds and runs a dialog page that collects what is needed to create a new document or module:
 * title, name, optional type, space, work item type, link role and outline numbering. The
 * constructor starts an RPC for the project's types and link roles, and the form is built and
 * filled only when that reply arrives, inside the container returned by getContent. The
 * documentTitle flag switches all wording between document and module mode and decides whether a
 * space selector exists. Pressing OK runs local checks, then an asynchronous existence check on
 * the wiki service, and only then hands a ModuleDetails to the confirmation callback.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.TypesAndLinkRoles;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JFieldSet;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateModuleDialogPage extends AbstractDialogPage {
    
    /**
     * Shared by every instance; created and injected once, on the first css2 call.
     */
    private static CssBundle CSSB;

    
    /**
     * Lazily creates the bundle and injects its stylesheet on the first call, so later calls
     * return the same CSS without injecting it again.
     */
    public static final CSS css2(){
        if(CSSB == null){
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public interface CSS extends CssResource{
        String LabelStyleClass();
        String SecondBox2();
        String SecondBox();
        String HelpStyleClass();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("CreateModuleDialogPage.css")
        CSS css();
    }

    /**
     * Exists from construction because getContent returns it before the data RPC has answered; the
     * form is placed inside it only once that reply arrives.
     */
    private HTMLRPCAwareContainer rpcAwareContainer = new HTMLRPCAwareContainer();

    /**
     * Two-column grid: labels on the left, inputs on the right; rows that span both columns set
     * colspan to 2.
     */
    private HTMLComposite mainContainer;
    
    private JTextBox name;
    private JTextBox title;
    
    /**
     * Stays disabled until fillData has loaded the work item types.
     */
    private OptionComboBox wiTypeCombo;
    /**
     * Its items are rebuilt from linkRoles each time the work item type selection changes.
     */
    private JComboBox<JSLinkRoleOpt> linkRoleCombo;

    /**
     * When checked, the outline prefix box and its label are shown and the prefix is validated and
     * submitted.
     */
    private JSCheckBox usesOutlineNumb;
    private JTextBox prefix;

    /**
     * Maps a work item type id to the link role options allowed for it; null until the data RPC
     * returns.
     */
    private LinkedHashMap<String, ArrayList<JSLinkRoleOpt>> linkRoles;

    private ModulesDataServiceAsync service = CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
    private WikiDataServiceAsync wikiService = CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    
    /**
     * Only created in document mode, so it stays null for modules and every use must check the
     * mode or test for null.
     */
    private JComboBox<String> spacesCombo;
    private OptionComboBox documentTypeCombo;
    
    @Nullable
    private String projectId;
    @Nullable
    private String spaceId;
    @Nullable
    private String documentName;
    /**
     * True selects document mode (document wording and a space selector); false selects module
     * mode.
     */
    private boolean documentTitle;


    /**
     * Reply of the types and link roles RPC; null until it arrives.
     */
    private TypesAndLinkRoles data;
    /**
     * Receives the collected ModuleDetails once every check, including the existence check, has
     * passed.
     */
    @NotNull
    private CreateModuleDialog.IModuleDialogConfirmedCallback callback;
    
    /**
     * Only stores the arguments and starts loading; no widget except the RPC container exists
     * until the reply calls createLayout.
     */
    public CreateModuleDialogPage(@Nullable String projectId, @Nullable String spaceId, @Nullable String documentName, boolean documentsTitle, @NotNull CreateModuleDialog.IModuleDialogConfirmedCallback callback) {
        super();
        
        this.projectId = projectId;
        this.spaceId = spaceId;
        this.documentName = documentName;
        this.callback = callback;
        this.documentTitle = documentsTitle;
        
        loadData(this.projectId);
    }

    /**
     * Widget order is the visual row order; the converter is set up only after both title and name
     * boxes exist, so it is handed the created boxes rather than null fields.
     */
    private void createLayout() {
        mainContainer = new HTMLComposite();
        mainContainer.setLayout(new GridLayout(2, "5", null, null));
        GridLayout.Data labelStyle = new GridLayout.Data(css2().LabelStyleClass());
        
        createTitle(labelStyle);
        createName(labelStyle);
        new AsciiIdConverterManagerForInputs(this.title, this.name).setup();
        if(hasDocumentTypes()) {
            createDocumentTypeCombo(labelStyle);
        }
        if(this.documentTitle) {
            createSpacesCombo(labelStyle);
        }

        createWorkItemTypeCombo(labelStyle);
        
        createRoleCombo(labelStyle);
        
        createUsesOutlineNumb(labelStyle);
        
        rpcAwareContainer.setContent(mainContainer);
    }

    /**
     * False when the data has not arrived, or when the document type list is null or empty; the
     * type combo is then neither built nor required.
     */
    private boolean hasDocumentTypes() {
        if(data != null && data.documentTypes != null && !data.documentTypes.isEmpty()) {
            return true;
        }
        return false;
    }


    /**
     * The red asterisk marks a required field; the box is prefilled with documentName.
     */
    private void createTitle(GridLayout.Data labelStyleLayoutData) {
        String titleString = this.documentTitle ? JSModule.getFieldLabel("title") : Localization.getString("definition.title");

            mainContainer.addChild(new HTMLStyledTextWidget("<span style='color:red'>*</span>" +titleString+Localization.getString("definition.colon")) , labelStyleLayoutData);
            title = new JTextBox("title", documentName, false, false, null);
            title.setWidth("100%");
            mainContainer.addChild(title, new GridLayout.Data(css2().SecondBox()));
    }

    /**
     * The name box is prefilled with the same documentName value as the title box.
     */
    private void createName(GridLayout.Data labelStyleLayoutData) {
        String  documentName = this.documentTitle ? Localization.getString("definition.nameId") : Localization.getString("dialog.reuseModule.label.newModuleName");
        
            mainContainer.addChild(new HTMLStyledTextWidget("<span style='color:red'>*</span>" + documentName + Localization.getString("definition.colon")), labelStyleLayoutData);
            name = new JTextBox("name", this.documentName, false, false, null);
            name.setWidth("100%");
            mainContainer.addChild(name, new GridLayout.Data(css2().SecondBox()));
    }
    
    private void createDocumentTypeCombo(@NotNull GridLayout.Data labelStyle) {
        this.documentTypeCombo = new OptionComboBox("documentType");
        this.documentTypeCombo.layoutWithLabel(Localization.getString("definition.type"), true, labelStyle, this.mainContainer);
    }
    
    
    /**
     * Starts with no items; typeSelectionChanged fills it later.
     */
    private void createRoleCombo(GridLayout.Data labelStyleLayoutData) {
        this.linkRoleCombo = new JComboBox<JSLinkRoleOpt>("linkRole", new ArrayList<JComboBox.Item<JSLinkRoleOpt>>(), -1, false, false);
            mainContainer.addChild(new HTMLTextWidget(Localization.getString("dialog.createNewDocument.label.linkRole")+Localization.getString("definition.colon")), labelStyleLayoutData);
            mainContainer.addChild(linkRoleCombo
                    , null);
            String label="";
            if(this.documentTitle)
                label = Localization.getString("dialog.createNewDocument.label.createDocumentHelp");
            else
                label = Localization.getString("dialog.createNewModule.label.createModuleHelp");
            // The help text is escaped before being used as HTML content, and spans both grid
            // columns.
            HTMLSimpleContainer help = new HTMLSimpleContainer(HTMLBuilder.escape2(label));
            help.setCssClass(css2().HelpStyleClass());
            GridLayout.Data layoutData = new GridLayout.Data();
            layoutData.colspan = 2;
            mainContainer.addChild(help, layoutData);
    }

    /**
     * The listener refreshes the link role choices whenever the selected work item type changes.
     */
    private void createWorkItemTypeCombo(GridLayout.Data labelStyle) {
        wiTypeCombo = new OptionComboBox("wiType");
        wiTypeCombo.setDisabled(true);
        wiTypeCombo.addListener(new JComboBox.Listener() {
            
            @Override
            public void selectionChanged() {
                typeSelectionChanged();
            }

            @Override
            public void openChanged() {
                
            }
        });
        wiTypeCombo.layoutWithLabel(Localization.getString("definition.workItemType"), false, labelStyle, this.mainContainer);
    }

    /**
     * The prefix box and its label start hidden and are shown only while the checkbox is checked;
     * the callback is registered before the checked default is applied.
     */
    private void createUsesOutlineNumb(GridLayout.Data labelStyleLayoutData) {
        final HTMLTextWidget text = new HTMLTextWidget(Localization.getString("definition.prefix")+Localization.getString("definition.colon"));
            text.setVisible(false);
            HTMLComposite container = new HTMLComposite();
            container.addChild(new HTMLTextWidget(Localization.getString("dialog.createNewDocument.label.enableOutlineNumbering")+Localization.getString("definition.colon")), labelStyleLayoutData);
            container.setLayout(new GridLayout(2, "2", null, "width:100%;"));
            usesOutlineNumb = new JSCheckBox("usesOutlineNumbering", false,false);
            container.addChild(usesOutlineNumb, new GridLayout.Data(css2().SecondBox2()));
            prefix = new JTextBox("prefix", null, false, false, null);
            prefix.setVisible(false);
            prefix.setWidth(80);
            usesOutlineNumb.setValueChangedCallback(new IJSCallback(){

                @Override
                public void callBack() {
                    prefix.setVisible(usesOutlineNumb.isChecked());
                    text.setVisible(usesOutlineNumb.isChecked());
                }
            });
            usesOutlineNumb.setChecked(true);
            container.addChild(text, labelStyleLayoutData);
            container.addChild(prefix, new GridLayout.Data(css2().SecondBox2()));
            JFieldSet set = new JFieldSet(Localization.getString("dialog.createNewDocument.label.outlineNumbering"));
            HTMLComposite cont = new HTMLComposite();
            cont.setLayout(new RowLayout(true, "2", null, "width:100%;"));

            if(this.documentTitle)
                cont.addChild(new HTMLStyledTextWidget(Localization.getString("dialog.createNewDocument.label.outlineNumberingHelp"),null), null);
            else
                cont.addChild(new HTMLStyledTextWidget(Localization.getString("dialog.createNewModule.label.outlineNumberingHelp"),null), null);
            cont.addChild(container, null);
            set.setContent(cont);
            GridLayout.Data layoutData = new GridLayout.Data();
            layoutData.colspan = 2;
            mainContainer.addChild(set, layoutData);
    }

    /**
     * Builds one item per role allowed for the selected type, with the role label as text, its id
     * as value and the option itself as data. With no selection or no loaded map the list is
     * empty; afterwards "parent" is selected if one of the new items has that value.
     */
    protected void typeSelectionChanged() {
        List<JComboBox.Item<JSLinkRoleOpt>> linkRoleItems = new ArrayList<JComboBox.Item<JSLinkRoleOpt>>();
        String selectedType = wiTypeCombo.getSelectedOptionId();
        if(selectedType != null && linkRoles != null) {
            for (JSLinkRoleOpt linkRole : linkRoles.get(selectedType)) {
                linkRoleItems.add(new JComboBox.ComboBoxItem<JSLinkRoleOpt>(linkRole.getLabel(), linkRole.id, null, null, linkRole, null));
            }
        }
        linkRoleCombo.setItems(linkRoleItems);
        linkRoleCombo.selectByValue("parent");
    }

    private void createSpacesCombo(GridLayout.Data labelStyleLayoutData) {
        mainContainer.addChild(new HTMLTextWidget(Localization.getString("definition.space")+Localization.getString("definition.colon")), labelStyleLayoutData);
         spacesCombo = new JComboBox<String>("spaces", null, -1, false, false);
        mainContainer.addChild(spacesCombo, null);
    }

    /**
     * Clears linkRoles first so any type change before the reply produces an empty role list
     * rather than stale roles.
     */
    private void loadData(String projectId) {
        this.linkRoles = null;
        // Building the layout inside the callback means fillData always runs against freshly
        // created widgets and loaded data.
        service.getTypesAndLinkRoles(projectId, new RPCWidgetCallback<TypesAndLinkRoles>(null, rpcAwareContainer, false) {

            @Override
            public void callback(TypesAndLinkRoles data) {
                CreateModuleDialogPage.this.data = data;
                
                createLayout();
                fillData();
            }
        });
    }


    /**
     * linkRoles is assigned before the type options are set, so typeSelectionChanged sees the
     * loaded map whenever it runs.
     */
    private void fillData() {
        if(hasDocumentTypes()) {
            this.documentTypeCombo.setOptions(this.data.documentTypes);
        }

        this.linkRoles = this.data.linkRoles;
        this.wiTypeCombo.setOptions(this.data.wiTypes);
        this.wiTypeCombo.setDisabled(false);
        this.linkRoleCombo.setDisabled(false);
        
        // "requirement" is preselected when it exists; typeSelectionChanged runs either way, so
        // the role combo is filled for whichever type ends up selected.
        this.wiTypeCombo.selectByValue("requirement");
        this.typeSelectionChanged();
        // Repeated after the refill so the default role is also applied when the type
        // selection didn't change.
        this.linkRoleCombo.selectByValue("parent");


        // Does nothing in module mode, where no spaces combo was built.
        fillSpacesCombo(this.data.spaces);
    }

    /**
     * Each item shows the localized space label and carries the space path as value; the initially
     * given spaceId is then preselected.
     */
    private void fillSpacesCombo(ArrayList<SharedModelEntityItem<SpaceReference>> spaces) {
        if(!this.documentTitle) {
            return;
        }
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<>();
        for (SharedModelEntityItem<SpaceReference> space : spaces) {
            items.add(new JComboBox.ComboBoxItem<String>(ReuseModuleDetailsDelegate.localizeDefaultSpace(space.getLabel()), space.getReference().spacePath(), null, null, null, null));
        }
        this.spacesCombo.setItems(items);
        this.spacesCombo.selectByValue(this.spaceId);

    }
    
    
    @Override
    protected IHTMLJsWidget getContent() {
        return this.rpcAwareContainer;
    }

    /**
     * Checks run in order and stop at the first failure with an alert: blank title, blank name,
     * invalid name characters, then the prefix only when numbering is enabled. Blank means null or
     * only whitespace after trimming.
     */
    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {

            @Override
            public void callBack() {
                String msg;
                if(title.getValue() == null || title.getValue().trim().length() == 0) {
                    msg = Localization.getString("dialog.createNewDocument.message.enterTitle");
                    JSSharedUtil.alert(msg);
                    return;
                }
                if(name.getValue() == null || name.getValue().trim().length() == 0) {
                    msg = documentTitle ? Localization.getString("dialog.createNewDocument.message.enterDocumentName") : Localization.getString("dialog.createNewDocument.message.enterModuleName");
                    JSSharedUtil.alert(msg);
                    return;
                }
                msg = validateModuleName(documentTitle, name.getValue());
                if(msg != null) {
                    JSSharedUtil.alert(msg);
                    return;
                }

                if(usesOutlineNumb.isChecked()) {
                    msg = validateOutlinePrefix(prefix.getValue());
                    if(msg != null) {
                        JSSharedUtil.alert(msg);
                        return;
                    }
                }
                checkIfModuleExists();
                
            }
        };
    }

    /**
     * The trimmed name and title are captured before the call, so the submitted values are those
     * that were checked; spaceIdStatic is a final copy for use in the callback.
     */
    private void checkIfModuleExists() {
        String spaceId = null;
        if(this.documentTitle) {
            spaceId = spacesCombo.getSelectedItem().getValue();
        }
        final String moduleName = name.getValue().trim();
        final String moduleTitle = title.getValue().trim();
        final String spaceIdStatic = spaceId;

        // In module mode spaceId is null, so the check runs without a space.
        wikiService.pageExist(projectId, spaceId, moduleName, new RPCRegisteredCallback<Boolean>() {

            @Override
            public void callback(Boolean data) {
                // True means a document, module or page with that name already exists, and the
                // dialog stays open after the alert.
                if(data) {
                    if(documentTitle) {
                        JSSharedUtil.alert(Localization.getString("validation.documentOrPageExists", name.getValue().trim(), spacesCombo.getSelectedItem().getText()));
                    } else {
                        // the spaces combo only exists for documents
                        JSSharedUtil.alert(Localization.getString("validation.moduleOrPageExists", name.getValue().trim(), spacesCombo != null ? spacesCombo.getSelectedItem().getText() : null));
                    }
                } else {
                    // Rejects a type whose role list is empty, or one where no role with data is
                    // selected.
                    if(linkRoleCombo.getSelectedItem() == null || linkRoleCombo.getSelectedItem().getData() == null) {
                        String message = Localization.getString("validation.workItemTypeDoesNotAllowLinking", wiTypeCombo.getSelectedItem().getText());
                        JSSharedUtil.alert(message);
                        return;
                    }
                    
                    JSEnumOption selectedDocumentType = null;
                    // The document type is required only when the project offers document types;
                    // otherwise it stays null in the details.
                    if(hasDocumentTypes() && (selectedDocumentType = documentTypeCombo.getSelectedOption()) == null) {
                        String message = Localization.getString("validation.fillRequiredField", JSModule.getFieldLabel("type"));
                        JSSharedUtil.alert(message);
                        return;
                    }

                    CreateModuleDialog.ModuleDetails moduleDetails = new CreateModuleDialog.ModuleDetails();
                    moduleDetails.name = moduleName;
                    moduleDetails.title = moduleTitle;
                    moduleDetails.documentType = selectedDocumentType;
                    
                    moduleDetails.spaceId = spaceIdStatic;
                    moduleDetails.spaceTitle = spacesCombo != null ? spacesCombo.getSelectedItem().getText() : null;

                    // Holds exactly one entry, the selected work item type.
                    moduleDetails.allowedWiTypes = new ArrayList<JSEnumOption>();
                    moduleDetails.allowedWiTypes.add(wiTypeCombo.getSelectedOption());
                    moduleDetails.linkRole = linkRoleCombo.getSelectedItemData();
                    moduleDetails.usesOutlineNumbering = usesOutlineNumb.isChecked();
                    // The prefix is copied only when numbering is enabled; otherwise the field
                    // keeps its default.
                    if(moduleDetails.usesOutlineNumbering) {
                        moduleDetails.outlineNumbPrefix = prefix.getValue();
                    }
                    callback.dialogConfirmed(moduleDetails);
                }
            }
        });
    }
    
    /**
     * Returns null when valid; a null or blank prefix is accepted, and a localized message is
     * returned only if a non-blank prefix holds characters outside the DOCUMENT set.
     */
    public static String validateOutlinePrefix(String prefix) {
        if (prefix != null && prefix.trim().length() != 0) {
            if(InvalidChars.DOCUMENT.containsForeignChars(prefix)) {
                return Localization.getString("validation.invalidCharactersSorry", "outlinePrefix");
            }
        }
        return null;
    }
    
    /**
     * Returns null when the name has no foreign characters and is a valid name; otherwise a
     * document or module message is chosen by the flag.
     */
    public static String validateModuleName(boolean document, String moduleName) {
        if (!InvalidChars.DOCUMENT.containsForeignChars(moduleName) && InvalidChars.DOCUMENT.isValidName(moduleName)) {
            return null;
        }
        if (document) {
            return Localization.getString("validation.invalidDocumentName");
        } else {
            return Localization.getString("validation.invalidModuleName");
        }
    }

    /**
     * Same test as the boolean overload, but the message includes the given type and the printed
     * set of characters.
     */
    public static String validateModuleName(String type, String moduleName) {
        if (!InvalidChars.DOCUMENT.containsForeignChars(moduleName) && InvalidChars.DOCUMENT.isValidName(moduleName)) {
            return null;
        }
        return Localization.getString("validation.invalidModuleName", type, InvalidChars.DOCUMENT.prettyPrint());
    }
    
    
    /**
     * Returns null: no separate save handler is given, and submission goes through getOkCallBack.
     */
    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    /**
     * The dialog title follows the same document or module mode as the rest of the page.
     */
    @Override
    protected String getTitle() {
        return this.documentTitle ? Localization.getString("dialog.createNewDocument") : Localization.getString("dialog.createNewModule");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/new_module.gif";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

}
