/*
 * Renders a wiki macro that edits the project testing configuration through a form plus a shared
 * save/revert toolbar, and can start a test-step migration job on the server. `render` takes a
 * clone of the stored model, binds it to the form and builds the toolbar model. Edits then touch
 * only that clone until a save succeeds and it becomes the new stored copy. A `modified` flag, set
 * by the form's change callback and cleared by save, revert and removal, drives the
 * discard-changes prompt. Migration first asks the server whether a job is already running, then
 * either starts one or reports the running job with a link to the monitor.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbarModel;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbarView;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collections;
import java.util.List;

public class WMRTestingConfiguration extends DefaultWikiMacroRenderer {
    
    private WikiTestingConfigurationMacroData data;
    private TestingConfigurationModel model;
    private HTMLComposite composite;
    private WikiComponentToolbarModel toolbarModel;
    private WikiComponentToolbarView toolbarView;
    private TestingConfigurationViewImpl view;
    /**
     * True after any form change reported by the view. Reset on successful save, on revert and on
     * removal of the project configuration.
     */
    private boolean modified;
    
    /**
     * Both RPC proxies are created with `GWT.create` and passed through `CydeviaRPCRB.setTo`
     * before use.
     */
    private WikiDataServiceAsync wikiService = (WikiDataServiceAsync) CydeviaRPCRB.setTo((WikiDataServiceAsync) GWT.create(WikiDataService.class));
    private final TestingDataServiceAsync testingService = (TestingDataServiceAsync) CydeviaRPCRB.setTo((TestingDataServiceAsync) GWT.create(TestingDataService.class));
    
    
    public WMRTestingConfiguration() {
        composite = new HTMLComposite();
        // Two-column grid with spacing "10" spanning the full width. The view and the toolbar view
        // both build into this composite.
        composite.setLayout(new GridLayout(2, "10", null, "width:100%;", false));
        // The change callback calls `toolbarModel`, which is only created in `render`. The view
        // must therefore not report changes before `render` has run.
        view = new TestingConfigurationViewImpl(composite, new IJSCallback() {
            @Override
            public void callBack() {
                modified = true;
                toolbarModel.dataChanged();
            }
        });
        
        initToolbar();
    }

    private void initToolbar() {
        toolbarView = new WikiComponentToolbarView(composite, true);
        
        final JSToolbar toolbar = toolbarView.getToolbar();
        // The migration button is added only when visibility holds at construction time; a later
        // scope change does not add or remove it.
        if (isMigrateTestStepsButtonVisible()) {
            toolbar.addControl(new ToolbarSplitter());
            ToolbarButton migrateButton = new ToolbarButton(Localization.getString("administration.migrateTestSteps.buttonLabel"), null, Localization.getString("administration.migrateTestSteps.buttonTooltip"), new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    showMigrateDialog();
                }
            }, false);
            toolbar.addControl(migrateButton);
        }
    }

    private boolean isMigrateTestStepsButtonVisible() {
        /*
         * only visible in a project (non-global) context, unless hidden by the init data
         */
        if (!Workbench.getInstance().getInitData().hideMigrationTestStepsButton && NavigationControler.getInstance().getCurrentContext().getScope().getProjectId() != null) {
            return true;
        }
        return false;
    }

    /**
     * Opens the migration dialog; when the user confirms, the migration callback passes this
     * dialog on so that job status can later be written into it.
     */
    private void showMigrateDialog() {
        final MigrationTestStepsDialog dialog = new MigrationTestStepsDialog(ClientUiContext.getInstance());
        dialog.show(new MigrationTestStepsDialog.MigrationCallback() {
            @Override
            public void run() {
                startMigrationTestStepsJob(dialog, projectId, typeId);
            }
        });
    }

    /**
     * Asks the server first so that a second job for the same project and type is not started. A
     * null answer counts as not running.
     */
    protected void startMigrationTestStepsJob(final MigrationTestStepsDialog dialog, final String projectId, final String typeId) {
        testingService.isMigrationTestStepsJobRunning(projectId, typeId, new RPCRegisteredCallback<Boolean>() {

            @Override
            public void callback(Boolean isRunning) {
                if (isRunning != null && isRunning) {
                    showJobIsRunningInfo(dialog);
                } else {
                    startMigrationTestStepsJobInternal(dialog, projectId, typeId);
                }
            }
            
        });
    }
    
    /**
     * On success, writes a message into the dialog with a link to the monitor page; the link opens
     * in a new window.
     */
    private void startMigrationTestStepsJobInternal(final MigrationTestStepsDialog dialog, final String projectId, final String typeId) {
        testingService.startMigrationTestStepsJob(projectId, typeId, new RPCRegisteredCallback<Void>() {

            @Override
            public void callback(Void object) {
                IHTMLJsBuilder builder = new HTMLBuilder();
                builder.appendHTML("<br/>");
                builder.appendText(Localization.getString("dialog.migrateTestSteps.job.started"));
                builder.appendHTML("<br/>");
                builder.appendText(Localization.getString("macro.import-automated-test-results.dialog.goToMonitor1") + " ");
                // This local shadows the `projectId` parameter. The monitor link uses the project
                // of the current navigation context, not the one passed to the job.
                String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
                EasyURL monitorUrl = PortalService.getPortal().createMonitorUrl(projectId);
                // Clicking the monitor link also closes the dialog.
                HandlerReference hr = toolbarView.createEventHandler("click", new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        dialog.close();
                    }
                    
                }, false);
                builder.appendHyperlinkStart(monitorUrl, "_blank", null, "text-decoration: underline;", false, Collections.singletonList(hr));
                builder.appendText(Localization.getString("navigation.topic.monitor"));
                builder.appendElementEnd("a");
                builder.appendText(" " + Localization.getString("macro.import-automated-test-results.dialog.goToMonitor2"));
                dialog.setJobInfo(builder.toString());
            }
            
        });
    }

    private void showJobIsRunningInfo(final MigrationTestStepsDialog dialog) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendHTML("<br/>");
        builder.appendText(Localization.getString("dialog.migrateTestSteps.job.running"));
        builder.appendHTML("<br/>");
        builder.appendText(Localization.getString("macro.import-automated-test-results.dialog.goToMonitor1") + " ");
        String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
        EasyURL monitorUrl = PortalService.getPortal().createMonitorUrl(projectId);
        HandlerReference hr = toolbarView.createEventHandler("click", new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                dialog.close();
            }
            
        }, false);
        builder.appendHyperlinkStart(monitorUrl, "_blank", null, "text-decoration: underline;", false, Collections.singletonList(hr));
        builder.appendText(Localization.getString("navigation.topic.monitor"));
        builder.appendElementEnd("a");
        builder.appendText(" " + Localization.getString("macro.import-automated-test-results.dialog.goToMonitor2"));
        
        // Unlike the success path, this clears earlier job info before writing the running-job
        // message.
        dialog.clearJobInfo();
        dialog.setJobInfo(builder.toString());
    }

    /**
     * Order matters: the cloned model is connected to the view before the toolbar model is created
     * and connected. The toolbar view is registered under the builder's parent widget and then
     * rendered.
     */
    @Override
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        data = (WikiTestingConfigurationMacroData) macro.data;
        
        // Works on a clone, so `data.model` stays as the last saved baseline that revert returns
        // to.
        model = data.model.myClone();
        model.connect(view);
        
        createToolbarModel();
        toolbarModel.connect(toolbarView);
        
        builder.getParentWidget().registerChild(toolbarView);
        toolbarView.render(builder);
    }
    
    @Override
    public boolean checkDiscardChanges() {
        // Without unsaved changes discarding is allowed at once; otherwise the answer comes from
        // the user's confirmation.
        return modified ? askForConfirmation() : true;
    }

    private void createToolbarModel() {
        // Starts from whether a stored configuration exists and whether the user may modify it.
        // The path names the configuration file being edited.
        toolbarModel = new WikiComponentToolbarModel(data.existsConfiguration, true, data.hasModifyPermission, ".cydevia/testing/configuration/configuration.xml") {
            @Override
            protected String validateEditor() {
                model.readStateFromView();
                List<String> validationResult = model.validate();
                if(validationResult != null && validationResult.size() > 0) {
                    String result = "";
                    for (String string : validationResult) {
                        result += string + "\n";
                    }
                    return result;
                }
                return null;
            }
            
            @Override
            protected boolean isEditorEmpty() {
                // The editor is never treated as empty.
                return false;
            }
            
            @Override
            protected void enableAllInputs(boolean enabled) {
                view.enableAllInputs(enabled);
            }
            
            @Override
            protected void handleSave(final ToolbarActionCallback callback) {
                // Form values, including the severity and number boxes, reach the model only here
                // and in `validateEditor`.
                model.readStateFromView();
                
                model.connect(view);
                
                testingService.saveTestingConfiguration(getProjectId(), model, new RPCRegisteredCallback<WikiResultData>() {
                    @Override
                    public void callback(WikiResultData result) {
                        // After a successful save, a fresh clone becomes the new baseline. Further
                        // edits to `model` then do not change `data.model`, and a later revert
                        // goes back to this saved state.
                        data.existsConfiguration = true;
                        data.model = model.myClone();
                        modified = false;
                        callback.done();
                    }
                });
            }
            
            @Override
            protected void handleRevert(final ToolbarActionCallback callback) {
                // Replaces the working model with a new clone of the baseline and binds it to the
                // view, dropping all unsaved edits.
                model = data.model.myClone();
                model.connect(view);
                modified = false;
                callback.done();
            }
            
            @Override
            protected void handleRemoveProjectConfiguration(final ToolbarActionCallback callback) {
                // Removes the project-level configuration location. The server's result string is
                // shown as an info message after the toolbar is told the action is done.
                // `data.existsConfiguration` and `data.model` are left unchanged here.
                wikiService.removeConfigLocation("com.cydevia.tests.config", null, getProjectId(), new RPCRegisteredCallback<String>() {
                    @Override
                    public void callback(String result) {
                        modified = false;
                        callback.done();
                        toolbarView.setInfoMessage(result);
                    }
                });
            }
            
            @Override
            protected boolean isEditorModified() {
                return modified;
            }
        };
    }
}
