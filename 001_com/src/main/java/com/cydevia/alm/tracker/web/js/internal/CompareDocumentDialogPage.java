/*
 * Builds the dialog page for choosing a second document to compare with the current one, then
 * opens the comparison view. With withMaster set, the project, space and document are fixed labels
 * taken from the parameters. Otherwise they are combos filled by RPC: projects load first,
 * choosing a project loads its spaces and documents, and choosing a space refills the documents.
 * The chosen revision lives in parameters.targetRevision. It is set from the baseline once, reset
 * to head when the document changes, and overwritten from the revision dialog. On OK, the page
 * validates the choice, asks the server whether the module exists at that revision, and then
 * navigates with the source and target parameters.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSSelectRevisionDialog;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleSelectorDTO;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.CompareDocumentParameters;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CompareDocumentDialogPage extends AbstractDialogPage {
    
    /**
     * Pixel width shared by the three combos; the filter box is narrowed from it by 4 px on MSIE
     * and 2 px elsewhere.
     */
    private static final int FIXED_WIDTH = 243;
    /**
     * Shared with the caller and mutated here: targetRevision is written by the revision dialog,
     * fillRevision and resetRevision, and read when the navigation parameters are built.
     */
    private CompareDocumentParameters parameters;
    private HTMLRPCAwareContainer rpcAwareContainer;
    private JComboBox<String> spacesCombo;
    private HTMLComposite subContainer;
    private JComboBox<JSModule> documentCombo;
    private JComboBox<String> projectCombo;

    /**
     * Both proxies are created with GWT.create and passed through CydeviaRPCRB.setTo before use.
     */
    private final ModulesDataServiceAsync moduleService = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
    private final ProjectsDataServiceAsync projectService = (ProjectsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ProjectsDataService.class));
    /**
     * True only in non-master mode until a project list arrives through the lazy path or turns out
     * empty; while true, projectsLoaded appends a trailing "loading" item.
     */
    private boolean doLazyLoad = true;
    /**
     * Guards fillRevision so it acts once, and makes resetRevision a no-op until that has
     * happened.
     */
    private boolean firstLoad = true;
    /**
     * Project whose documents were last requested; reselecting it skips a reload.
     */
    private String loadedForProject;
    /**
     * Last server result; the spaces combo listener looks up documents in its space-to-modules
     * map.
     */
    private ReuseModuleSelectorDTO spacesAndDocuments;
    private JButton revisionButton;
    private JTextBox filterText;
    private boolean withMaster;
    private HTMLStyledTextWidget projectLabel;
    /**
     * Location recorded at the previous document selection; while null, a document change never
     * resets the revision.
     */
    private String oldModuleLocation = null;
    // set while the project combo is refilled, so the resulting selection events are ignored
    private boolean ignoreProjectSelection;
    private static CompareDocumentDialogPage.CssBundle CSSB;

    /**
     * Creates the bundle on the first call and injects its CSS once; later calls reuse the same
     * instance.
     */
    public static final CompareDocumentDialogPage.CSS css2() {
        if(CSSB == null) {
            CSSB = (CompareDocumentDialogPage.CssBundle)GWT.create(CompareDocumentDialogPage.CssBundle.class);
            CSSB.css().ensureInjected();
        }

        return CSSB.css();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("CompareDocumentDialogPage.css")
        CSS css();
    }
    
    public interface CSS extends CssResource{
        String RevButton();     
        String Label();
    }
    
    /**
     * Lazy project loading applies only when there is a project combo, so it is off in master
     * mode. initLayout must run before createDocumentSelector because every field is added to
     * subContainer.
     */
    public CompareDocumentDialogPage(CompareDocumentParameters parameters, boolean withMaster) {
        this.withMaster = withMaster;
        this.parameters = parameters;
        doLazyLoad = !withMaster;
        initLayout();
        createDocumentSelector();
        rpcAwareContainer.setContent(subContainer);
    }
    
    private void initLayout() {
        rpcAwareContainer = new HTMLRPCAwareContainer();
        subContainer = new HTMLComposite();
        subContainer.setLayout(new GridLayout(2, "5", null, "width:100%"));
    }

    /**
     * Call order fixes the row order of the two-column grid: the spanning message first, then one
     * label/widget pair per row.
     */
    private void createDocumentSelector() {
        createTopMessage();
        createProjectField();
        createSpacesField();
        createDocumentField();
        createQueryField();
    }

    private void createQueryField() {
        filterText = new JTextBox("filter", parameters.targetQuery, false, false, null);
        filterText.setWidth(JSUtil.isMSIE ? FIXED_WIDTH - 4 : FIXED_WIDTH  - 2); 
        subContainer.addChild(new HTMLTextWidget(Localization.getString("richtext.toolbar.operations.filter") + Localization.getString("definition.colon")), null);
        subContainer.addChild(filterText, null);
    }
    
    /**
     * The row holds the document (a label in master mode, a combo otherwise), a "Revision:" label
     * and the revision button.
     */
    private void createDocumentField() {
        HTMLComposite moduleContainer = new HTMLComposite();
        moduleContainer.setLayout(new RowLayout("0", null, null, false, "middle"));
        subContainer.addChild(new HTMLTextWidget(Localization.getString("definition.document") + Localization.getString("definition.colon")), null);
        if(withMaster) {
            HTMLTextWidget content = new HTMLTextWidget(parameters.targetLabel, css2().Label());
            content.setWrap(true);
            moduleContainer.addChild(content, new RowLayout.Data(null, "width:200px;"));
        } else {
            documentCombo = new JComboBox<JSModule>("", createDefaultItemModuleList(), FIXED_WIDTH, false, false);
            documentCombo.addListener(new JComboBox.Listener() {
                
                @Override
                public void openChanged() {
                }

                @Override
                public void selectionChanged() {
                    handleDocumentChange();
                }
            });
            moduleContainer.addChild(documentCombo, new RowLayout.Data(null, null));
        }
        moduleContainer.addChild(new HTMLTextWidget(Localization.getString("definition.revision") + Localization.getString("definition.colon")),
                new RowLayout.Data(null, "padding-top:2px;padding-left:4px;padding-right:2px;"));
        // Opens a JSSelectRevisionDialog preset with parameters.revision; the dialog is sized 400
        // by 250 before it is shown.
        revisionButton = new JButton("", null, Localization.getString("dialog.reuseDocuments.button.head.tooltip"), new IJSEventHandler() {
            
            @Override
            public void handleEvent(Event event, Node target) {
                final JSSelectRevisionDialog dialog = new JSSelectRevisionDialog(subContainer,
                        Localization.getString("dialog.compareDocument.selectRevision.title"),
                        Localization.getString("dialog.compareDocument.selectRevision.selectRevisionOfTheDocument")
                                + Localization.getString("definition.colon") + "<br/><br/>", parameters.revision,
                        new JSSelectRevisionDialog.Callback() {

                            @Override
                            public void revisionSelected(String revision, JSSelectRevisionDialog dialog2) {
                                // The raw value is stored even when blank, while the button shows
                                // the head label. For example, "" is kept as targetRevision and
                                // later still sent as revision2, because only null is omitted.
                                parameters.targetRevision = revision;
                                if (revision == null || revision.trim().length() == 0) {
                                    revision = Localization.getString("definition.headUpper");
                                }
                                revisionButton.setLabel(revision.trim());
                            }
                        });
                dialog.setWidth(400);
                dialog.setHeight(250);
                dialog.show();
            }
        }, false, css2().RevButton());
        // In master mode the document is known up front, so the revision label is set now;
        // otherwise fillRevision runs when the documents arrive.
        if(withMaster) {
            fillRevision();
        }
        moduleContainer.addChild(revisionButton, null);
        subContainer.addChild(moduleContainer, null);
    }
    
    
    /**
     * Resets to head only when a previously recorded location differs from the current one. The
     * first selection only records it. Going from "s/A" to "s/B" resets, and so does going from
     * "s/A" to null.
     */
    protected void handleDocumentChange() {
        if(oldModuleLocation != null && !oldModuleLocation.equals(getModuleLocation())) {
            resetRevision();
        }
        oldModuleLocation = getModuleLocation();
    }
    
    /**
     * The "_default" space is shown with the localized default-space name instead of the target
     * space label.
     */
    private void createSpacesField() {
        if(withMaster) {
            String spaceName = "_default".equals(parameters.targetSpace) ?
                    Localization.getString("definition.defaultSpace") : parameters.targetSpaceLabel;
            HTMLTextWidget content = new HTMLTextWidget(spaceName, css2().Label());
            content.setWrap(true);
            addWidget(Localization.getString("definition.space") + Localization.getString("definition.colon"), content);
        } else {
            spacesCombo = new JComboBox<String>("", createDefaultItemStringList(), FIXED_WIDTH, false, false);
            spacesCombo.addListener(new JComboBox.Listener() {

                @Override
                public void selectionChanged() {
                    // Item data is the space path, which is also the key into the space-to-modules
                    // map. A path with no entry yields a null list and so an empty document combo.
                    // The "loading" item carries null data and restores the placeholder.
                    String selectedItemData = spacesCombo.getSelectedItemData();
                    if (selectedItemData != null) {
                        List<JSModule> modules = spacesAndDocuments.getSpaceModulesMap().get(selectedItemData);
                        documentCombo.setItems(createModuleItems(modules));
                    } else {
                        documentCombo.setItems(createDefaultItemModuleList());
                    }
                }

                @Override
                public void openChanged() {
                }
            });
            addWidget(Localization.getString("definition.space") + Localization.getString("definition.colon"), spacesCombo);
        }
    }
    
    
    /**
     * In master mode the RPC is issued before projectLabel is assigned, so the label is only set
     * once the response is handled.
     */
    private void createProjectField() {
        if(withMaster) {
            projectService.getProject(parameters.targetProjectId, new RPCRegisteredCallback<JSProject>(){
                @Override
                public void callback(JSProject result) {
                    projectLabel.setText(result.getLabel());
                }
            });
            projectLabel = new HTMLStyledTextWidget("", css2().Label());
            addWidget(Localization.getString("definition.project") + Localization.getString("definition.colon"), projectLabel);
        } else {
            projectCombo = new JComboBox<String>("", createDefaultItemStringList(), FIXED_WIDTH, false, false);
            // Stays disabled until projectsLoaded receives a non-empty list.
            projectCombo.setDisabled(true);
            projectService.getAllProjects(new RPCRegisteredCallback<ArrayList<JSProject>>() {
                @Override
                public void callback(ArrayList<JSProject> data) {
                    projectsLoaded(data);
                }
            });
            projectCombo.addListener(new JComboBox.Listener() {

                @Override
                public void selectionChanged() {
                    projectSelectionChanged();
                }

                @Override
                public void openChanged() {
                    // openChanged fires on both opening and closing; only opening triggers the
                    // lazy reload.
                    if (projectCombo.isOpened()) {
                        projectComboOpened();
                    }
                }
            });
            addWidget(Localization.getString("definition.project") + Localization.getString("definition.colon"), projectCombo);
        }
    }

    private void createTopMessage() {
        String msg = withMaster ? Localization.getString("dialog.compareDocument.label.compareWithMaster") : 
            Localization.getString("dialog.compareDocument.label.selectDocument");
        HTMLSimpleContainer topMessage = new HTMLSimpleContainer(HTMLBuilder.escape2(msg));
        // The message is HTML-escaped and reuses the help style of CreateModuleDialogPage.
        topMessage.setCssClass(CreateModuleDialogPage.css2().HelpStyleClass());
        GridLayout.Data colspanLayoutData = new GridLayout.Data();
        colspanLayoutData.colspan = 2;
        subContainer.addChild(topMessage, colspanLayoutData);
    }
    
    
    private void addWidget(String label, IHTMLWidget widget) {
        subContainer.addChild(new HTMLTextWidget(label), null);
        subContainer.addChild(widget,null);
    }
    
    /**
     * The single "loading" item has null data, so while it is selected the field counts as unset
     * and validate fails.
     */
    private List<? extends JComboBox.Item<JSModule>> createDefaultItemModuleList() {
        ArrayList<JComboBox.ComboBoxItem<JSModule>> defaultItem = new ArrayList<JComboBox.ComboBoxItem<JSModule>>();
        defaultItem.add(new JComboBox.ComboBoxItem<JSModule>(Localization.getString("definition.loading"), null, null, null, null, null));
        return defaultItem;
    }

    private ArrayList<JComboBox.ComboBoxItem<String>> createDefaultItemStringList() {
        ArrayList<JComboBox.ComboBoxItem<String>> defaultItem = new ArrayList<JComboBox.ComboBoxItem<String>>();
        defaultItem.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.loading"), null, null, null, null, null));
        return defaultItem;
    }
    
    /**
     * doLazyLoad is cleared only in the callback, so opening the combo again before the response
     * arrives sends another request.
     */
    private void projectComboOpened() {
        if (doLazyLoad) {
            projectService.getAllProjects(new RPCRegisteredCallback<ArrayList<JSProject>>() {
                @Override
                public void callback(ArrayList<JSProject> data) {
                    doLazyLoad = false;
                    projectsLoaded(data);
                }
            });
        }
    }
    

    /**
     * An empty list disables OK, ends lazy loading and leaves the combo disabled on its
     * placeholder. Otherwise it fills the combo, with a trailing "loading" item while lazy loading
     * is on. The source document's project is then preselected after the guard has been cleared.
     */
    private void projectsLoaded(List<JSProject> projects) {
        if (projects.size() == 0) {
            okButton.setDisabled(true);
            doLazyLoad = false;
            return;
        }
        projectCombo.setDisabled(false);
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        for (JSProject project : projects) {
            items.add(new JComboBox.ComboBoxItem<String>(project.getLabel(), null, project.getIconUrl(), project.getDescription(), project.getId(), null));
        }
        if (doLazyLoad) {
            items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.loading"), null, null, null, null, null));
        }
        // Selection events raised by refilling the combo are ignored; finally clears the flag even
        // if setItems throws.
        ignoreProjectSelection = true;
        try {
            projectCombo.setItems(items);
        } finally {
            ignoreProjectSelection = false;
        }
        
        if (parameters.sourceDocumentScope != null && !JSSharedUtil.isEmptyString(parameters.sourceDocumentScope.getProjectId())) {
            projectCombo.select(parameters.sourceDocumentScope.getProjectId());
        }
        projectCombo.focus();
    }
    
    /**
     * Selecting project A twice returns early the second time. Selecting B puts the document combo
     * back on its placeholder and loads B. A null selection also resets the document combo but
     * loads nothing. The spaces combo is not reset here.
     */
    private void projectSelectionChanged() {
        String selectedProjectId = getSelectedProjectId();
        if (!ignoreProjectSelection) {
            if (selectedProjectId != null && selectedProjectId.equals(loadedForProject)) {
                return;
            }
            if(documentCombo != null) {
                documentCombo.setItems(createDefaultItemModuleList());
            }
            if (selectedProjectId != null) {
                if (selectedProjectId.equals(getSelectedProjectId()) && !selectedProjectId.equals(loadedForProject)) {
                    loadedForProject = selectedProjectId;
                }
                loadDocuments(selectedProjectId);
            }
        }
    }
    
    /**
     * The result is stored before the combos are filled, because the spaces listener reads
     * spacesAndDocuments when the combo changes. fillRevision only acts on the first load.
     */
    private void loadDocuments(String selectedProjectId) {
        moduleService.getModulesForMovingWIs(selectedProjectId, false, new RPCRegisteredCallback<ReuseModuleSelectorDTO>() {

            @Override
            public void callback(ReuseModuleSelectorDTO result) {
                spacesAndDocuments = result;
                documentsAndSpacesLoaded(result);
                fillRevision();
            }
        });
    }
    
    
    /**
     * The document combo gets the modules of the first value in the space-to-modules map's
     * iteration order, not those of a selected space.
     */
    private void documentsAndSpacesLoaded(ReuseModuleSelectorDTO result) {
        if(spacesCombo != null) {
            spacesCombo.setItems(createSpacesItems(result.getSpaceToFolderMap().values()));
        }
        if(documentCombo != null) {
            documentCombo.setItems(createModuleItems(result.getSpaceModulesMap().values().iterator().next()));
        }
    }
   
    
    /**
     * Each item shows the space label and carries its space path as data.
     */
    private List<? extends JComboBox.Item<String>> createSpacesItems(@NotNull Collection<SharedModelEntityItem<SpaceReference>> collection) {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        for (SharedModelEntityItem<SpaceReference> space : collection) {
            items.add(new JComboBox.ComboBoxItem<String>(space.getLabel(), null, null, null, space.getReference().spacePath(), null));
        }
        return items;
    }
    
    /**
     * Modules with a null name are skipped, and a null list gives an empty list. Every item uses
     * the same document icon and carries the module itself as data.
     */
    private List<JComboBox.ComboBoxItem<JSModule>> createModuleItems(List<JSModule> list) {
        List<JComboBox.ComboBoxItem<JSModule>> items = new ArrayList<JComboBox.ComboBoxItem<JSModule>>();
        if(list != null) {
            for (JSModule module : list) {
                if (module.name != null) {
                    items.add(new JComboBox.ComboBoxItem<JSModule>(module.getTitleOrName(), null, "/cydevia/ria/images/topicIconsSmall/document.png", null, module, null));
                }
            }
            return items;
        } else {
            return items;
        }
    }
    
    /**
     * Runs once. A baseline from BaselineHelper overrides any incoming targetRevision. A null or
     * empty revision is shown as the head label, so with no baseline and no revision the button
     * reads head.
     */
    protected void fillRevision() {
        if (!firstLoad) {
            return;
        }
        String baseline = BaselineHelper.getBaseline();
        if (baseline != null) {
            parameters.targetRevision = baseline;
        }
        String revisionLabel = parameters.targetRevision;
        if (parameters.targetRevision == null || parameters.targetRevision.isEmpty()) {
            revisionLabel = Localization.getString("definition.headUpper");
        }
        revisionButton.setLabel(revisionLabel.trim());
        firstLoad = false;
    }
    

    /**
     * Does nothing before fillRevision has run, so a document change during the initial load keeps
     * the incoming revision. Clearing targetRevision means revision2 is left out of navigation.
     */
    protected void resetRevision() {
        if (firstLoad) {
            return;
        }
        parameters.targetRevision = null;
        String revisionLabel = Localization.getString("definition.headUpper");
        revisionButton.setLabel(revisionLabel);
    }
    
    /**
     * Returns null when nothing is selected or the selected item has no data.
     */
    private String getSelectedProjectId() {
        JComboBox.ComboBoxItem<String> selected = projectCombo.getSelectedItem();
        return selected != null ? selected.getData() : null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.compareDocument");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/duplicate_module.gif";
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return rpcAwareContainer;
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {
            @Override
            public void callBack() {
                handleOk();
            }
        };
    }

    /**
     * On failure the dialog stays open and only an alert is shown.
     */
    protected void handleOk() {
        if (validate()) {
            navigate();
        } else {
            JSSharedUtil.alert(Localization.getString("dialog.compareDocument.fillRequiredParameters"));
        }

    }

    /**
     * In master mode getModuleLocation never returns null, so only the project id can fail the
     * check there.
     */
    private boolean validate() {
        if (getProjectId() != null && getModuleLocation() != null) {
            return true;
        }
        return false;
    }

    /**
     * The scope path is "modules/" plus "space/document", e.g. space "_default" and document
     * "Spec" give "modules/_default/Spec". Navigation and the close callback run only if the
     * server confirms the module exists at targetRevision.
     */
    private void navigate() {
        IScope scope = new DSPathScope(getProjectId(), "modules/" + getModuleLocation(), false, false);
        moduleService.moduleExists(scope, parameters.targetRevision, new RPCRegisteredCallback<Boolean>() {
            @Override
            public void callback(Boolean exists) {
                if (exists) {
                    navigateImpl();
                    if (closeCallBack != null) {
                        closeCallBack.callBack();
                    }
                } else {
                    JSSharedUtil.alert(Localization.getString("dialog.compareDocument.documentDoesNotExistsInRevision"));
                }
            }
        });

    }

    /**
     * LinkedHashMap keeps insertion order: tab, view, source parameters, then target parameters.
     */
    private void navigateImpl() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        addCurrentTab(params);
        params.put("view", "compareModule");
        addSourceParameters(params);
        addtargetParameters(params);
        NavigationControler.getInstance().navigateToCurrentPageWithParameters(params);
    }

    /**
     * Carries the current page's "tab" parameter over when it is present.
     */
    private void addCurrentTab(@NotNull Map<String, String> params) {
        IPage currentPage = NavigationControler.getInstance().getCurrentPage();
        Map<String, String> currentParameters = currentPage.getParameters();
        if (currentParameters != null) {
            String currentTab = currentParameters.get("tab");
            if (currentTab != null) {
                params.put("tab", currentTab);
            }
        }
    }

    /**
     * Source query and revision are copied from the parameters; null values are omitted.
     */
    private void addSourceParameters(@NotNull Map<String, String> params) {
        if (parameters.query != null) {
            params.put("query", parameters.query);
        }
        if (parameters.revision != null) {
            params.put("revision", parameters.revision);
        }
    }

    /**
     * Project and location are always added. query2 is added only for a non-empty filter, and
     * revision2 for any non-null revision.
     */
    private void addtargetParameters(@NotNull Map<String, String> params) {
        params.put("projectId2", getProjectId());
        params.put("moduleLocation2", getModuleLocation());
        if (filterText.getValue() != null && !filterText.getValue().isEmpty()) {
            params.put("query2", filterText.getValue());
        }
        if (parameters.targetRevision != null) {
            params.put("revision2", parameters.targetRevision);
        }
        
    }
    
    /**
     * In non-master mode this is null while the placeholder is selected.
     */
    private String getProjectId() {
        return  withMaster ? parameters.targetProjectId : projectCombo.getSelectedItemData();
    }

    /**
     * Builds "space/documentName". In non-master mode it returns null until both the space and the
     * document combos hold real data.
     */
    private String getModuleLocation() {
        if(withMaster) {
            return parameters.targetSpace + "/" + parameters.targetName;
        } else {
            if(spacesCombo != null && documentCombo != null && spacesCombo.getSelectedItemData() != null && documentCombo.getSelectedItemData() != null) {
                return spacesCombo.getSelectedItemData() + "/" + documentCombo.getSelectedItemData().name;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns null; the page supplies only OK and cancel actions.
     */
    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }
}
