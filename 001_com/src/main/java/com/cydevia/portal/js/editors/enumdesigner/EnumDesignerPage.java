/*
 * Loads one enumeration configuration over RPC, shows it in editable panels, and sends the edited
 * list back to the server. setParameters either picks a fixed file path for the page type or reads
 * URL parameters, or opens a dialog that asks which new enumeration to create. In each case it
 * ends in loadEditorData, whose callback editorDataLoaded stores lastData and lastContext, builds
 * the editors and keeps a baseline copy of the options in originalOptions. submit later compares
 * the edited list with that baseline to find options whose sort order changed, saves, then reloads
 * or leaves the page. Most methods read lastData, enumsEditor and the toolbar buttons, so they
 * must run only after the first data load has finished.
 */
package com.cydevia.portal.js.editors.enumdesigner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.portal.editors.enumdesigner.EnumMappingAdministration;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.internal.shared.EnumGlobalData;
import com.cydevia.alm.ui.client.model.EnumerationDataService;
import com.cydevia.alm.ui.client.model.EnumerationDataServiceAsync;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiData;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.EnumTypeData;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.portal.shared.statusdesigner.WILinkRoleInfo;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Page widget whose visible tree is the composite built in the constructor: the toolbar on top,
 * and a middle area with message boxes and a scroll pane that later receives the editors.
 */
public class EnumDesignerPage extends JSPageWidget {

    /**
     * Class names declared here come from EnumDesignerPage.css through CssBundle.
     */
    public interface Css extends CssResource {
        String FilesArea();

        String InfoBar();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("EnumDesignerPage.css")
        Css css();
    }

    /**
     * Shared by all instances and created on first use by css(), so the stylesheet is injected at
     * most once per page load.
     */
    private static CssBundle CSSB = null;

    /**
     * The first call creates the bundle with GWT.create and injects its CSS; later calls return
     * the cached bundle's Css. GWT client code runs on one thread, so the null check needs no
     * locking.
     */
    public static final Css css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css()
                    .ensureInjected();
        }

        return CSSB.css();
    }

    //scope for parent object
    private IScope scope;

    /**
     * When null, no quick-help wiki page is requested and no quick-help container is added to the
     * layout.
     */
    private String quickHelpPath;
    /**
     * Holds the latest wiki result even before quickHelpContainer exists, because the wiki RPC and
     * the editor build can finish in either order; createEditors renders it once the container is
     * there.
     */
    private WikiData quickHelpData;
    private HTMLContainer quickHelpContainer;
    private EnumerationEditor enumsEditor;
    private DivElement mainDiv;
    private HTMLComposite composite;
    private JSToolbar toolbar;
    private HTMLScrollPane scrollPane;
    /**
     * Assigned only in editorDataLoaded; the editors, button states and submit all read it, so
     * they must not run before the first load returns.
     */
    private EnumGlobalData lastData;
    /**
     * Context of the last load, reused for refresh, save and the reload done by
     * navigateAwayOrRefresh.
     */
    private PortalSiteContext lastContext;
    private JSPreviewPanel enumPanel;
    /**
     * Progress indicator shown during the refresh and save RPCs and closed in their success
     * callbacks.
     */
    private ProgressWindow window;
    /**
     * True when the loaded enumeration id is "wi-link-role"; createEditors then adds the rules
     * panel and handleSelectionChanged becomes active.
     */
    private boolean isLinkRole;
    /**
     * Replaced by a new instance for each selected link role, so it always edits the rules of the
     * role shown last; updateSaveButtonState also checks its modified state.
     */
    private WILinkRoleRuleEditor rulesEditor;
    private JSPreviewPanel rulesPanel;
    private HTMLComposite rulesComposite;
    private HTMLSimpleContainer rulesText;

    //since we are working with single list (actually, array list) of enums we can't check for
    //initial sortOrder values (added by save action) since we will simply override original ones;
    //this doesn't applies to removed and added enums;
    private List<EnumerationInfo> originalOptions;
    /**
     * RPC proxy created with GWT.create and passed through CydeviaRPCRB.setTo; used for the load,
     * save and database refresh calls.
     */
    protected final EnumerationDataServiceAsync service = (EnumerationDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(EnumerationDataService.class));
    /**
     * Used only to fetch the quick-help page when quickHelpPath is set.
     */
    private final WikiDataServiceAsync wikiService = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    private HTMLComposite middleComposite;
    /**
     * Not placed in the page layout; it becomes the content of the new-configuration dialog in
     * startUpNewConfig.
     */
    private HTMLContainer newConfigPane;
    /**
     * Hidden until a new configuration is requested for an enumeration that already has one; see
     * editorDataLoaded.
     */
    private HTMLContainer infoBox;
    /**
     * Hidden until a database refresh job has been started; it then shows the localized "job
     * started" message.
     */
    private HTMLContainer messageBox;
    private ToolbarButton saveButton;
    private ToolbarButton setUpWorkflowButton;
    /**
     * When false, createEnumMappingsAdministration returns at once and neither mapping panel is
     * added.
     */
    private boolean allowMappingAdministration;

    /**
     * Same as the three-argument constructor with no quick-help page.
     */
    public EnumDesignerPage(JSPageWidgetEnum widgetEnum, boolean allowMappingAdministration) {
        this(null, widgetEnum, allowMappingAdministration);
    }

    /**
     * Builds only the fixed frame; the editors are created later in editorDataLoaded once data
     * arrives, so render can run before any RPC returns.
     */
    public EnumDesignerPage(String quickHelpPath, JSPageWidgetEnum widgetEnum, boolean allowMappingAdministration) {
        super(widgetEnum);

        this.quickHelpPath = quickHelpPath;
        this.allowMappingAdministration = allowMappingAdministration;

        // Registered as a child so its life cycle follows the page.
        window = new ProgressWindow();
        registerChild(window);

        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));
        registerChild(composite);

        middleComposite = new HTMLComposite();
        middleComposite.setLayout(new JSBorderLayout(null, null));
        composite.addChild(middleComposite, new BorderLayout.Data("middle"));

        // createToolbar runs inside this constructor, so an override in a subclass runs before
        // that subclass's own field initializers.
        toolbar = createToolbar();
        composite.addChild(toolbar, new BorderLayout.Data("top"));
        scrollPane = new HTMLScrollPane();
        scrollPane.setStyles("padding:5px");

        messageBox = new HTMLContainer();
        messageBox.setStyles("padding:5px;font-weight: bold;height: 14px;");
        messageBox.setVisible(false);
        middleComposite.addChild(messageBox, new BorderLayout.Data("top"));

        // Kept out of middleComposite; startUpNewConfig fills it with HTML and hands it to the
        // dialog page.
        newConfigPane = new HTMLContainer();
        infoBox = new HTMLContainer();
        infoBox.setStyles("padding:5px;color:red;font-weight:bold;");
        infoBox.setVisible(false);
        middleComposite.addChild(infoBox, new BorderLayout.Data("top"));

        // The scroll pane stays empty until createEditors sets its content.
        middleComposite.addChild(scrollPane, new BorderLayout.Data("middle"));
    }

    /**
     * scope is assigned only in setParameters, so this must be called after it.
     */
    @NotNull
    protected IScope getScope() {
        return ObjectUtils.notNull(scope);
    }

    /**
     * Save calls submit, Cancel calls navigateAwayOrRefresh, and the refresh button calls
     * refreshDatabase; only the test run status page gets a fourth, workflow setup button. This
     * method also assigns saveButton, which updateSaveButtonState needs to be non-null.
     */
    @NotNull
    protected JSToolbar createToolbar() {
        JSToolbar result = new JSToolbar();
        saveButton = new ToolbarButton(Localization.getString("definition.save"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                submit();
            }
        }, true);
        result.addControl(saveButton);
        result.addControl(new ToolbarButton(Localization.getString("definition.cancel"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                navigateAwayOrRefresh();
            }
        }, false));
        String refreshBttnTooltip = Localization.getString("administration.workItems.enumerations.refreshDbButton.tooltip");
        String refreshBttnLabel = Localization.getString("administration.workItems.enumerations.refreshDbButton.label");
        result.addControl(new ToolbarButton(refreshBttnLabel, null, refreshBttnTooltip, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                refreshDatabase();
            }
        }, false));

        // setUpWorkflowButton stays null on every other page type, which is why updateButtonsState
        // only updates it for this type.
        if (getWidgetEnum().equals(JSPageWidgetEnum.TestRunStatusEnumDesigner)) {
            String setUpWorkflowBttnLabel = Localization.getString("administration.workItems.enumeration.setUpWorkflow.label");
            setUpWorkflowButton = new ToolbarButton(setUpWorkflowBttnLabel, null, null, new IJSEventHandler() {

                @Override
                public void handleEvent(Event event, Node target) {
                    // Reads the project id from scope, which setParameters has set before the user
                    // can click.
                    TestRunWorkflowSetupWizard setup = new TestRunWorkflowSetupWizard(scope.getProjectId());
                    setup.open();
                }
            }, false);
            result.addControl(setUpWorkflowButton);
        }
        return result;
    }

    /**
     * Shows progress and asks the server to start a refresh job for lastContext; the callback only
     * confirms that the job started, not that it finished.
     */
    @SuppressWarnings("unchecked")
    private void refreshDatabase() {
        window.startProgress();
        // The message is built before the RPC and captured by the callback, which shows it in
        // messageBox after closing the progress window.
        String jobStartedMessage = new StringBuilder().append("<span>")
                .append(Localization.getString("administration.workItems.enumerations.refreshJobStartedMessage"))
                .append("</span>")
                .toString();
        this.service.startRefreshingDatabase(this.lastContext, new RPCRegisteredCallback<Void>() {
            @Override
            public void callback(Void result) {
                window.close();
                messageBox.setHTMLContent(jobStartedMessage);
                messageBox.setVisible(true);
            }
        });
    }

    /**
     * Creates enumsEditor for lastData.enumId and sets isLinkRole; only for link roles does the
     * editor get a callback that runs handleSelectionChanged when the selection changes. The
     * editor receives !lastData.canModify, and its model listener refreshes the button states on
     * every data change.
     */
    @SuppressWarnings("unchecked")
    private void createEnumEditor(List enums) {

        isLinkRole = "wi-link-role".equals(lastData.enumId);
        IJSCallback callback = null;
        if (isLinkRole) {
            callback = new IJSCallback() {
                public void callBack() {
                    handleSelectionChanged();
                }
            };
        }

        //loading rule editors and info texts is done lazily (see handleSelectionChanged)
        enumsEditor = new EnumerationEditor(lastData.enumId, false, !lastData.canModify, lastContext, callback);
        enumsEditor.createModel(enums, Localization.getString("dialog.enumerate.enumeration"), null, false, true, true, false);
        // Keeps the save button in step with edits; without it the disabled state would stay as
        // computed at load time.
        enumsEditor.getModel().addListener(
                new JSEditorModel.DefaultListener() {
                    public void dataChanged() {
                        updateButtonsState();
                    }
                });

        enumsEditor.setEditOnDemand(false);
    }

    /**
     * The rules panel title always follows the selection. The rules editor is rebuilt only when a
     * role is selected and the enumeration is not type-specific (typeId null); type-specific pages
     * keep just the help text. rulesPanel is null unless the page shows link roles, so other pages
     * do nothing here.
     */
    protected void handleSelectionChanged() {
        // The cast relies on this running only for link role editors, since only createEnumEditor
        // installs the selection callback, and only then.
        WILinkRoleInfo selectedRole = (WILinkRoleInfo) enumsEditor.getSelectedEnum();

        if (rulesPanel != null) {
            rulesPanel.setTitle(getRulesPanelTitle(selectedRole));

            if (selectedRole != null && lastData.typeId == null) {
                //a link role is selected: show its rules
                createRulesEditor(selectedRole);
                // The composite is cleared first so that the old role's editor is dropped; the new
                // editor is added above the help text, in the same order createEditors uses.
                rulesComposite.removeAllChildren();
                rulesComposite.addChild(rulesEditor, null);
                rulesComposite.addChild(rulesText, null);
                rulesPanel.setContent(rulesComposite);
                rulesPanel.sizeChanged();
            }
        }

    }

    /**
     * Builds a list editor over the role's own rules list, offering lastData.workItemTypes as
     * allowed values. Each add, change or remove of a rule is reported to the enumeration model as
     * a change of the role itself, so the role counts as edited even though its row in the
     * enumeration list is unchanged.
     */
    @SuppressWarnings("unchecked")
    private void createRulesEditor(final WILinkRoleInfo role) {
        rulesEditor = new WILinkRoleRuleEditor();
        List rules = getOrInitRules(role);

        JSListEditorModel model = (JSListEditorModel) this.rulesEditor.createModel(rules, null, new ListAllowedValues(lastData.workItemTypes), false, true, true,
                false);
        rulesEditor.setEditOnDemand(false);

        final JSListEditorModel enumModel = enumsEditor.getModel();
        model.addListListener(new JSListEditorModel.ListListener() {

            public void elementAdded(IJSListItem element) {
                enumModel.fireElementChanged(role);
            }

            public void elementChanged(IJSListItem element) {
                enumModel.fireElementChanged(role);
            }

            public void elementRemoved(IJSListItem element) {
                enumModel.fireElementChanged(role);
            }

        });
    }

    /**
     * Makes sure the role owns a list that the rules editor can edit in place. Example: role.rules
     * is null, so a new empty list is stored in role.rules and that same list is returned, and
     * later edits land on the role.
     */
    private List getOrInitRules(WILinkRoleInfo role) {
        ArrayList<WILinkRoleInfo.Rule> rules = role.rules;
        if (rules == null) {
            rules = new ArrayList<WILinkRoleInfo.Rule>();
            role.rules = rules;
        }
        return rules;
    }

    /**
     * Stacks the panels vertically in this order: enumerations, link role rules (link roles only),
     * the two mapping panels (if allowed), then quick help (if a path is set). The empty
     * sizeChanged overrides stop the preview panels from resizing themselves inside the row
     * layout.
     */
    @SuppressWarnings("unchecked")
    private void createEditors(ArrayList<? extends EnumerationInfo> enumerations) {

        // Must come first, because it sets isLinkRole and enumsEditor, which the code below reads.
        createEnumEditor(enumerations);
        enumPanel = new JSPreviewPanel(getPreviewPanelTitle(), true) {
            public void sizeChanged() {
            }
        };
        enumPanel.setContent(enumsEditor);
        HTMLComposite subComposite = new HTMLComposite();
        subComposite.setLayout(new RowLayout(true, null, null, null));
        subComposite.addChild(enumPanel, null);
        if (isLinkRole) {
            // The first enumeration, if any, is preselected in the rules panel.
            WILinkRoleInfo role = enumerations.isEmpty() ? null : (WILinkRoleInfo) enumerations.get(0);
            // With an empty list, role is null and the title ends with an empty label.
            String title = getRulesPanelTitle(role);
            rulesPanel = new JSPreviewPanel(title, true) {
                public void sizeChanged() {
                }
            };
            rulesComposite = new HTMLComposite();
            rulesComposite.setLayout(new RowLayout(true, null, null, null));
            //create placeholder for rules editor (content is loaded lazily depending on which link role is selected)
            rulesText = new HTMLSimpleContainer();
            // Rules are only edited for roles that are not type-specific; for a typeId page the
            // panel shows only the explanatory text.
            if (lastData.typeId != null) {
                rulesText.setHTMLContent(Localization.getString("administration.workItems.linkRulesNotForTypeSpecificRolesHtml"));
            } else {
                rulesText.setHTMLContent(Localization.getString("administration.workItems.linkRoleEditorHelpHtml"));
                if (role != null) {
                    createRulesEditor(role);
                    rulesComposite.addChild(rulesEditor, null);
                }
            }
            rulesComposite.addChild(rulesText, null);
            rulesPanel.setContent(rulesComposite);
            subComposite.addChild(rulesPanel, null);
        }
        createEnumMappingsAdministration(subComposite);
        // setQuickHelpData renders data that the wiki RPC has already returned; if it arrives
        // later, its callback renders it into this container.
        if (quickHelpPath != null) {
            quickHelpContainer = new HTMLContainer();
            subComposite.addChild(quickHelpContainer, null);
            setQuickHelpData(quickHelpData);
        }

        // Without an existing configuration, the editors are still shown, but under a warning
        // whose text depends on whether the navigation is in repository or project context.
        if (lastData.existsConfiguration) {
            scrollPane.setContent(subComposite);
        } else {
            HTMLContainer messageContainer = new HTMLContainer();
            messageContainer.setCssClass("cydevia-JSPreviewPanel-warning");
            boolean isRepositoryContext = NavigationControler.getInstance().isRepositoryContext();
            if (isRepositoryContext) {
                messageContainer.setContent(new HTMLTextWidget(Localization.getString("administration.workItems.message.globalConfigurationNotExistsYet")));
            } else {
                messageContainer.setContent(new HTMLTextWidget(Localization.getString("administration.workItems.message.projectConfigurationNotExistsYet")));
            }

            HTMLComposite composite = new HTMLComposite();
            composite.setLayout(new RowLayout(true, null, null, null));
            composite.addChild(messageContainer, null);
            composite.addChild(subComposite, null);
            scrollPane.setContent(composite);
        }
    }

    /**
     * Adds two panels backed by EnumMappingAdministration: "depends on" gets this enumeration as
     * toEnumId and "depending on" gets it as fromEnumId. Both read scope, enum types, permissions
     * and existence from lastData, and share a wrapper that reports whether enumsEditor has
     * unsaved changes.
     */
    private void createEnumMappingsAdministration(@NotNull HTMLComposite subComposite) {
        if (!this.allowMappingAdministration) {
            return;
        }

        JSPreviewPanel dependsOnPanel = new JSPreviewPanel(Localization.getString("administration.workItems.enumerations.mapping.label.dependsOn"), true) {

            public void sizeChanged() {
            }

            @Override
            protected String getIconUrl() {
                return "/cydevia/ria/images/dependsOn.png";
            }

        };
        subComposite.addChild(dependsOnPanel, null);

        EnumMappingAdministration.EnumMappingAdministrationInputData dependsOnInputData = new EnumMappingAdministration.EnumMappingAdministrationInputData();
        dependsOnInputData.context = ClientUiContext.getInstance();
        dependsOnInputData.scope = new ScopeImpl(this.scope);
        // The mapping component uses different ids for work item types and link roles; see
        // getEnumIdForMappingAdministration.
        dependsOnInputData.toEnumId = getEnumIdForMappingAdministration(this.lastData.enumId);
        dependsOnInputData.enumTypes = new StrictListImpl<EnumTypeData>(this.lastData.enumTypes);
        dependsOnInputData.canModify = this.lastData.canModify;
        dependsOnInputData.enumerationExist = this.lastData.existsConfiguration;

        EnumMappingAdministration.EditorWrapper editorWrapper = new EnumMappingAdministration.EditorWrapper() {
            @Override
            public boolean isModified() {
                return EnumDesignerPage.this.enumsEditor.isModified();
            }
        };

        final EnumMappingAdministration dependsOnAdministration = new EnumMappingAdministration(dependsOnInputData, editorWrapper);
        dependsOnPanel.setContent(new HTMLJsGwtWidget(dependsOnAdministration.getWidget()));

        JSPreviewPanel dependingOnPanel = new JSPreviewPanel(Localization.getString("administration.workItems.enumerations.mapping.panel.dependingOn"), true) {

            public void sizeChanged() {
            }

            @Override
            protected String getIconUrl() {
                return "/cydevia/ria/images/dependingOn.png";
            }

        };
        subComposite.addChild(dependingOnPanel, null);

        EnumMappingAdministration.EnumMappingAdministrationInputData dependingOnInputData = new EnumMappingAdministration.EnumMappingAdministrationInputData();
        dependingOnInputData.context = ClientUiContext.getInstance();
        dependingOnInputData.scope = new ScopeImpl(this.scope);
        dependingOnInputData.fromEnumId = getEnumIdForMappingAdministration(this.lastData.enumId);
        dependingOnInputData.enumTypes = new StrictListImpl<EnumTypeData>(this.lastData.enumTypes);
        dependingOnInputData.canModify = this.lastData.canModify;
        dependingOnInputData.enumerationExist = this.lastData.existsConfiguration;

        final EnumMappingAdministration dependingOnAdministration = new EnumMappingAdministration(dependingOnInputData, editorWrapper);
        dependingOnPanel.setContent(new HTMLJsGwtWidget(dependingOnAdministration.getWidget()));

        // Wired only after both objects exist, because each callback refers to the other; a data
        // change in one panel makes the other reinitialize so the two views stay consistent.
        dependsOnAdministration.setDataChangeCallback(new Runnable() {
            @Override
            public void run() {
                dependingOnAdministration.reinitialize();
            }
        });
        dependingOnAdministration.setDataChangeCallback(new Runnable() {
            @Override
            public void run() {
                dependsOnAdministration.reinitialize();
            }
        });
    }

    /**
     * Translates two designer ids to the ids used by mapping administration and passes all others
     * through. Example: "wi-link-role" gives "workitem-link-role", while "priority" is returned as
     * is.
     */
    @NotNull
    private String getEnumIdForMappingAdministration(@NotNull String enumId) {
        if ("work-item-type".equals(enumId)) {
            return "workitem-type";
        } else if ("wi-link-role".equals(enumId)) {
            return "workitem-link-role";
        } else {
            return enumId;
        }
    }

    /**
     * Test and plan pages get a fixed localized title; every other page type, including work item
     * and document types, shows the file name. Example: typeId "task" and fileNamePrefix
     * "priority" give "task-priority-enum.xml"; with typeId null it is "priority-enum.xml".
     */
    @NotNull
    protected String getPreviewPanelTitle() {
        switch (getWidgetEnum()) {
            case TestResultEnumDesigner:
                return Localization.getString("administration.testing.testResults");
            case TestRunStatusEnumDesigner:
                return Localization.getString("navigation.topic.enumeration.testRunStatuses");
            case TestRunTypeEnumDesigner:
                return Localization.getString("administration.testing.testRunTypes");
            case TestStepKeysEnumDesigner:
                return Localization.getString("administration.testing.testStepKeys");
            case PlanStatusEnumDesigner:
                return Localization.getString("navigation.topic.enumeration.planStatuses");
            default:
                return (lastData.typeId != null) ? (new StringBuilder().append(lastData.typeId).append("-").append(lastData.fileNamePrefix).append("-enum.xml").toString())
                        : (new StringBuilder().append(lastData.fileNamePrefix).append("-enum.xml")).toString();
        }
    }

    /**
     * Always caches the data, but renders only when the container exists and the data has a page;
     * the page is wrapped in a div with class "wiki_style". It is called from both the wiki
     * callback and createEditors, so whichever runs second does the render.
     */
    private void setQuickHelpData(WikiData quickHelpData) {
        this.quickHelpData = quickHelpData;
        if (quickHelpContainer != null && quickHelpData != null && quickHelpData.page != null) {
            HTMLBuilder builder = new HTMLBuilder(true);
            builder.appendElementStart("div", "wiki_style", null, null);
            this.quickHelpData.page.render(builder);
            builder.appendElementEnd("div");
            quickHelpContainer.setHTMLContent(builder.toString());
        }
    }

    /**
     * Label precedence is a non-empty label, then id, then empty. Example: label "" and id
     * "parent" give the localized panel title, the localized colon, a space and "parent".
     */
    private String getRulesPanelTitle(WILinkRoleInfo role) {
        String label = "";
        if (role != null) {
            if (role.label != null && role.label.length() > 0) {
                label = role.label;
            } else if (role.id != null) {
                label = role.id;
            }
        }
        return Localization.getString("administration.workItems.linkRoleEditorPanelTitle") + Localization.getString("definition.colon") + " " + label;
    }

    @Override
    public Node getJDOM() {
        return mainDiv;
    }

    /**
     * Any validation message is shown as an alert and stops the save. Otherwise the type prefix is
     * removed from the id, the options whose order changed are computed against originalOptions,
     * and the XML is sent. On success the progress window closes and the page reloads or leaves.
     */
    @SuppressWarnings("unchecked")
    private void submit() {
        if (!enumsEditor.getModel()
                .isModified() && enumsEditor.validate() != null) {
            JSSharedUtil.alert(enumsEditor.validate());
            return;
        }
        if (enumsEditor.validate() != null) {
            JSSharedUtil.alert(enumsEditor.validate());
            return;
        }

        window.startProgress();

        String enumId = lastData.enumId;
        // Removes the "typeId-" prefix. Example: typeId "task" and enumId "task-priority" become
        // "priority". With a null typeId the searched text is "null-", because StringBuilder
        // appends null as that word.
        if (enumId.indexOf(new StringBuilder().append(lastData.typeId).append("-").toString()) != -1) {
            enumId = enumId.replaceAll(new StringBuilder().append(lastData.typeId).append("-").toString(), "");
        }

        String[] orderChangedOptionIds = getOrderChangedOptionIds((List) this.enumsEditor.getModel().getData(), this.originalOptions);
        // An empty result is sent as null rather than as an empty array.
        if (orderChangedOptionIds.length == 0) {
            orderChangedOptionIds = null;
        }

        this.service.saveEnumerationDataByContext(this.lastContext, enumsEditor.serializeToXML(), this.lastData.typeId, orderChangedOptionIds, enumId,
                new RPCRegisteredCallback<Void>() {
                    @Override
                    public void callback(Void result) {
                        EnumDesignerPage.this.window.close();
                        EnumDesignerPage.this.navigateAwayOrRefresh();
                    }
                });
    }

    /**
     * Records each original id's sortOrder, then walks the new list in order and collects the id
     * of each option with a non-null id whose sortOrder differs from the old one or that is
     * flagged added or removed. Example: originals a="1", b="2" and new list b="1", a="2", c
     * (added) give [b, a, c]. An id absent from the originals compares against null. A duplicate
     * original id keeps its last sortOrder.
     */
    @SuppressWarnings("unchecked")
    public static String[] getOrderChangedOptionIds(List<IJSListItem> optionsNew, List<EnumerationInfo> originalOptions) {
        Collection<String> orderChangedIds = new ArrayList<String>();
        Map<String, String> sortOrdersOld = new HashMap<String, String>();
        for (Object element : originalOptions) {
            EnumerationInfo enumInfo = (EnumerationInfo) element;
            sortOrdersOld.put(enumInfo.id, enumInfo.sortOrder);
        }
        for (Object element : optionsNew) {
            EnumerationInfo enumInfo = (EnumerationInfo) element;
            if (enumInfo.id == null) {
                continue;
            }

            String sortOrderOld = sortOrdersOld.get(enumInfo.id);
            boolean sortOrderChanged = !equalValues(enumInfo.sortOrder, sortOrderOld);
            if (!sortOrderChanged) {
                if (!enumInfo.isAdded() && !enumInfo.isRemoved()) {
                    continue;
                }
            }
            orderChangedIds.add(enumInfo.id);
        }

        return orderChangedIds.toArray(new String[orderChangedIds.size()]);
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean equalValues(Object a, Object b) {
        return a != null ? a.equals(b) : b == null;
    }

    /**
     * Stores the scope and starts the independent quick-help request. Then, in order: a fixed file
     * path for the page type wins; otherwise "newConfig" with any non-empty value opens the
     * creation dialog, and any other case loads the enumeration named by "enumUrl" and "type_id".
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setParameters(final PortalSiteContext context, String subPath, Map<String, String> parameters) {
        this.scope = context.getScope();
        if (this.quickHelpPath != null) {
            this.wikiService.getWikiData(this.quickHelpPath, context, null, new RPCRegisteredCallback<WikiData>() {
                public void callback(WikiData result) {
                    setQuickHelpData(result);
                }
            });
        }

        // #handleSpecialEnums loads enumerations whose file location is fixed by the page type
        if (handleSpecialEnums(context)) {
            return;
        }

        String type = parameters == null ? null : parameters.get("type_id");
        boolean newConfig = false;
        if (parameters != null && parameters.get("newConfig") != null && parameters.get("newConfig").length() > 0) {
            newConfig = true;
        }

        String enumUrl = parameters == null ? null : parameters.get("enumUrl");
        if (enumUrl != null) {
            // Drops the type prefix from the file name. Example: type "task" and enumUrl
            // "task-priority-enum.xml" give "priority-enum.xml".
            enumUrl = enumUrl.replaceAll(new StringBuilder().append(type).append("-").toString(), "");
        }

        if (!newConfig) {
            loadEditorData(context, type, enumUrl, newConfig);
        } else {
            // Loads work item type data only to fill the type combo of the creation dialog. The
            // response is ignored if the page is no longer registered with its parents.
            service.loadEnumDataByContext(context, null, "workitem-type", newConfig, new RPCRegisteredCallback<EnumGlobalData>() {
                @Override
                public void callback(EnumGlobalData data) {
                    if (!isRegisteredWithParents()) {
                        return;
                    }
                    lastContext = context;
                    startUpNewConfig(data);
                }
            });
        }
    }

    /**
     * Returns true after starting the load when the page type has a fixed file path, so callers
     * can skip URL-driven loading.
     */
    private boolean handleSpecialEnums(final PortalSiteContext context) {
        String enumUrl = getEnumUrl();
        if (enumUrl == null) {
            return false;
        }

        loadEditorData(context, null, enumUrl, false);
        return true;
    }

    /**
     * Fixed enumeration file paths for pages that always edit one file; the generic page gets null
     * and is driven by URL parameters instead.
     */
    @Nullable
    private String getEnumUrl() {
        switch (getWidgetEnum()) {
            case TestResultEnumDesigner:
                return "testing/test-result-enum.xml";
            case TestRunStatusEnumDesigner:
                return "testing/testrun-status-enum.xml";
            case TestRunTypeEnumDesigner:
                return "testing/testrun-type-enum.xml";
            case TestStepKeysEnumDesigner:
                return "testing/test-step-keys-enum.xml";
            case WorkItemTypeEnumDesigner:
                return "workitem-type-enum.xml";
            case DocumentTypeEnumDesigner:
                return "documents/document-type-enum.xml";
            case PlanStatusEnumDesigner:
                return "plans/plan-status-enum.xml";
            default:
                return null;
        }
    }

    private void loadEditorData(final PortalSiteContext context, String type, String enumUrl, final boolean isNewConfig) {
        // Example: "testing/test-result-enum.xml" gives the prefix "testing/test-result", which is
        // sent to the server together with type and isNewConfig.
        String fileNamePrefix = enumUrl.replaceAll("-enum.xml", "");
        service.loadEnumDataByContext(context, type, fileNamePrefix, isNewConfig, new RPCRegisteredCallback<EnumGlobalData>() {
            @Override
            public void callback(EnumGlobalData data) {
                editorDataLoaded(context, data);
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected void editorDataLoaded(PortalSiteContext context, EnumGlobalData data) {
        if (!isRegisteredWithParents()) {
            return;
        }

        lastData = data;
        lastContext = context;
        createEditors(lastData.enumerations);

        if (data.isNewConfig && data.existsConfiguration) {
            infoBox.setVisible(true);
            infoBox.setHTMLContent(Localization.getString("dialog.enumerate.existingConfiguration"));
        }

        originalOptions = new ArrayList<EnumerationInfo>();
        for (Object element : lastData.enumerations) {
            EnumerationInfo enumInfo = (EnumerationInfo) element;
            // The baseline holds the result of myClone for each option, which
            // getOrderChangedOptionIds later compares with the edited list.
            originalOptions.add((EnumerationInfo) enumInfo.myClone());
        }

        updateButtonsState();
    }

    /**
     * Builds a modal dialog with a work item type combo, whose first entry is "unspecific" with
     * value null, and an enumeration combo whose last entry, "Custom", has value null and reveals
     * a text box. OK checks any custom id, loads the chosen enumeration as a new configuration and
     * closes; Cancel closes and returns to the enumerations list.
     */
    private void startUpNewConfig(EnumGlobalData data) {
        final JTextBox customBox = new JTextBox(null, null, true, false, null);
        customBox.setVisible(false);
        customBox.setWidth(140);

        newConfigPane.registerChild(customBox);

        final ArrayList<ComboBoxItem<String>> enumTypesValues = new ArrayList<JComboBox.ComboBoxItem<String>>();
        enumTypesValues.add(new ComboBoxItem<String>(Localization.getString("definition.hyperlinkRole"), "hyperlink-role", null, null, null, null));
        enumTypesValues.add(new ComboBoxItem<String>(Localization.getString("definition.priority"), "priority", null, null, null, null));
        enumTypesValues.add(new ComboBoxItem<String>(Localization.getString("definition.resolution"), "resolution", null, null, null, null));
        enumTypesValues.add(new ComboBoxItem<String>(Localization.getString("definition.severity"), "severity", null, null, null, null));
        enumTypesValues.add(new ComboBoxItem<String>(Localization.getString("definition.status"), "status", null, null, null, null));
        enumTypesValues.add(new ComboBoxItem<String>(Localization.getString("definition.workItemLinkRole"), "workitem-link-role", null, null, null, null));
        enumTypesValues.add(new ComboBoxItem<String>(Localization.getString("definition.workItemType"), "workitem-type", null, null, null, null));
        enumTypesValues.add(new ComboBoxItem<String>(Localization.getString("dialog.enumerate.label.workRecordType"), "work-record-type", null, null, null, null));
        enumTypesValues.add(new ComboBoxItem<String>(Localization.getString("definition.oslcLinkRole"), "oslc-link-role", null, null, null, null));
        enumTypesValues.add(new ComboBoxItem<String>(new StringBuilder().append(Localization.getString("definition.custom")).append(Localization.getString("definition.colon")).toString(),
                null, null, null, null, null));

        // Shorter list used once a specific work item type is chosen; it leaves out work item
        // type, work record type and OSLC link role.
        final ArrayList<ComboBoxItem<String>> enumTypesValuesWithoutType = new ArrayList<JComboBox.ComboBoxItem<String>>();
        enumTypesValuesWithoutType.add(new ComboBoxItem<String>(Localization.getString("definition.hyperlinkRole"), "hyperlink-role", null, null, null, null));
        enumTypesValuesWithoutType.add(new ComboBoxItem<String>(Localization.getString("definition.priority"), "priority", null, null, null, null));
        enumTypesValuesWithoutType.add(new ComboBoxItem<String>(Localization.getString("definition.resolution"), "resolution", null, null, null, null));
        enumTypesValuesWithoutType.add(new ComboBoxItem<String>(Localization.getString("definition.status"), "status", null, null, null, null));
        enumTypesValuesWithoutType.add(new ComboBoxItem<String>(Localization.getString("definition.severity"), "severity", null, null, null, null));
        enumTypesValuesWithoutType
                .add(new ComboBoxItem<String>(Localization.getString("definition.workItemLinkRole"), "workitem-link-role", null, null, null, null));
        enumTypesValuesWithoutType.add(new ComboBoxItem<String>(new StringBuilder().append(Localization.getString("definition.custom"))
                .append(Localization.getString("definition.colon")).toString(), null, null, null, null, null));

        final ArrayList<ComboBoxItem<String>> wiTypes = new ArrayList<JComboBox.ComboBoxItem<String>>();
        wiTypes.add(new ComboBoxItem<String>(Localization.getString("definition.unspecific"), null, null,
                Localization.getString("administration.notifications.tooltip.notMergedWithUnspecific"), null, null, null));

        for (Object element : data.workItemTypes) {
            JSEnumOption typeEnum = (JSEnumOption) element;
            wiTypes.add(new ComboBoxItem<String>(typeEnum.name, typeEnum.id, typeEnum.getIconUrl(), typeEnum.description, null, null));
        }

        final JComboBox<String> types = new JComboBox<String>("", wiTypes, 150, false, false);
        newConfigPane.registerChild(types);
        final JComboBox<String> enumTypes = new JComboBox<String>("", enumTypesValues, 150, false, false);
        newConfigPane.registerChild(enumTypes);

        types.addListener(new JComboBox.Listener() {
            public void openChanged() {
            }

            // Swaps the enumeration list depending on whether a type is chosen, then tries to
            // restore the previous selection by value.
            public void selectionChanged() {
                String selectedItem = enumTypes.getSelectedItem()
                        .getValue();
                String item = types.getSelectedItem()
                        .getValue();
                if (item == null) {
                    enumTypes.setItems(enumTypesValues);
                } else {
                    enumTypes.setItems(enumTypesValuesWithoutType);
                }
                enumTypes.selectByValue(selectedItem);
            }

        });

        enumTypes.addListener(new JComboBox.Listener() {
            public void openChanged() {
            }

            // The custom box is visible and enabled only while "Custom" (value null) is selected;
            // the OK handler reads its disabled state to decide where the id comes from.
            public void selectionChanged() {
                customBox.setVisible(enumTypes.getSelectedItem()
                        .getValue() == null);
                customBox.setDisabled(enumTypes.getSelectedItem()
                        .getValue() != null);
            }

        });

        AbstractDialogPage page = new AbstractDialogPage() {

            @Override
            protected IHTMLJsWidget getContent() {
                return newConfigPane;
            }

            @Override
            protected IJSCallback getOkCallBack() {
                return new IJSCallback() {
                    public void callBack() {

                        // Example: with "priority" selected the combo value is used; with "Custom"
                        // and "myenum" typed in, "myenum" is used after the checks below.
                        String enumValue = customBox.isDisabled() ? enumTypes.getValue() : customBox.getValue();
                        if (!customBox.isDisabled()) {
                            if (JSSharedUtil.isEmptyString(customBox.getValue())) {
                                JSSharedUtil.alert(Localization.getString("dialog.enumerate.pleaseFillEnumeration"));
                                return;
                            }

                            // A hyphen is added to the editor's invalid characters, so a custom id
                            // may not contain "-" either; the first bad character found aborts
                            // with an alert.
                            String invalidChars = new StringBuilder().append(EnumerationEditor.ID_INVALID_CHARS)
                                    .append("-")
                                    .toString();
                            for (int i = 0; i < invalidChars.length(); i++) {
                                if (customBox.getValue()
                                        .indexOf(invalidChars.charAt(i)) >= 0) {
                                    JSSharedUtil
                                            .alert(new StringBuilder().append(Localization.getString("dialog.enumerate.forbiddenCharakters"))
                                                    .append(EnumerationEditor.ID_INVALID_CHARS_UI)
                                                    .toString());
                                    return;
                                }
                            }
                        }

                        // types.getValue() is null for "unspecific", which loads the enumeration
                        // without a type.
                        loadEditorData(lastContext, types.getValue(), enumValue, true);
                        closeCallBack.callBack();
                    }

                };
            }

            @Override
            protected String getOKButtonIconURL() {
                return "/cydevia/ria/images/wizards/next.gif";
            }

            @Override
            protected IJSCallback getSaveCallBack() {
                return null;
            }

            @Override
            public IJSCallback getCancelCallBack() {
                return new IJSCallback() {
                    public void callBack() {
                        closeCallBack.callBack();
                        NavigationControler.getInstance().navigate("#page:workitems/enumerations");
                    }

                };
            }

            @Override
            protected String getOkLabel() {
                return Localization.getString("definition.next");
            }

            @Override
            protected String getTitle() {
                return Localization.getString("dialog.enumerate.createNewEnumeration");
            }

            @Override
            protected String getTitleImage() {
                return "/cydevia/ria/images/wizards/feedback.gif";
            }

            @Override
            protected boolean showCancelButton() {
                return true;
            }
        };

        Dialog dialog = new Dialog(page, Localization.getString("dialog.enumerate.createNewEnumeration"), true);
        dialog.setWidth(470);
        dialog.setHeight(270);

        // Two-row table: the type label with its combo, then the enumeration label with the combo
        // and custom box side by side. The widgets render into the builder before the HTML is set
        // on newConfigPane.
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendElementStart("div", null, "padding:4px", null);
        builder.appendTable("2", "2", null, null);
        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, null, null, null, "white-space:nowrap;");
        builder.appendHTML(new StringBuilder().append("<b>")
                .append(Localization.getString("definition.workItemType"))
                .append(Localization.getString("definition.colon"))
                .append("</b>")
                .toString());
        builder.appendHTML("</td><td>");
        types.render(builder);
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart(null, null, "right", null, null, null);
        builder.appendHTML(new StringBuilder().append("<b>")
                .append(Localization.getString("dialog.enumerate.enumeration"))
                .append(Localization.getString("definition.colon"))
                .append("</b>")
                .toString());
        builder.appendHTML("</td><td>");
        builder.appendTable("0", "0", null, null);
        builder.appendHTML("<tr><td>");
        enumTypes.render(builder);
        builder.appendHTML("</td>");
        builder.appendCellStart(null, null, null, null, null, "padding-left:2px;");
        customBox.render(builder);
        builder.appendHTML("</td></tr></table></div>");
        builder.appendHTML("</td></tr></table>");
        newConfigPane.setHTMLContent(builder.toString());
        // Registered as a child so the dialog's life cycle is bound to the page.
        registerChild(dialog);
        dialog.show();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    /**
     * A page with a fixed file path reloads its data in place with lastContext, rebuilding the
     * editors; every other page navigates back to the enumerations list.
     */
    protected void navigateAwayOrRefresh() {
        if (handleSpecialEnums(this.lastContext)) {
            return;
        }

        NavigationControler.getInstance().navigate("#page:workitems/enumerations");
    }

    /**
     * This method should not be invoked until the enumerations data has been loaded, as the
     * "save" and "setup workflow" button states are derived from that data.
     */
    private void updateButtonsState() {
        updateSaveButtonState();
        // setUpWorkflowButton exists only on this page type; see createToolbar.
        if (getWidgetEnum().equals(JSPageWidgetEnum.TestRunStatusEnumDesigner)) {
            updateSetUpWorkflowButtonState();
        }
    }

    /**
     * The tooltip explains a missing permission. The button is disabled only when modification is
     * not allowed and neither the enumeration model nor the current rules editor reports changes.
     * Example: canModify true leaves it enabled; canModify false with no edits disables it.
     */
    private void updateSaveButtonState() {
        String tooltipMessage = null;
        if (!this.lastData.canModify) {
            tooltipMessage = Localization.getString("administration.noPermission.tooltip");
        }
        this.saveButton.setTooltip(tooltipMessage);
        this.saveButton.setDisabled(!lastData.canModify && !this.enumsEditor.getModel().isModified()
                && (rulesEditor == null || !rulesEditor.getModel().isModified()));
    }

    /**
     * Enabled exactly when lastData.canModify is true, with the permission tooltip shown
     * otherwise.
     */
    private void updateSetUpWorkflowButtonState() {
        String tooltipMessage = null;
        if (!this.lastData.canModify) {
            tooltipMessage = Localization.getString("administration.noPermission.tooltip");
        }
        this.setUpWorkflowButton.setTooltip(tooltipMessage);
        this.setUpWorkflowButton.setEnabled(lastData.canModify);
    }
}
