/*
 * Drives a two-step dialog that generates documents for a variant work item. Once getContent runs,
 * the source project is resolved and its module list is fetched and shown in a selector. Next
 * fetches the variant project's module data and the already-generated info, then replaces the
 * selector with an editable target table built from the selected module details. Back rebuilds the
 * selector from the table's rows. Generate validates the rows and starts generation, after which
 * only a link to the project's monitor page remains. Every page swap builds a new pageContainer
 * and hands it to rpcContainer, and updateButtonStates sets which buttons show.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleSelectorDTO;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModulesSelector;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLLinkPanel;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.IHTMLCompositeLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GenerateDocumentsPage extends AbstractDialogPage {

    /**
     * Outer widget returned by getContent; each step's pageContainer is set into it, and it shows
     * progress while the RPCs run.
     */
    private HTMLRPCAwareContainer rpcContainer;
    /**
     * Replaced with a fresh composite by every createPageStructure call, so children for the
     * current step must be added after that call.
     */
    private HTMLComposite pageContainer;
    /**
     * Step-one widget; null until the first module list arrives, which makes getInputSelections
     * return an empty list.
     */
    private ReuseModulesSelector selector;
    /**
     * Step-two table; null until Next succeeds, so output selections are empty before then.
     */
    private TargetDocumentsTable editor;
    @NotNull
    private final JSWorkItem variant;
    /**
     * Project whose modules are offered; set by loadSourceProject before any selector content is
     * built.
     */
    private JSProject sourceProject;
    @NotNull
    private final ModulesDataServiceAsync moduleService = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
    @NotNull
    private final ProjectsDataServiceAsync projectService = (ProjectsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ProjectsDataService.class));
    /**
     * Module data for the source project, kept from loadData so Back can rebuild the selector
     * without another RPC.
     */
    private ReuseModuleSelectorDTO data;
    /**
     * Created in createPage and rendered ahead of the inherited buttons; visible only on the
     * target-table step.
     */
    private JSWizardButton backButton;

    public GenerateDocumentsPage(@NotNull JSWorkItem variant) {
        this.variant = variant;
        createPage();
    }

    /**
     * okButton and saveButton come from the superclass and are relabelled here as Next and
     * Generate; the Back handler feeds the table's current rows, edited target fields included,
     * into a rebuilt selector.
     */
    private void createPage() {
        rpcContainer = new HTMLRPCAwareContainer();

        createPageStructure();

        okButton.setLabel(Localization.getString("definition.next"));
        saveButton.setLabel(Localization.getString("variants.documents.dialog.button.generate"));
        backButton = new JSWizardButton(Localization.getString("definition.back"), null, null,
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event eventNative, Node source) {
                        setSelectorContent(editor.getTargetSelections());
                    }
                }, false, false);
        registerChild(backButton);

        updateButtonStates(true);
    }

    /**
     * Each call makes and registers a new border-layout composite; the previous one stays on
     * screen until rpcContainer is given the new one.
     */
    private void createPageStructure() {
        pageContainer = new HTMLComposite();
        pageContainer.setLayout(new JSBorderLayout(null, null));
        registerChild(pageContainer);
    }

    /**
     * true shows only Next (selector step); false shows Generate and Back (table step). Cancel is
     * not touched here.
     */
    private void updateButtonStates(boolean selector) {
        saveButton.setVisible(!selector);
        backButton.setVisible(!selector);
        okButton.setVisible(selector);
    }

    /**
     * A definitionProject value means modules come from that project, fetched asynchronously;
     * otherwise the variant's own project is used at once. Either way fillDataFromProject runs
     * only after sourceProject is set.
     */
    private void loadSourceProject() {
        JSEnumOption prj = (JSEnumOption) variant.getValue("definitionProject");
        if (prj != null) {
            projectService.getProject(prj.getId(), new RPCRegisteredCallback<JSProject>() {

                @Override
                public void callback(JSProject result) {
                    sourceProject = result;
                    fillDataFromProject();
                }
            });
        } else {
            sourceProject = variant.getProject();
            fillDataFromProject();
        }
    }

    /**
     * Needs sourceProject to be non-null, since its name goes into the label.
     */
    private void fillDataFromProject() {
        HTMLTextWidget label = new HTMLTextWidget(Localization.getString("variants.documents.dialog.label", sourceProject.getName()));
        pageContainer.addChild(label, new BorderLayout.Data("top", AbstractTableAndQP.css().CssWithVerticalPadding(), null));
        loadData();
    }

    @Override
    protected String getTitle() {
        return Localization.getString("variants.documents.dialog.title");
    }

    @Override
    protected String getTitleImage() {
        return null;
    }

    /**
     * Called by the dialog framework for the body; it starts the asynchronous load and returns the
     * container at once, which fills in as the RPCs return.
     */
    @Override
    protected IHTMLJsWidget getContent() {
        loadSourceProject();
        return rpcContainer;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return getCallback();
    }

    /**
     * OK (Next) action: with at least one complete module row it moves to the target step,
     * otherwise it alerts and stays.
     */
    @NotNull
    private IJSCallback getCallback() {
        return new IJSCallback() {

            @Override
            public void callBack() {
                if (canMoveToNext()) {
                    loadOutputContent();
                } else {
                    JSSharedUtil.alert(Localization.getString("variants.documents.dialog.button.generate.noSelection"));
                }
            }
        };
    }

    private boolean canMoveToNext() {
        return !getInputSelections().isEmpty();
    }

    private boolean canGenerate() {
        return !getOutputSelections().isEmpty();
    }

    /**
     * getSameDetails counts the row itself, so a size above 1 means another row shares its space
     * and title; two rows with space A and title X give 2 and return true. Rows lacking a title or
     * space are skipped.
     */
    private boolean hasDuplicates() {
        for (ReuseModuleDetails details : getOutputSelections()) {
            if (details.targetTitle != null && details.targetSpace != null) {
                if (getSameDetails(details.targetSpace, details.targetTitle).size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Output rows always carry a non-null title, since getOutputSelections drops rows without one;
     * an empty selection counts as valid.
     */
    private boolean areDocTitlesValid() {
        List<ReuseModuleDetails> modulesDetails = getOutputSelections();
        for (ReuseModuleDetails details : modulesDetails) {
            if (!InvalidChars.LIVEDOC.isValidName(details.targetTitle)) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private List<ReuseModuleDetails> getSameDetails(@NotNull final String space, @NotNull final String title) {
        List<ReuseModuleDetails> result = new ArrayList<ReuseModuleDetails>();
        for (ReuseModuleDetails details : getOutputSelections()) {
            if (space.equals(details.targetSpace) && title.equals(details.targetTitle)) {
                result.add(details);
            }
        }
        return result;
    }

    @NotNull
    private List<ReuseModuleDetails> getInputSelections() {
        List<ReuseModuleDetails> selected = new LinkedList<ReuseModuleDetails>();
        if (selector != null) {
            List<IJSListItem> selectedItems = selector.getModel().getData();
            for (IJSListItem item : selectedItems) {
                ReuseModuleDetails details = (ReuseModuleDetails) item;
                if (details.moduleSpace != null && details.moduleTitleOrName != null && details.moduleName != null) {
                    selected.add(details);
                }
            }
            return selected;
        } else {
            return selected;
        }
    }

    @NotNull
    private List<ReuseModuleDetails> getOutputSelections() {
        List<ReuseModuleDetails> selected = new LinkedList<ReuseModuleDetails>();
        if (editor != null) {
            List<ReuseModuleDetails> items = editor.getTargetSelections();
            for (ReuseModuleDetails item : items) {
                if (item.targetTitle != null && item.targetProjectId != null && item.targetSpace != null) {
                    selected.add(item);
                }
            }
            return selected;
        } else {
            return selected;
        }
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return new IJSCallback() {

            @Override
            public void callBack() {

                if (!areDocTitlesValid()) {
                    JSSharedUtil.alert(Localization.getString("variants.documents.dialog.button.generate.invalidTitle",
                            InvalidChars.LIVEDOC.getInvalidCharsString()));
                } else if (hasDuplicates()) {
                    JSSharedUtil.alert(Localization.getString("variants.documents.dialog.button.generate.duplicateSelection"));
                } else {
                    if (canGenerate()) {
                        generateDocuments();
                    } else {
                        JSSharedUtil.alert(Localization.getString("variants.documents.dialog.button.generate.noSelection"));
                    }
                }
            }
        };
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    /**
     * Loads module data for the variant's project, not the source project, for the target table,
     * then chains into the already-generated lookup.
     */
    private void loadOutputContent() {
        moduleService.getModulesForMovingWIs(variant.getProjectId(), false, new RPCRegisteredCallback<ReuseModuleSelectorDTO>() {

            @Override
            public void callback(ReuseModuleSelectorDTO result) {
                GenerateDocumentsPage.this.loadWithAlreadyGenerated(result);
            }
        });
    }

    /**
     * Progress stays visible until this second call returns; its result describes earlier
     * generation for the chosen input modules and becomes the table's restrictions.
     */
    private void loadWithAlreadyGenerated(@NotNull final ReuseModuleSelectorDTO editorData) {
        rpcContainer.showProgress();
        moduleService.getAlreadyGeneratedSpecificationsInfo(variant.getProjectId(), variant.getId(), getInputSelections(), new RPCRegisteredCallback<List<GenerateDocumentsDetails>>() {

            @Override
            public void callback(List<GenerateDocumentsDetails> mapping) {
                rpcContainer.hideProgress();
                setEditorContent(editorData, mapping);
            }
        });

    }

    /**
     * Writes targetTitle and targetProjectId into the selected detail objects themselves, so these
     * defaults overwrite earlier edits each time Next runs.
     */
    private void setEditorContent(@NotNull final ReuseModuleSelectorDTO result, @NotNull final List<GenerateDocumentsDetails> restrictions) {
        List<ReuseModuleSelectorDTO> currentProjectInfo = new ArrayList<ReuseModuleSelectorDTO>();
        currentProjectInfo.add(result);
        List<ReuseModuleDetails> modulesDetails = getInputSelections();
        createPageStructure();
        HTMLTextWidget label = new HTMLTextWidget(Localization.getString("variants.documents.dialog.outputPage.label", variant.getProject().getName()));
        pageContainer.addChild(label, new BorderLayout.Data("top", AbstractTableAndQP.css().CssWithVerticalPadding(), null));
        Map<String, JSProject> projectsMap = new HashMap<String, JSProject>();
        projectsMap.put(sourceProject.getId(), sourceProject);
        for (ReuseModuleDetails details : modulesDetails) {
            // For a variant titled V and a module titled M the default is "V - M", with characters
            // rejected by InvalidChars.LIVEDOC replaced.
            details.targetTitle = InvalidChars.LIVEDOC.replaceInvalidChars(variant.getTitle() + " - " + details.moduleTitleOrName);
            details.targetProjectId = variant.getProjectId();
        }
        // The table receives the same objects the selector held, which is how Back sees the edited
        // targets.
        editor = new TargetDocumentsTable(modulesDetails, currentProjectInfo);
        editor.setGenerationRestrictions(restrictions);
        editor.setEditOnDemand(false);
        HTMLScrollPane scrollPane = new HTMLScrollPane();
        scrollPane.setContent(editor);
        pageContainer.addChild(scrollPane, new BorderLayout.Data("middle"));
        rpcContainer.setContent(pageContainer);
        updateButtonStates(false);
    }

    /**
     * Rebuilds the selector from the stored data, limited to the source project; the given rows
     * become the selector's model content, which getInputSelections later reads. Called with an
     * empty list after the first load and with the table's rows on Back.
     */
    private void setSelectorContent(@NotNull final List<ReuseModuleDetails> content) {
        Map<String, JSProject> projectsMap = new HashMap<String, JSProject>();
        projectsMap.put(sourceProject.getId(), sourceProject);
        List<ReuseModuleSelectorDTO> wrapper = new ArrayList<ReuseModuleSelectorDTO>();
        wrapper.add(data);
        selector = ReuseModulesSelector.createLimitedEditor(projectsMap, wrapper);
        List<IJSListItem> list = new ArrayList<IJSListItem>();
        // Each element must be a ReuseModuleDetails or the cast fails.
        for (Object element : content) {
            ReuseModuleDetails details = (ReuseModuleDetails) element;
            list.add(details);
        }
        selector.createModel(list, Localization.getString("definition.modules"), null, false, true, true, true);
        selector.setEditOnDemand(false);
        createPageStructure();
        HTMLScrollPane scrollPane = new HTMLScrollPane();
        HTMLTextWidget label = new HTMLTextWidget(Localization.getString("variants.documents.dialog.label", sourceProject.getName()));
        pageContainer.addChild(label, new BorderLayout.Data("top", AbstractTableAndQP.css().CssWithVerticalPadding(), null));
        scrollPane.setContent(selector);
        pageContainer.addChild(scrollPane, new BorderLayout.Data("middle"));
        rpcContainer.setContent(pageContainer);
        updateButtonStates(true);
    }

    /**
     * Requests module data for the source project; on return it stores it in data and shows the
     * selector with no rows.
     */
    private void loadData() {
        rpcContainer.showProgress();
        moduleService.getModulesForMovingWIs(sourceProject.getId(), false, new RPCRegisteredCallback<ReuseModuleSelectorDTO>() {

            @Override
            public void callback(ReuseModuleSelectorDTO result) {
                data = result;
                if (sourceProject != null) {
                    rpcContainer.hideProgress();
                    setSelectorContent(Collections.EMPTY_LIST);
                }
            }
        });
    }

    /**
     * Final view once generation starts: a message plus a link to the variant project's monitor
     * page opening in a new window; Cancel is relabelled OK and becomes the only visible button.
     */
    private void resetContent() {
        createPageStructure();
        HTMLComposite labelContainer = new HTMLComposite();
        labelContainer.setLayout(new RowLayout());
        HTMLTextWidget label = new HTMLTextWidget(Localization.getString("variants.documents.dialog.button.generate.action") + " ");
        HTMLLinkPanel link = new HTMLLinkPanel(InitData.getInstance().baseURL + "/cydevia/#/project/" + variant.getProjectId() + "/monitor",
                "_blank", null, Localization.getString("navigation.topic.monitor"));
        link.setStyles("padding-left:2px;color:#3488DC;white-space: nowrap;");
        IHTMLCompositeLayout.IData layout = new RowLayout.Data();
        labelContainer.addChild(label, layout);
        labelContainer.addChild(link, layout);
        pageContainer.addChild(labelContainer, new BorderLayout.Data("top", AbstractTableAndQP.css().CssWithVerticalPadding(), null));
        cancelButton.setLabel(Localization.getString("definition.ok"));
        rpcContainer.setContent(pageContainer);
        okButton.setVisible(false);
        backButton.setVisible(false);
        saveButton.setVisible(false);
    }

    /**
     * Sends only complete output rows; the page switches to the final view once the server call
     * returns.
     */
    private void generateDocuments() {
        moduleService.startSpecificationsGeneration(variant.getProjectId(), variant.getId(), getOutputSelections(), new RPCCallback() {

            @Override
            public void callback(Object result) {
                resetContent();
            }
        });
    }

    /**
     * Back is written first so it appears before the inherited buttons.
     */
    @Override
    protected void renderButtons(IHTMLJsBuilder b) {
        backButton.render(b);
        super.renderButtons(b);
    }
}
