/*
 * Builds and runs the browser-side form for reusing one document or module, or many, in another
 * project, either as a stand-alone copy or as a derived one. A caller constructs the delegate and
 * then calls setSingleMode or setMultiMode, which builds the widget tree into the RPC-aware
 * container, fills the project combo and flags sources that are already derived or branched.
 * Picking a project fetches link roles and refills the space combos, and the two radio buttons
 * switch between the duplicate and derive sections through updateModes. Before submitting,
 * validate copies widget values back into the ReuseModuleDetails objects and checks them,
 * getReuseDetails returns them, and execute sends them to the modules service.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.ModulesDuplicationResult;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.AsciiIdConverterManagerForInputs;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialogPage;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSSelectRevisionDialog;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JRadioGroupItem;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReuseModuleDetailsDelegate {

    /**
     * Pixel width shared by the project combo and the single-mode space combo; the link role combo
     * uses it minus 107, which is 181 pixels, so that it fits beside its checkbox.
     */
    private static final int FIXED_WIDTH = 288;
    
    /**
     * Creates the bundle on the first call and injects its styles into the page once; later calls
     * from any instance return the same generated class names.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Static, so every delegate on the page shares one bundle; it stays null until css() first
     * runs.
     */
    private static CssBundle CSSB;

    /**
     * Each method returns the runtime class name generated for the rule of the same name in
     * ReuseModuleDetailsDelegate.css.
     */
    public interface CSS extends CssResource {
        String LabelStyleClass();
        String LabelStyleNoHeight();
        String LabelStyle();
        String RevButton();
        String TextOnThePage();
        String VerticalMiddle();
        String Errors();
        String ErrorsMessage();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("ReuseModuleDetailsDelegate.css")
        CSS css();
    }
    
    /**
     * When true, createOutgoingCheckbox builds nothing, so isRemoveOutgoingSelected then always
     * returns false.
     */
    private boolean fromWizard;
    private ReuseModuleDetails singleReuseDetails;
    /**
     * isMulti looks only at this field, so once it is non-null every branch of the form takes the
     * multi-row path.
     */
    private List<ReuseModuleDetails> multiReuseDetails;
    private HTMLComposite mainContainer;
    private HTMLComposite topContainer;
    private HTMLComposite detailsContainer;
    /**
     * Keyed by project id; the project column looks up each row's source project here to render
     * it.
     */
    private java.util.Map<String, JSProject> projectsMap;
    private JTextBox targetName;
    private JTextBox targetTitle;
    private JButton revisionButton;
    private JComboBox<String> projectCombo;
    /**
     * One name text box per row, created when the row's cell first renders and reused on later
     * renders so typed text survives a repaint.
     */
    private java.util.Map<ReuseModuleDetails, JTextBox> targetNames = new LinkedHashMap<ReuseModuleDetails, JTextBox>();
    private java.util.Map<ReuseModuleDetails, JTextBox> targetTitles = new LinkedHashMap<ReuseModuleDetails, JTextBox>();
    private JRadioGroupItem deriveItem;
    private HTMLSimpleContainer deriveHelp;
    private HTMLTextWidget deriveFieldLabel;
    private JTextBox derivedFields;
    private HTMLSimpleContainer duplicateHelp;
    private HTMLTextWidget duplicateToOriginalLabel;
    private JSCheckBox createLinksCheckBox;
    private JComboBox<String> linkRoleCombo;
    private HTMLComposite roleContainer;
    /**
     * Starts true and is cleared only by the lazy-load RPC callback, so the first opening of the
     * project combo fetches the full project list even after handleProjects has filled it.
     */
    private boolean doLazyLoad = true;
    /**
     * Id of the project whose link roles currently fill linkRoleCombo; used to skip repeated loads
     * and stale responses.
     */
    private String loadedForProject;
    private IJSCallback projectChangedCallback;
    private JSCheckBox outgoingCheckBox;
    /**
     * Per-project space and existing-module data; when null the space combos stay empty and the
     * duplicate-name check in validate is skipped.
     */
    private List<ReuseModuleSelectorDTO> modulesData;
    /**
     * Per-row target space combos, created lazily by the target space column just like the text
     * box maps.
     */
    private Map<ReuseModuleDetails, JComboBox<String>> spaceCombos;
    private JComboBox<String> spacesCombo;
    /**
     * Switches labels between document and module wording, and turns on the space row, the space
     * columns and the target-space requirement in validate.
     */
    private boolean documentTitles;
    private HTMLSimpleContainer errorsContainer;
    private JSCheckBox updateTitleCheckBox;
    private HTMLTextWidget updateTitleCheckBoxText;
    private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
    private final WorkItemDataServiceAsync wiService = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
    /**
     * Default widget for RPC progress handling; execute falls back to it when no container is
     * passed.
     */
    protected HTMLRPCAwareContainer rpcAwareContainer;

    /**
     * Uses module wording and no existing-module data, so no space choices are offered and names
     * are not checked against existing modules.
     */
    public ReuseModuleDetailsDelegate(HTMLRPCAwareContainer rpcAwareContainer, boolean fromWizard) {
        this(rpcAwareContainer, fromWizard, null, false);
    }
    
    public ReuseModuleDetailsDelegate(HTMLRPCAwareContainer rpcAwareContainer, boolean fromWizard, boolean documentTitles) {
        this(rpcAwareContainer, fromWizard, null, true);
    }

    /**
     * Only stores state; no widgets exist until setSingleMode or setMultiMode is called.
     */
    public ReuseModuleDetailsDelegate(HTMLRPCAwareContainer rpcAwareContainer, boolean fromWizard, List<ReuseModuleSelectorDTO> existingModulesInProjects, boolean documentTitles) {
        this.rpcAwareContainer = rpcAwareContainer;
        this.fromWizard = fromWizard;
        this.modulesData = existingModulesInProjects;
        this.documentTitles = documentTitles;
        spaceCombos = new HashMap<ReuseModuleDetails, JComboBox<String>>();
    }
    
    /**
     * The order matters: the details must be set before createContent, because isMulti decides the
     * layout, and checkAlreadyDerived must run after createContent, because it disables the derive
     * widgets it builds.
     */
    public void setSingleMode(ReuseModuleDetails singleReuseDetails, java.util.Map<String, JSProject> projects, IJSCallback projectChangedCallback) {
        this.singleReuseDetails = singleReuseDetails;
        init(projects, projectChangedCallback);
        createContent();
        handleProjects(projects);
        
        checkAlreadyDerived();
    }

    private void init(java.util.Map<String, JSProject> projects, IJSCallback projectChangedCallback) {
        this.projectsMap = projects;
        this.projectChangedCallback = projectChangedCallback;
    }

    /**
     * The list must be non-empty, since isDerive and getTargetProject read its first element, and
     * every row must be a distinct key for the per-row widget maps.
     */
    public void setMultiMode(List<ReuseModuleDetails> multiReuseDetails, java.util.Map<String, JSProject> projects, IJSCallback projectChangedCallback) {
        this.multiReuseDetails = multiReuseDetails;
        init(projects, projectChangedCallback);
        createContent();
        handleProjects(projects);
        
        checkAlreadyDerived();
    }

    /**
     * Offers only projects where the user can modify content; with a null map nothing is loaded
     * and the project combo stays disabled with its loading placeholder.
     */
    private void handleProjects(java.util.Map<String, JSProject> projects) {
        if (projects != null) {
            final List<JSProject> projectsWhereCanCreate = new ArrayList<JSProject>();
            for (JSProject project : projects.values()) {
                if (!project.cannotModify()) {
                    projectsWhereCanCreate.add(project);
                }
            }
            // Passing true adds no trailing loading entry; the full list is still fetched on first
            // open because doLazyLoad stays true.
            projectsLoaded(projectsWhereCanCreate, true);
        }
    }

    /**
     * Builds a border layout: the top grid holds messages, the target name and title and the
     * project and space rows; in multi mode the names table sits in the middle; the details grid
     * holds the outgoing, duplicate and derive groups. Everything is wrapped in a scroll pane and
     * set into the RPC-aware container.
     */
    public void createContent() {

        mainContainer = new HTMLComposite();
        mainContainer.setLayout(new JSBorderLayout(null, null));

        topContainer = new HTMLComposite();

        topContainer.setLayout(new GridLayout(2, "5", null, null));

        // Created first so that in single mode the hidden errors box is the top row of the grid.
        if (!isMulti()) {
            createErrorsContainer();
        }

        // The label data is reused for every label cell in the left column; the colspan data lets
        // messages span both grid columns.
        GridLayout.Data labelStyleLayoutData = new GridLayout.Data(css().LabelStyle());
        GridLayout.Data colspanLayoutData = new GridLayout.Data(css().TextOnThePage());
        colspanLayoutData.colspan = 2;
        createTopMessage(colspanLayoutData);

        if (isMulti()) {
            createNamesTable();
        } else {
            createTargetDocumentRows(labelStyleLayoutData);
        }
        // Created before the space row, so fillSpacesCombo can read the project selection; until a
        // project is chosen that selection carries no project id, so the space list starts empty.
        createProjectCombo();
        
        topContainer.addChild(new HTMLTextWidget(Localization.getString("definition.project") + Localization.getString("definition.colon")), labelStyleLayoutData);
        topContainer.addChild(projectCombo, null);
        
        if (!isMulti() && documentTitles) {
            createSpaceRow(labelStyleLayoutData);
        }
        
        mainContainer.addChild(topContainer, new BorderLayout.Data("top"));

        detailsContainer = new HTMLComposite();
        detailsContainer.setLayout(new GridLayout(2, "5", null, null));
        createOutgoingCheckbox();
        createDuplicateGroup(colspanLayoutData);
        createDeriveGroup(colspanLayoutData);
        // In multi mode the table takes the middle region, so the details get a fixed 168px bottom
        // strip; in single mode they fill the middle.
        if (isMulti()) {
            mainContainer.addChild(detailsContainer, new BorderLayout.Data("bottom", null, "height: 168px;"));
        } else {
            mainContainer.addChild(detailsContainer, new BorderLayout.Data("middle", null, null));
        }
        HTMLScrollPane scrollPane = new HTMLScrollPane();
        scrollPane.setContent(mainContainer);
        rpcAwareContainer.setContent(scrollPane);
        
        // Runs after the content is set, because the per-row text boxes only exist once their
        // cells have been rendered.
        if (isMulti()) {
            setupConvertersOnTitleAndNameTextBoxes();
        }
    }

    /*
     *  Attaches an id converter from each row's title text box to its name text box.
     */
    private void setupConvertersOnTitleAndNameTextBoxes() {
        for (ReuseModuleDetails details : multiReuseDetails) {
            JTextBox targetTitleTextBox = targetTitles.get(details);
            JTextBox targetNameTextBox = targetNames.get(details);
            
            // A row whose cells have not been rendered yet has no boxes and gets no converter.
            if (targetTitleTextBox != null && targetNameTextBox != null) {
                new AsciiIdConverterManagerForInputs(targetTitleTextBox, targetNameTextBox).setup();
            }
        }
    }

    /**
     * Hidden until showErrors receives a non-null value; only created in single mode.
     */
    private void createErrorsContainer() {
        GridLayout.Data colspanLayoutData = new GridLayout.Data(css().Errors());
        colspanLayoutData.colspan = 2;
        
        errorsContainer = new HTMLSimpleContainer(null);
        errorsContainer.setCssClass(css().ErrorsMessage());
        errorsContainer.setVisible(false);
        topContainer.addChild(errorsContainer, colspanLayoutData);
    }

    /**
     * A null value hides the box and keeps its old content; a non-null value is set as HTML and
     * shown. In multi mode this does nothing, because no errors container exists.
     */
    public void showErrors(@Nullable String errors) {
        if (!isMulti()) {
            boolean hasErrors = errors != null;
            
            if (hasErrors) {
                errorsContainer.setHTMLContent(errors);
            }
            
            errorsContainer.setVisible(hasErrors);
        }
    }
    
    /**
     * Only built in single mode with document wording; its items are refilled by
     * updateModulesScopeCombos when the project changes.
     */
    private void createSpaceRow(GridLayout.Data labelStyleLayoutData) {
        spacesCombo = new JComboBox<String>("spaces", fillSpacesCombo(), FIXED_WIDTH, false, false);
        spacesCombo.select(0);
        
        topContainer.addChild(new HTMLTextWidget(Localization.getString("definition.space") + ":"), labelStyleLayoutData);
        topContainer.addChild(spacesCombo, null);
    }

    /**
     * The margin-left of 104px lines the checkbox up with the input column of the grid above.
     */
    private void createOutgoingCheckbox() {
        if (!fromWizard) {
            HTMLComposite composite = new HTMLComposite();
            composite.setLayout(new RowLayout(false, null, null, "padding:4px; margin-left:104px; margin-bottom:20px;"));
            outgoingCheckBox = new JSCheckBox("outgoing", false, false);
            composite.addChild(outgoingCheckBox, null);
            composite.addChild(new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.removeOutgoingWorkItemLinks")), null);
            GridLayout.Data colspanLayoutData = new GridLayout.Data(css().TextOnThePage());
            colspanLayoutData.colspan = 2;
            detailsContainer.addChild(composite, colspanLayoutData);
        }
    }

    /**
     * Builds a table with one row per reuse details object, and columns in this order: project,
     * new title, new name, target space (documentTitles only), source title, source name,
     * revision, source space (documentTitles only).
     */
    private void createNamesTable() {
        JTreeModelNode<ReuseModuleDetails> root = new JTreeModelNode<ReuseModuleDetails>("", "", "", true, null, true, null, null);
        JTreeModel<ReuseModuleDetails> namesModel = new JTreeModel<ReuseModuleDetails>(root);

        JSTableColumnsModel<ReuseModuleDetails> columnsModel = new JSTableColumnsModel<ReuseModuleDetails>();
        JSTreeTable<ReuseModuleDetails> table = new JSTreeTable<ReuseModuleDetails>(namesModel, null, columnsModel, false, false);

        createColumnModelForProject(columnsModel);
        createColumnModelForNewDocumentTitle(columnsModel, table);
        createColumnModelForNewDocumentName(columnsModel, table);
        if (documentTitles) {
            createColumnModelForTargetSpace(columnsModel, table);
        }
        createColumnModelForDocumentTitle(columnsModel);
        createColumnModelForDocumentName(columnsModel);
        createColumnModelForRevision(columnsModel);
        if (documentTitles) {
            createColumnModelForModuleSpace(columnsModel);
        }
        
        // Index 3 is the target space column when documentTitles is true; otherwise it is the
        // source title column, since the space column is absent and the count shifts.
        table.setColumnModelForAutoresize(columnsModel.columns().get(3));
        
        List<JTreeModelNode<ReuseModuleDetails>> nodes = new ArrayList<JTreeModelNode<ReuseModuleDetails>>();
        for (ReuseModuleDetails details : multiReuseDetails) {
            // Each row node carries its ReuseModuleDetails as payload, and the column models read
            // that payload when they render.
            nodes.add(new JTreeModelNode("", "", "", false, null, true, details, null));
        }
        root.setChildren(nodes);

        mainContainer.addChild(table, new BorderLayout.Data("middle"));
    }

    /**
     * Read-only column showing the source module's space title, or its name.
     */
    private void createColumnModelForModuleSpace(JSTableColumnsModel<ReuseModuleDetails> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            @Override
            public String getId() {
                return "moduleSpace";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.space"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JSRendererFactory.getInstance().render(builder, data.moduleSpaceTitleOrName, false, false);
            }
        });
    }

    /**
     * Editable column with one space combo per row; a change is written straight into that row's
     * targetSpace.
     */
    private void createColumnModelForTargetSpace(
            JSTableColumnsModel<ReuseModuleDetails> columnsModel, final JSTreeTable<ReuseModuleDetails> table) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            @Override
            public String getId() {
                return "targetSpace";
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.reuseDocument.label.targetSpace"));
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                // Reuses the row's combo if it exists, so the selection survives a table repaint.
                JComboBox<String> spacesCombo = spaceCombos.get(data);
                if (spacesCombo == null) {
                    spacesCombo = new JComboBox<String>("spaces", fillSpacesCombo(), -1, false, false);
                    spacesCombo.select(0);
                    final JComboBox<String> fin = spacesCombo;
                    // The listener writes into data.targetSpace at once; getMultiReuseDetails
                    // never sets targetSpace, so this listener is the only way the multi-mode
                    // space choice reaches the details.
                    spacesCombo.addListener(new JComboBox.Listener() {
                        @Override
                        public void selectionChanged() {
                            ComboBoxItem<String> selectedItem = fin.getSelectedItem();
                            if (selectedItem != null) {
                                data.targetSpace = selectedItem.getValue();
                            }
                        }
                        
                        @Override
                        public void openChanged() {
                        }
                    });
                    // Registered with the table before rendering, the same way the text box
                    // columns do it.
                    table.registerChild(spacesCombo);
                    spaceCombos.put(data, spacesCombo);
                }
                
                spacesCombo.render(builder);
            }
        });
    }

    /**
     * Returns one item per space known for the selected project in modulesData; with no data, no
     * selected project or no matching project, it returns an empty list.
     */
    private List<ComboBoxItem<String>> fillSpacesCombo() {
        List<ComboBoxItem<String>> items = new ArrayList<ComboBoxItem<String>>();
        ReuseModuleSelectorDTO dto = modulesData != null ? getModuleSelectorDTO(getSelectedProjectId(), modulesData) : null;
        if (dto == null) {
            return items;
        }
        for (SharedModelEntityItem<SpaceReference> space : dto.getSpaceToFolderMap().values()) {
            // The label is shown and the space path becomes the item value, which validate later
            // compares against the keys of the space-to-modules map.
            items.add(new ComboBoxItem<String>(space.getLabel(), space.getReference().spacePath(), null, null, null, null));
        }
        return items;
    }

    /**
     * Shows the source project of the row, looked up by its projectId in the map passed to
     * setSingleMode or setMultiMode.
     */
    private void createColumnModelForProject(JSTableColumnsModel<ReuseModuleDetails> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 100, false, "left") {
            @Override
            public String getId() {
                return "project";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.project"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JSProject project = projectsMap.get(data.projectId);
                JSRendererFactory.getInstance().render(builder, project, false, true);
            }
        });
    }

    private void createColumnModelForDocumentName(JSTableColumnsModel<ReuseModuleDetails> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            @Override
            public String getId() {
                return "module";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                // Header reads name/id in document mode and module name otherwise.
                builder.appendText(documentTitles ? Localization.getString("definition.nameId") : Localization.getString("definition.moduleName"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JSRendererFactory.getInstance().render(builder, data.moduleName, false, true);
            }
        });
    }

    private void createColumnModelForDocumentTitle(JSTableColumnsModel<ReuseModuleDetails> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 200, false, "left") {
            @Override
            public String getId() {
                return "documentTitle";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.title"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JSRendererFactory.getInstance().render(builder, data.moduleTitleOrName, false, true);
            }
        });
    }

    /**
     * Shows the source revision stored in the details.
     */
    private void createColumnModelForRevision(JSTableColumnsModel<ReuseModuleDetails> columnsModel) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 65, false, "left") {
            @Override
            public String getId() {
                return "revision";
            }
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.revision"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JSRendererFactory.getInstance().render(builder, data.revision, false, true);
            }
        });
    }

    /**
     * Editable new-name column, prefilled with the source module name so that a plain submit
     * reuses the same name.
     */
    private void createColumnModelForNewDocumentName(
            JSTableColumnsModel<ReuseModuleDetails> columnsModel, final JSTreeTable<ReuseModuleDetails> table) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            @Override
            public String getId() {
                return "newModuleName";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                String label = "";
                if (documentTitles) {
                    label = Localization.getString("dialog.reuseDocument.label.newDocumentNameID");
                } else {
                    label = Localization.getString("dialog.reuseModule.label.newModuleName");
                }
                builder.appendText(label);
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JTextBox textBox = targetNames.get(data);
                if (textBox == null) {
                    textBox = new JTextBox("name", data.moduleName, false, false, null);
                    textBox.setFullSize();
                    table.registerChild(textBox);
                    targetNames.put(data, textBox);
                }
                textBox.render(builder);
            }
        });
    }

    /**
     * Editable new-title column, prefilled with the source title or name; the converter set up
     * later derives the name from it as the title changes.
     */
    private void createColumnModelForNewDocumentTitle(@NotNull JSTableColumnsModel<ReuseModuleDetails> columnsModel, 
            @NotNull final JSTreeTable<ReuseModuleDetails> table) {
        columnsModel.columns().add(new JSTableColumnModel<ReuseModuleDetails>(columnsModel, true, false, false, 160, false, "left") {
            @Override
            public String getId() {
                return "newDocumentTitle";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.reuseDocument.label.newDocumentTitle"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final ReuseModuleDetails data, IHTMLJsContainerWidget container) {
                JTextBox textBox = targetTitles.get(data);
                if (textBox == null) {
                    textBox = new JTextBox("title", data.moduleTitleOrName, false, false, null);
                    textBox.setFullSize();
                    targetTitles.put(data, textBox);
                    table.registerChild(textBox);
                }
                textBox.render(builder);
            }
        });
    }

    /**
     * Fills three grid rows in order: title, update-title checkbox, name. The converter is
     * attached last, because it needs both text boxes to exist.
     */
    private void createTargetDocumentRows(@Nullable GridLayout.Data labelStyleLayoutData) {
        createTargetTitleRow(labelStyleLayoutData);
        topContainer.addChild(createUpdateTitleCheckBox(), null);
        createTargetNameRow(labelStyleLayoutData);
        
        new AsciiIdConverterManagerForInputs(targetTitle, targetName).setup();
    }

    /**
     * The title box and the revision button share one grid cell through a row layout, so the
     * revision control sits on the same line as the title.
     */
    private void createTargetTitleRow(@Nullable GridLayout.Data labelStyleLayoutData) {
        topContainer.addChild(new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.title") + Localization.getString("definition.colon")), labelStyleLayoutData);
        
        HTMLComposite moduleContainer = new HTMLComposite();
        moduleContainer.setLayout(new RowLayout("0", null, null, false));

        targetTitle = new JTextBox("name", singleReuseDetails.moduleTitleOrName, false, false, null);
        targetTitle.setWidth(CydeviaGWTUtil.isIE() ? 284 : 286);
        
        moduleContainer.addChild(targetTitle, new RowLayout.Data(css().VerticalMiddle()));

        moduleContainer.addChild(new HTMLTextWidget(Localization.getString("definition.revision") + Localization.getString("definition.colon")), new RowLayout.Data(null, "padding-top:2px;padding-left:5px;padding-right:2px;"));
        createRevisionButton(moduleContainer);
        
        
        topContainer.addChild(moduleContainer, null);
    }

    /**
     * Adds an empty filler to the left column before returning, so the caller's next addChild puts
     * the checkbox row in the right column of the same grid row.
     */
    @NotNull
    private HTMLComposite createUpdateTitleCheckBox() {
        topContainer.addChild(new HTMLComposite(), null);
        HTMLComposite checkBoxGrid = new HTMLComposite();
        checkBoxGrid.setLayout(new RowLayout(false, "0", null, "margin-bottom:5px;"));
        // Checked by default; updateModes unchecks it and makes it read-only in single mode while
        // derive is chosen.
        updateTitleCheckBox = new JSCheckBox("updateTitleInDocumentTitle", true, false);
        updateTitleCheckBox.setTooltip(Localization.getString("dialog.reuseDocument.tooltip.updateTitleInDocument"));
        checkBoxGrid.addChild(updateTitleCheckBox, null);
        updateTitleCheckBoxText = new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.updateTitleInDocument"));
        updateTitleCheckBoxText.setTooltip(Localization.getString("dialog.reuseDocument.tooltip.updateTitleInDocument"));
        checkBoxGrid.addChild(updateTitleCheckBoxText, new RowLayout.Data(null, "padding-left: 3px; font-size:12px;"));
        return checkBoxGrid;
    }

    /**
     * The button label is the stored revision, or the localized head label when the revision is
     * null or empty.
     */
    private void createRevisionButton(@NotNull HTMLComposite moduleContainer) {
        String label = singleReuseDetails.revision;
        if (label == null || label.length() == 0) {
            label = Localization.getString("definition.headUpper");
        }
        
        // Opens a revision dialog preset to the current revision; the choice is written back into
        // singleReuseDetails and shown on the button.
        revisionButton = new JButton(label, null, Localization.getString("dialog.reuseDocuments.button.head.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                JSSelectRevisionDialog dialog = new JSSelectRevisionDialog(topContainer, 
                         documentTitles ? Localization.getString("dialog.selectDocumentRevision.title") : Localization.getString("dialog.selectModuleRevision.label.selectRevisionOfTheModule"), 
                         (documentTitles ? Localization.getString("dialog.selectDocumentRevision.selectRevisionOfDocument") : Localization.getString("dialog.selectModuleRevision.label.selectRevisionOfTheModule")) + Localization.getString("definition.colon") + "<br/><br/>", 
                         singleReuseDetails.revision, new JSSelectRevisionDialog.Callback() {
                             
                             @Override
                             public void revisionSelected(String revision, JSSelectRevisionDialog dialog) {
                                 // The raw selected value is stored before the label is adjusted,
                                 // so the details keep the dialog's value and not the display
                                 // text.
                                 singleReuseDetails.revision = revision;
                                 if (revision == "") {
                                     revision = Localization.getString("definition.headUpper");
                                 }
                                 revisionButton.setLabel(revision);
                             }
                         });
                dialog.setWidth(400);
                dialog.show();
            }
        }, false, css().RevButton());
        
        moduleContainer.addChild(revisionButton, null);
    }

    /**
     * Prefilled with the source module name; the label says name/id in document mode and new
     * module name otherwise.
     */
    private void createTargetNameRow(@Nullable GridLayout.Data labelStyleLayoutData) {
        targetName = new JTextBox("name", singleReuseDetails.moduleName, false, false, null);
        targetName.setWidth(CydeviaGWTUtil.isIE() ? 284 : 286);
        String text = "";
        if (documentTitles) { 
            text = Localization.getString("dialog.reuseDocument.label.nameId"); 
        } else { 
            text = Localization.getString("dialog.reuseModule.label.newModuleName"); 
        }
        topContainer.addChild(new HTMLTextWidget(text + Localization.getString("definition.colon")), labelStyleLayoutData);
        topContainer.addChild(targetName, null);
    }

    /**
     * Multi mode is decided only by whether setMultiMode has stored a list.
     */
    private boolean isMulti() {
        if (multiReuseDetails != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks one of four help texts by mode and wording, escapes it through HTMLBuilder.escape2 and
     * adds it across both grid columns.
     */
    private void createTopMessage(GridLayout.Data colspanLayoutData) {
        HTMLSimpleContainer topMessage;
        if (isMulti()) {
            String text = "";
            if (documentTitles) { 
                text = Localization.getString("dialog.reuseDocuments.selectProjectWhereYouWantToCreate");
            } else { 
                text = Localization.getString("dialog.reuseModules.selectProjectWhereYouWantToCreate"); 
            }
            topMessage = new HTMLSimpleContainer(HTMLBuilder.escape2(text));
        } else {
            String msg = "";
            if (documentTitles) { 
                msg = Localization.getString("dialog.reuseDocument.label.selectProjectToCreateNew"); 
              } else { 
                msg = Localization.getString("dialog.reuseModule.label.selectProjectToCreateNew"); 
            }

            topMessage = new HTMLSimpleContainer(HTMLBuilder.escape2(msg));
        }
        
        topMessage.setCssClass(CreateModuleDialogPage.css2().HelpStyleClass());
        topContainer.addChild(topMessage, colspanLayoutData);
    }

    /**
     * Builds the duplicate radio, its help text and the row with the create-links checkbox and the
     * link role combo; in multi mode it also adds the update-title checkbox under that row.
     */
    private void createDuplicateGroup(GridLayout.Data colspanLayoutData) {
        String msg = "";
        
        if (isMulti()) {
            if (documentTitles) {
                msg = Localization.getString("dialog.reuseDocument.resuseModuleDuplicateMulti");
            } else {
                msg = Localization.getString("dialog.reuseModule.resuseModuleDuplicateMulti");
            }
        } else {
            if (documentTitles) {
                msg = Localization.getString("dialog.reuseDocument.label.createNewStandAloneCopy");
            } else {
                msg = Localization.getString("dialog.reuseModule.label.createNewStandAloneCopy");
            }
        }
        // Built with true where the derive item passes false, which matches the starting state in
        // which the duplicate widgets are visible and the derive widgets are hidden.
        JRadioGroupItem duplicate = new JRadioGroupItem(HTMLBuilder.escape2(msg), getRadioGroupName(), "", true, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Selecting duplicate checks this input, so derive becomes false for every row
                // before the widgets are switched.
                setDerive(!((InputElement) target).isChecked());
                updateModes();
            }
        }, false);
        detailsContainer.addChild(duplicate, colspanLayoutData);

        String text = "";
        if (documentTitles) { 
            text = Localization.getString("dialog.reuseDocument.label.checkingBoxCausesEachWorkItem");
        } else {
            text = Localization.getString("dialog.reuseModule.label.checkingBoxCausesEachWorkItem");
        }
        
        duplicateHelp = new HTMLSimpleContainer(HTMLBuilder.escape2(text));
        duplicateHelp.setCssClass(CreateModuleDialogPage.css2().HelpStyleClass());
        detailsContainer.addChild(duplicateHelp, colspanLayoutData);

        duplicateToOriginalLabel = new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.linkDuplicateToOriginal") + Localization.getString("definition.colon"));
        detailsContainer.addChild(duplicateToOriginalLabel, new GridLayout.Data(css().LabelStyleNoHeight()));

        roleContainer = new HTMLComposite();
        roleContainer.setLayout(new RowLayout());

        // Starts checked; each toggle enables or disables the link role combo through
        // createLinksChanged.
        createLinksCheckBox = new JSCheckBox("createLinks", true, false);
        createLinksCheckBox.setValueChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                createLinksChanged();
            }
        });
        roleContainer.addChild(createLinksCheckBox, new RowLayout.Data(css().VerticalMiddle()));
        
        // Starts with no items; projectSelectionChanged and rolesLoaded fill it per project.
        linkRoleCombo = new JComboBox<String>("linkRole", new ArrayList<JComboBox.ComboBoxItem<String>>(), FIXED_WIDTH - 107, false, false);
        roleContainer.addChild(linkRoleCombo, null);
        detailsContainer.addChild(roleContainer, null);
        
        // The empty composite fills the left grid column, so the checkbox row lands under the link
        // role controls.
        if (isMulti()) {
            detailsContainer.addChild(new HTMLComposite(), null);
            detailsContainer.addChild(createUpdateTitleCheckBox(), new GridLayout.Data(null, "padding-left:2px"));
        }
    }

    /**
     * Both radios of one delegate share this name so the browser treats them as one group; adding
     * the hash code keeps two delegates on the same page from sharing a group, for example "mode"
     * followed by that number.
     */
    private String getRadioGroupName() {
        return "mode" + this.hashCode();
    }

    /**
     * In multi mode every row gets the same flag, so isDerive can read it from the first row
     * alone.
     */
    protected void setDerive(boolean b) {
        if (isMulti()) {
            for (ReuseModuleDetails details : multiReuseDetails) {
                details.derive = b;
            }
        } else {
            singleReuseDetails.derive = b;
        }
    }

    /**
     * In multi mode it reads only the first row, relying on setDerive keeping all rows equal; an
     * empty list throws NoSuchElementException.
     */
    protected boolean isDerive() {
        if (isMulti()) {
            return multiReuseDetails.iterator().next().derive;
        } else {
            return singleReuseDetails.derive;
        }
    }

    /**
     * Writes the same target project into every row, or into the single details.
     */
    protected void setTargetProject(String projectId) {
        if (isMulti()) {
            for (ReuseModuleDetails details : multiReuseDetails) {
                details.targetProjectId = projectId;
            }
        } else {
            singleReuseDetails.targetProjectId = projectId;
        }
    }

    /**
     * Falls back to the source project when no target is set, so projectsLoaded preselects the
     * source document's own project if it is in the list.
     */
    public String getTargetProject() {
        if (isMulti()) {
            ReuseModuleDetails details = multiReuseDetails.iterator().next();
            return details.targetProjectId == null ? details.projectId : details.targetProjectId;
        } else {
            return (singleReuseDetails.targetProjectId == null ? singleReuseDetails.projectId : singleReuseDetails.targetProjectId);
        }
    }

    /**
     * Copies the current widget values into singleReuseDetails and returns it; it must run after
     * setSingleMode, because it reads the text boxes and checkboxes that method builds.
     */
    public ReuseModuleDetails getSingleReuseDetails() {
        if (singleReuseDetails != null) {
            singleReuseDetails.targetName = StringUtils.trim(targetName.getValue());
            singleReuseDetails.targetTitle = StringUtils.trim(targetTitle.getValue());
            singleReuseDetails.updateTitleInDocument = updateTitleCheckBox.isChecked();
            singleReuseDetails.targetProjectId = getSelectedProjectId();
            // Both fields are cleared first so that only the active mode's value survives: derived
            // fields when deriving, a link role when duplicating with links checked and a role
            // selected.
            singleReuseDetails.derivedFields = null;
            singleReuseDetails.linkRole = null;
            if (singleReuseDetails.derive) {
                singleReuseDetails.derivedFields = derivedFields.getValue();
            } else {
                if (createLinksCheckBox.isChecked() && linkRoleCombo.getSelectedItem() != null) {
                    singleReuseDetails.linkRole = linkRoleCombo.getSelectedItem().getData();
                }
            }
            // spacesCombo only exists with document wording; with no selected item, targetSpace
            // keeps whatever value it had before.
            if (documentTitles) {
                ComboBoxItem<String> selectedItem = spacesCombo.getSelectedItem();
                if (selectedItem != null) {
                    singleReuseDetails.targetSpace = selectedItem.getValue();
                }
            }
        }
        return singleReuseDetails;
    }
    
    /**
     * Collects the shared values once, then applies them with each row's own name and title;
     * targetSpace is left as the space column listeners set it.
     */
    public List<ReuseModuleDetails> getMultiReuseDetails() {
        if (multiReuseDetails != null) {
            String derivedFields = null;
            String linkRole = null;
            boolean updateTitleInDocument = false;
            if (isDerive()) {
                derivedFields = this.derivedFields.getValue();
            } else {
                if (createLinksCheckBox.isChecked() && linkRoleCombo.getSelectedItem() != null) {
                    linkRole = linkRoleCombo.getSelectedItem().getData();
                    // The update-title flag is only read in the duplicate-with-links case;
                    // deriving, or duplicating without a selected role, stores false for every
                    // row.
                    updateTitleInDocument = updateTitleCheckBox.isChecked();
                }
            }
            // The project id is read once from the combo and written to every row, so all rows go
            // to the same target project.
            String targetProjectId = getSelectedProjectId();
            for (ReuseModuleDetails details : multiReuseDetails) {
                JTextBox textBox = targetNames.get(details);
                details.targetName = textBox.getValue().trim();
                details.targetTitle = StringUtils.trim(targetTitles.get(details).getValue());
                details.updateTitleInDocument = updateTitleInDocument;
                details.derivedFields = derivedFields;
                details.linkRole = linkRole;
                details.targetProjectId = targetProjectId;
            }
        }
        return multiReuseDetails;
    }
    
    /**
     * Single mode wraps the one details object in a new ArrayList, so callers always receive a
     * list.
     */
    public List<ReuseModuleDetails> getReuseDetails() {
        if (isMulti()) {
            return getMultiReuseDetails();
        } else {
            List<ReuseModuleDetails> list = new ArrayList<ReuseModuleDetails>();
            list.add(getSingleReuseDetails());
            return list;
        }
    }

    /**
     * Builds the derive radio, its help text and the derived-fields input, all hidden at first
     * except the radio itself.
     */
    private void createDeriveGroup(GridLayout.Data colspanLayoutData) {
        String label = "";
        if (isMulti()) {
            if (documentTitles) { 
                label = Localization.getString("dialog.reuseDocument.label.createNewDerivedDocumentMulti"); 
            } else { 
                label = Localization.getString("dialog.reuseModule.label.createNewDerivedModuleMulti"); 
            }
        } else {
            if (documentTitles) { 
                label = Localization.getString("dialog.reuseDocument.label.createNewDerived"); 
            } else { 
                label = Localization.getString("dialog.reuseModule.label.createNewDerived"); 
            }
        }
        deriveItem = new JRadioGroupItem(label, getRadioGroupName(), "", false, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                setDerive(((InputElement) target).isChecked());
                updateModes();
            }
        }, false);
        detailsContainer.addChild(deriveItem, colspanLayoutData);
        
        String text = "";
        if (documentTitles) { 
            text = Localization.getString("dialog.reuseDocument.label.derivateDocumentHelp");
        } else {
            text = Localization.getString("dialog.reuseModule.label.derivateModuleHelp");
        }
        
        deriveHelp = new HTMLSimpleContainer(HTMLBuilder.escape2(text));
        // Hidden until derive is chosen; checkAlreadyDerived may replace its content with a red
        // warning.
        deriveHelp.setVisible(false);
        deriveHelp.setCssClass(CreateModuleDialogPage.css2().HelpStyleClass());
        detailsContainer.addChild(deriveHelp, colspanLayoutData);
        
        deriveFieldLabel = new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.derivedFields") + Localization.getString("definition.colon"));
        deriveFieldLabel.setVisible(false);
        detailsContainer.addChild(deriveFieldLabel, new GridLayout.Data(css().LabelStyleNoHeight()));
        
        // Defaults to "title,description"; validateDerived rejects some field ids listed here.
        derivedFields = new JTextBox("dlinkRole", "title,description", true, false, null);
        derivedFields.setVisible(false);
        derivedFields.setWidth(200);
        detailsContainer.addChild(derivedFields, null);
    }

    /**
     * Shows the derive widgets and hides the duplicate widgets, or the reverse, according to the
     * current derive flag; it runs after each radio change.
     */
    private void updateModes() {
        boolean derive = isDerive();
        
        derivedFields.setDisabled(!derive);
        createLinksCheckBox.setReadOnly(derive);
        linkRoleCombo.setDisabled(derive);
        
        deriveHelp.setVisible(derive);
        derivedFields.setVisible(derive);
        deriveFieldLabel.setVisible(derive);
        duplicateHelp.setVisible(!derive);
        duplicateToOriginalLabel.setVisible(!derive);
        roleContainer.setVisible(!derive);
        
        // Multi mode hides the update-title checkbox while deriving; single mode keeps it visible
        // but read-only, unchecked and dimmed, with a tooltip for the derive case.
        if (isMulti()) {
            updateTitleCheckBox.setVisible(!derive);
            updateTitleCheckBoxText.setVisible(!derive);
        } else {
            updateTitleCheckBox.setReadOnly(derive);
            if (derive) {
                updateTitleCheckBox.setChecked(false);
            }
            // Dims the label to 50% opacity when deriving, with an alpha filter string for older
            // IE, and always keeps it on one line.
            updateTitleCheckBoxText.setStyle((derive ? "opacity: 0.5;filter: literal(\"alpha(opacity=#{50})\"); " : "") + "white-space: nowrap;");
            
            String updateTitleTooltip;
            if (derive) {
                updateTitleTooltip = Localization.getString("dialog.reuseDocument.tooltip.updateTitleInDocumentDerive");
            } else {
                updateTitleTooltip = Localization.getString("dialog.reuseDocument.tooltip.updateTitleInDocument");
            }
            updateTitleCheckBoxText.setTooltip(updateTitleTooltip);
            updateTitleCheckBox.setTooltip(updateTitleTooltip);
        }
    }

    /**
     * Called when the create-links checkbox changes; no role can be chosen while links are off.
     */
    protected void createLinksChanged() {
        linkRoleCombo.setDisabled(!createLinksCheckBox.isChecked());
    }

    /**
     * Starts disabled with a single loading item that carries no project id, so
     * getSelectedProjectId returns null until real projects arrive.
     */
    private void createProjectCombo() {
        ArrayList<ComboBoxItem<String>> defaultItem = new ArrayList<JComboBox.ComboBoxItem<String>>();
        defaultItem.add(new ComboBoxItem<String>(Localization.getString("definition.loading"), null, null, null, null, null));
        projectCombo = new JComboBox<String>("", defaultItem, FIXED_WIDTH, false, false);
        projectCombo.setDisabled(true);
        
        // Only the opening transition triggers a load; closing the combo does nothing.
        projectCombo.addListener(new JComboBox.Listener() {
            @Override
            public void openChanged() {
                if (projectCombo.isOpened()) {
                    projectComboOpened();
                }
            }
            
            @Override
            public void selectionChanged() {
                projectSelectionChanged();
            }
        });
    }

    /**
     * While doLazyLoad is true, each opening requests the projects where documents can be created;
     * the callback clears the flag before refilling, so later openings issue no new request.
     */
    private void projectComboOpened() {
        if (doLazyLoad) {
            wiService.getProjectsWhereCanCreateDocuments(new ProjectGroupScope(""), new RPCCallback<ArrayList<JSProject>>() {
                public void callback(ArrayList<JSProject> data) {
                    doLazyLoad = false;
                    projectsLoaded(data, true);
                }
            });
        }
    }

    /**
     * Enables the combo and replaces its items with one entry per project, storing the project id
     * as item data; with all false, a loading entry is appended and doLazyLoad is reset so the
     * next opening fetches the rest.
     */
    public void projectsLoaded(Collection<JSProject> projects, boolean all) {
        projectCombo.setDisabled(false);
        List<ComboBoxItem<String>> items = new ArrayList<ComboBoxItem<String>>();
        for (JSProject project : projects) {
            items.add(new ComboBoxItem<String>(project.getLabel(), null, project.getIconUrl(), null, project.getId(), null));
        }
        if(!all) {
            doLazyLoad = true;
            items.add(new ComboBoxItem<String>(Localization.getString("definition.loading"), null, null, null, null, null));
        }
        projectCombo.setItems(items);
        // Reselects the current target, or the source project through getTargetProject, after the
        // items are replaced; nothing is selected when that id is empty.
        if (!JSSharedUtil.isEmptyString(getTargetProject())) {
            projectCombo.select(getTargetProject());
        }
    }

    /**
     * Notifies the caller first, then reloads the link roles unless they are already loaded for
     * the selected project; that early return also skips refilling the space combos.
     */
    private void projectSelectionChanged() {
        if (projectChangedCallback != null) {
            projectChangedCallback.callBack();
        }
        final String selectedProjectId = getSelectedProjectId();
        if (selectedProjectId != null && selectedProjectId.equals(loadedForProject)) {
            return;
        }
        List<ComboBoxItem<String>> items = new ArrayList<ComboBoxItem<String>>();
        // Shows a loading placeholder while roles are fetched, or a blank item when no project is
        // selected, so no role from the previous project stays selectable.
        String text = selectedProjectId != null ? Localization.getString("definition.loading") : "";
        ComboBoxItem<String> item = new ComboBoxItem<String>(text, null, null, null, null, null);
        items.add(item);
        linkRoleCombo.setItems(items);
        if (selectedProjectId != null) {
            service.getLinkRolesForDuplicateModule(getModuleScopes(), selectedProjectId, new RPCCallback<ArrayList<JSLinkRoleOpt>>() {
                @Override
                public void callback(ArrayList<JSLinkRoleOpt> data) {
                    // The project id captured here lets rolesLoaded drop responses that arrive
                    // after the user has moved on to another project.
                    rolesLoaded(data, selectedProjectId);
                }
            });
        }
        
        // Space choices depend on the target project, so every space combo is rebuilt from the new
        // project's data.
        if (documentTitles) {
            updateModulesScopeCombos();
        }
    }

    /**
     * Fills every space combo with the new project's spaces and tries to preselect the source
     * module's space; each row gets the same item list.
     */
    private void updateModulesScopeCombos() {
        List<ComboBoxItem<String>> items = fillSpacesCombo();
        if (isMulti()) {
            for (Entry<ReuseModuleDetails, JComboBox<String>> entry : spaceCombos.entrySet()) {
                JComboBox<String> combo = entry.getValue();
                combo.setItems(items);
                combo.selectByValue(entry.getKey().moduleSpace);
            }
        } else {
            spacesCombo.setItems(items);
            spacesCombo.selectByValue(singleReuseDetails.moduleSpace);
        }
    }

    /**
     * Collects the scope of each source module so that the service can compute link roles for all
     * of them together.
     */
    private ArrayList<IScope> getModuleScopes() {
        ArrayList<IScope> result = new ArrayList<IScope>();
        if (isMulti()) {
            for (ReuseModuleDetails details : multiReuseDetails) {
                result.add(details.getModuleScope());
            }
        } else {
            result.add(singleReuseDetails.getModuleScope());
        }
        return result;
    }

    protected void rolesLoaded(List<JSLinkRoleOpt> list, String projectId) {
        // Ignore responses for a project that is no longer selected
        if (!projectId.equals(getSelectedProjectId())) {
            return;
        }
        // Ignore responses for a project whose roles are already loaded
        if (projectId.equals(loadedForProject)) {
            return;
        }
        // Recorded before the items are set, so a later selection event for the same project
        // returns early in projectSelectionChanged.
        loadedForProject = projectId;
        List<ComboBoxItem<String>> items = new ArrayList<ComboBoxItem<String>>();
        for (JSLinkRoleOpt opt : list) {
            if (opt != null) {
                items.add(new ComboBoxItem<String>(opt.getLabel(), null, opt.getIconUrl(), null, opt.id, null));
            }
        }
        linkRoleCombo.setItems(items);
        // Keeps the combo disabled when the create-links checkbox is off, even though it now has
        // items.
        linkRoleCombo.setDisabled(!createLinksCheckBox.isChecked());
    }

    /**
     * Returns the id stored as item data of the selected project, or null when the combo has not
     * been built, nothing is selected or the loading placeholder is selected.
     */
    public String getSelectedProjectId() {
        if (projectCombo != null) {
            ComboBoxItem<String> selected = projectCombo.getSelectedItem();
            return selected != null ? selected.getData() : null;
        }
        return null;
    }

    /**
     * Only single mode has a name field to focus; in multi mode this does nothing.
     */
    public void focus() {
        if (targetName != null) {
            targetName.focus();
        }
    }

    /**
     * Disables the derive option when a source is already derived or branched, and puts a red
     * warning into the derive help text.
     */
    private void checkAlreadyDerived() {
        String msg = null;
        // In multi mode the first row found derived or branched decides the message, and the loop
        // stops there.
        if (isMulti()) {
            for (ReuseModuleDetails details : multiReuseDetails) {
                if (details.derivedFrom != null) {
                    if (documentTitles) { 
                        msg = Localization.getString("dialog.reuseDocument.label.reuseDocumentSomeAlreadyDerived"); 
                    } else {
                        msg = Localization.getString("dialog.reuseModule.label.reuseModuleSomeAlreadyDerived");
                    }
                    break;
                } else if (details.branchedFrom != null) {
                    msg = Localization.getString("dialog.reuseDocument.label.reuseDocumentSomeAlreadyBranched");
                    break;
                }
            }
        } else {
            if (singleReuseDetails.derivedFrom != null) {
                if (documentTitles) { 
                    msg = Localization.getString("dialog.reuseDocument.label.baseDocumentIsAlreadyDerived", singleReuseDetails.derivedFrom); 
                  } else {
                    msg = Localization.getString("dialog.reuseModule.label.baseModuleIsAlreadyDerived", singleReuseDetails.derivedFrom);
                }
            }
            // Checked after the derived case, so a source that is both derived and branched shows
            // the branched message.
            if (singleReuseDetails.branchedFrom != null) {
                msg = Localization.getString("dialog.reuseDocument.label.baseDocumentIsBranched");
            }
        }
        // The warning text is escaped and wrapped in a red span; the derive field and its label
        // are hidden as well.
        if (msg != null) {
            deriveItem.setDisabled(true);
            deriveFieldLabel.setVisible(false);
            derivedFields.setVisible(false);
            deriveHelp.setHTMLContent("<span style='color:red;'>" + HTMLBuilder.escape2(msg) + "</span><br/><br/>");
        }
    }

    /**
     * Syncs widgets into the details first, then checks each row and stops at the first failure,
     * so only one alert is shown; derived fields are checked only when deriving.
     */
    public boolean validate() {
        if (isMulti()) {
            List<ReuseModuleDetails> modules = getMultiReuseDetails();
            for (ReuseModuleDetails details : modules) {
                boolean valid = validate(details);
                if (!valid) return false;
            }
            if (isDerive() && !validateDerived()) {
                return false;
            } else {
                return true;
            }
            
        } else {
            if (!validate(getSingleReuseDetails())) {
                return false;
            }
            if (isDerive() && !validateDerived()) {
                return false;
            } else {
                return true;
            }
        }
    }
    
    /**
     * Checks in order: project, name and, in document mode, target space present; title not blank;
     * name accepted by CreateModuleDialogPage.validateModuleName; no existing module of the same
     * name in the target space. Each failure alerts once and returns false.
     */
    private boolean validate(ReuseModuleDetails details) {
        String projectId = details.targetProjectId;
        String enteredTitle = details.targetTitle;
        String enteredName = details.targetName;
        String targetSpace = details.targetSpace;
        // A name made only of spaces counts as missing; in document mode a null target space fails
        // here too.
        if (projectId == null || enteredName == null || enteredName.trim().length() == 0 || (targetSpace == null && documentTitles)) {
            if (documentTitles) {
                JSSharedUtil.alert(Localization.getString("dialog.reuseDocument.message.selectProjectAndEnterDocumentName"));
            } else {
                JSSharedUtil.alert(Localization.getString("dialog.reuseModule.message.selectProjectAndEnterModuleName"));
            }
            return false;
        } else {
            if(StringUtils.isEmptyTrimmed(enteredTitle)) {
                JSSharedUtil.alert(Localization.getString("dialog.reuseDocument.message.enterDocumentTitle"));
                return false;
            }
            
            // A non-null result is the error text for the name, which is shown as it is.
            String nameError = CreateModuleDialogPage.validateModuleName(documentTitles, enteredName);
            if (nameError != null) {
                JSSharedUtil.alert(nameError);
                return false;
            }
            
            if (modulesData != null) {
                ReuseModuleSelectorDTO moduleSelectorDTO = getModuleSelectorDTO(projectId, modulesData);
                if (moduleSelectorDTO != null) {
                    // Looks up the existing modules by target space. A space missing from the map
                    // gives null, which is treated as having no modules.
                    List<JSModule> modules = moduleSelectorDTO.getSpaceModulesMap().get(targetSpace);
                    for (JSModule module : modules != null ? modules : new ArrayList<JSModule>()) {
                        // The match is exact and case-sensitive: an entered name "Spec" collides
                        // with an existing "Spec" in "_default", and the alert names the space
                        // with its localized default label.
                        if (module != null && module.name.equals(enteredName)) {
                            String msg = "";
                            if (documentTitles) { 
                                msg = Localization.getString("validation.documentOrPageExists", enteredName, localizeDefaultSpace(targetSpace));
                            } else {
                                msg = Localization.getString("validation.moduleOrPageExists", enteredName, localizeDefaultSpace(targetSpace));
                            }
                            JSSharedUtil.alert(msg);
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Splits the list on commas, trims each entry and gathers the ones that may not be derived.
     * For example, "title, comments ,workRecords" yields "comments, workRecords" in one alert and
     * returns false; a null value passes.
     */
    private boolean validateDerived() {
        String derived = derivedFields.getValue();
        if (derived != null) {
            String[] splited = derived.split(",");
            
            if (splited != null) {
                String forbidden = null;

                for (String element : splited) {
                    String part = element;
                    if (part != null) {
                        part = part.trim();
                        
                        // Exact, case-sensitive ids; an entry such as "Comments" is not rejected
                        // here.
                        if ("comments".equals(part) || 
                            "linkedWorkItems".equals(part) ||
                            "workRecords".equals(part)) {
                            if (forbidden == null) {
                                forbidden = part;
                            } else {
                                forbidden += ", " + part;
                            }
                        }
                    }
                }
                
                if (forbidden != null) {
                    JSSharedUtil.alert(Localization.getString("form.documentsAndWiki.message.fieldsCanNotBeDerived", forbidden));
                    return false;
                }
            }
            
        }
        
        return true;
    }

    /**
     * Sends all rows in one reuseModules call; the list must be an ArrayList instance, since it is
     * cast before the call. The result is passed to the caller's callback, and progress is tied to
     * the given container or to this delegate's own.
     */
    public void execute(final List<ReuseModuleDetails> modules, boolean keepRelative, boolean removeOutgoing, 
            final RPCCallback<ModulesDuplicationResult> callback, @Nullable final IRPCAwareWidget rpcAwareContainer) {
        service.reuseModules((ArrayList) modules, keepRelative, removeOutgoing, new RPCExtendedCallback<ModulesDuplicationResult>(callback, 
                rpcAwareContainer == null ? this.rpcAwareContainer : rpcAwareContainer, false) {
            public void callback(ModulesDuplicationResult data) {
                callback.callback(data);
            }
        });
    }

    /**
     * False when the checkbox was never created, which is the case when the delegate is opened
     * from the wizard.
     */
    public boolean isRemoveOutgoingSelected() {
        if (outgoingCheckBox != null && outgoingCheckBox.isChecked()) {
            return true;
        }
        return false;
    }
    
    public interface IReuseModuleCallback {
        void dialogConfirmed(IScope scope);
    }

    /**
     * Linear search that returns the first entry whose project id equals projectId, or null;
     * entries without a project or an id are skipped, and dtos must not be null.
     */
    @Nullable
    public static ReuseModuleSelectorDTO getModuleSelectorDTO(String projectId, List<ReuseModuleSelectorDTO> dtos) {
        for (ReuseModuleSelectorDTO dto : dtos) {
            if (dto.getJsProject() != null && dto.getJsProject().getId() != null && dto.getJsProject().getId().equals(projectId)) {
                return dto;
            }
        }
        return null;
    }

    /**
     * Replaces the reserved "_default" space name with its localized label; any other value,
     * including null, is returned unchanged.
     */
    public static String localizeDefaultSpace(String space) {
        if ("_default".equals(space)) {
            return Localization.getString("definition.defaultSpace");
        } else {
            return space;
        }
    }

}
