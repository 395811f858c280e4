/*
 * First page of the reuse wizard, where the user picks the source modules or documents and sets
 * three options. The constructor builds a layout holding three checkboxes and a
 * ReuseDocumentsSelector, then initializes the selector asynchronously. Once the selector reports
 * success, the page listens for model changes to update its completeness. It then fills in
 * derivedFrom and branchedFrom for each preselected module, one by one, by loading the modules of
 * that module's project space. Only after this chain ends is the content placed in the container;
 * if the selector declines or creation is not allowed, a localized cannot-create message is shown
 * instead. The settings page reads the selection and checkbox values through the public getters.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WPReuseModulesSelection extends WizardPage<ReuseModulesWizard> {
    private HTMLRPCAwareContainer rpcAwareContainer = new HTMLRPCAwareContainer();
    private List<ReuseModuleDetails> preselectedModules;
    private LazyProjects lazyProjects;
    private boolean documentMode;
    private ReuseDocumentsSelector selector;
    private HTMLComposite composite;
    private HTMLComposite topContainer;
    private JSCheckBox relativeCheckBox;
    private JSCheckBox outgoingCheckBox;
    private JSCheckBox sameSettingsCheckBox;

    protected WPReuseModulesSelection(@NotNull String pageName, @NotNull String title, @NotNull List<ReuseModuleDetails> preselectedModules, @NotNull LazyProjects lazyProjects, boolean documentMode) {
        super(pageName, title);
        this.preselectedModules = preselectedModules;
        this.lazyProjects = lazyProjects;
        this.documentMode = documentMode;
        initialize();
    }

    private void initialize() {
        setPageComplete(false);
        // The callback receives null content when the selector's initialization returned false.
        initialize(new RPCWidgetCallback<HTMLJsWidget>(null, rpcAwareContainer, false) {
            @Override
            public void callback(HTMLJsWidget content) {
                // selector was assigned by createContent before the asynchronous chain started, so
                // it is set here.
                if (content != null && selector.canCreateDocuments()) {
                    rpcAwareContainer.setContent(content);
                    // The page is complete only while at least one module is selected.
                    setPageComplete(selector.getSelectedModules().size() > 0);
                } else {
                    String objectTypeName = documentMode ? Localization.getString("definition.document") : Localization.getString("definition.module");
                    rpcAwareContainer.setHTMLContent(HTMLBuilder.escapeWithFormatting2(Localization.getString(
                            "security.cannotCreate", objectTypeName)));
                }
            }
        });
    }

    private void initialize(@NotNull final AsyncCallback<HTMLJsWidget> callback) {
        // Must run before selector.initialize, because createContent is what creates the selector.
        final HTMLJsWidget content = createContent();

        selector.initialize(new RPCSimpleCallback<Boolean>(callback) {
            @Override
            public void handleSuccess(Boolean result) {
                if (!result) {
                    callback.onSuccess(null);
                    return;
                }

                // Registered only after a successful initialization, so later edits to the
                // selection keep the completeness flag current.
                selector.getModel().addListener(new JSEditorModel.DefaultListener() {
                    @Override
                    public void dataChanged() {
                        setPageComplete(selector.getSelectedModules().size() > 0);
                    }
                });

                // The content is handed back only after every preselected module has its
                // derivation fields filled.
                updatePreselectedModulesDerived(new RPCSimpleCallback<Void>(callback) {
                    @Override
                    public void handleSuccess(Void result) {
                        callback.onSuccess(content);
                    }
                });
            }
        });
    }

    private HTMLJsWidget createContent() {
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));

        topContainer = new HTMLComposite();
        // Two columns: each checkbox is followed by its label text, giving three rows.
        topContainer.setLayout(new GridLayout(2, "5",null, "width:100%;"));
        relativeCheckBox  = new JSCheckBox("relative", true, false);
        topContainer.addChild(relativeCheckBox, null);
        String text = "";
        if (documentMode) {
            text = Localization.getString("dialog.reuseDocuments.keepRelativeWI");
        } else {
            text = Localization.getString("dialog.reuseModules.keepRelativeWI");
        }
        topContainer.addChild(new HTMLTextWidget(text), null);
        outgoingCheckBox  = new JSCheckBox("outgoing", false, false);
        topContainer.addChild(outgoingCheckBox, null);
        topContainer.addChild(new HTMLTextWidget(Localization.getString("dialog.reuseDocument.label.removeOutgoingWorkItemLinks")), null);
        sameSettingsCheckBox  = new JSCheckBox("sameSettings", true, false);
        topContainer.addChild(sameSettingsCheckBox, null);
        if (documentMode) {
            text = Localization.getString("dialog.reuseDocuments.UseSameProjectAndSettings");
        } else {
            text = Localization.getString("dialog.reuseModules.UseSameProjectAndSettings");
        }
        topContainer.addChild(new HTMLTextWidget(text), null);

        // The options grid takes the top region and the selector fills the middle region.
        composite.addChild(topContainer, new BorderLayout.Data("top"));

        selector = new ReuseDocumentsSelector(preselectedModules, lazyProjects, documentMode);
        composite.addChild(selector, new BorderLayout.Data("middle"));

        return composite;
    }

    private void updatePreselectedModulesDerived(@NotNull AsyncCallback<Void> callback) {
        updateModuleDerivedIteration(preselectedModules.iterator(), callback);
    }

    /**
     * Processes entries strictly one after another, because each step starts only from the
     * previous step's success. An empty iterator completes at once, and three preselected modules
     * give three loads in order and then one final onSuccess.
     */
    private void updateModuleDerivedIteration(@NotNull final Iterator<ReuseModuleDetails> iterator, @NotNull AsyncCallback<Void> callback) {
        if (!iterator.hasNext()) {
            callback.onSuccess(null);
            return;
        }

        ReuseModuleDetails details = iterator.next();
        updateModuleDerived(details, new RPCSimpleCallback<Void>(callback) {
            @Override
            public void handleSuccess(Void result) {
                updateModuleDerivedIteration(iterator, callback);
            }
        });
    }

    private void updateModuleDerived(@NotNull final ReuseModuleDetails details, @NotNull AsyncCallback<Void> callback) {
        String projectId = details.projectId;
        // Entries without a project id are skipped and keep their current derivation fields.
        if (projectId != null) {
            LazyProjectSpaces lazyProjectSpaces = lazyProjects.getProjectSpaces(projectId, documentMode);
            LazyProjectSpaceModules lazyProjectSpaceModules = lazyProjectSpaces.getProjectSpaceModules(details.moduleSpace);
            lazyProjectSpaceModules.loadFromServer(new RPCSimpleCallback<List<JSModule>>(callback) {
                @Override
                public void handleSuccess(List<JSModule> modules) {
                    for (JSModule module : modules) {
                        // The first module with a matching name wins; if none matches, the fields
                        // stay unchanged and the step still succeeds.
                        if (details.moduleName.equals(module.name)) {
                            details.derivedFrom = module.derivedFromModuleId;
                            details.branchedFrom = module.branchedFromModuleId;
                            break;
                        }
                    }
                    callback.onSuccess(null);
                }
            });
        } else {
            callback.onSuccess(null);
        }
    }

    @Override
    public IHTMLJsWidget getControl() {
        return rpcAwareContainer;
    }

    @Override
    public void performHelp() {
    }

    @Override
    public void renderControl(@NotNull IHTMLJsBuilder builder) {
        rpcAwareContainer.render(builder);
    }

    @Override
    public void beforeSwitchToNext() {
        // The settings page is built from this page before switching, so it sees the current
        // selection and checkbox states.
        getWizard().settings.initialize(this);
    }

    @Override
    public void setVisible(boolean visible) {
        // Acts only on the change from hidden to shown: extra settings pages added later in the
        // wizard are removed and the selector table is redrawn.
        if (!rpcAwareContainer.isVisible() && visible) {
            getWizard().settings.removeAditionalSettingsPages();
            if (selector != null) {
                selector.reRenderTable();
            }
        }
        rpcAwareContainer.setVisible(visible);
    }

    @NotNull
    public List<ReuseModuleDetails> getSelectedModules() {
        // Valid once the constructor has run, since createContent creates the selector there.
        return selector.getSelectedModules();
    }

    public boolean keepRelativeLinks() {
        // Checkbox states are read live at call time, not cached.
        return relativeCheckBox.isChecked();
    }

    public boolean removeOutgoingLinks() {
        return outgoingCheckBox.isChecked();
    }

    public boolean useSameSettings() {
        return sameSettingsCheckBox.isChecked();
    }
}
