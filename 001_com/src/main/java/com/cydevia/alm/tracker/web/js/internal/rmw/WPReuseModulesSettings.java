/*
 * Collects the settings for reusing the modules chosen on the selection page, and validates them.
 * initialize gives every selected module the first module's project and space as its target. It
 * then either builds one page per module or one shared page. For one page per module, this page
 * takes the first module and extra pages are inserted into the wizard for the rest. For a shared
 * page, a single multi-module delegate covers them all. Each delegate loads its content
 * asynchronously into the RPC-aware container and marks the page complete only on success.
 * validate chains the delegate check, a per-module server lookup for an existing target name, and
 * a check for duplicate target names across the selection.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.ModulesDuplicationResult;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.wizard.IWizardPage;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WPReuseModulesSettings extends WizardPage<ReuseModulesWizard> {
    
    /**
     * The page's control. Delegates are given this container, and their initialize callbacks put
     * either the loaded content or the error HTML into it.
     */
    private HTMLRPCAwareContainer rpcAwareContainer = 
            new HTMLRPCAwareContainer();
    
    /**
     * Set only by initialize, or by the parent page for an extra page. validate and execute
     * dereference it without a check, so initialize must run before either of them.
     */
    private IReuseDocumentDelegate delegate;
    
    /**
     * Extra per-module pages for the second module onward. Null until per-module settings are
     * built, and reset to null by removeAditionalSettingsPages.
     */
    private ArrayList<IWizardPage> aditionalPages;
    
    private LazyProjects lazyProjects;
    
    /**
     * Passed to the delegates and to project-space lookups, and chooses between the document and
     * module wording of the alerts.
     */
    private boolean documentMode;

    protected WPReuseModulesSettings(String pageName, String title, 
            @NotNull LazyProjects lazyProjects, boolean documentMode) {
        super(pageName, title);
        this.lazyProjects = lazyProjects;
        this.documentMode = documentMode;
        // The page stays incomplete until a delegate's initialize callback delivers usable
        // content.
        setPageComplete(false);
    }
    
    @Override
    public IHTMLJsWidget getControl() {
        return rpcAwareContainer;
    }

    @Override
    public void performHelp() {
    }

    @Override
    public void renderControl(IHTMLJsBuilder builder) {
        rpcAwareContainer.render(builder);
    }

    @Override
    public void setVisible(boolean visible) {
        rpcAwareContainer.setVisible(visible);
    }
    
    public void initialize(WPReuseModulesSelection selection) {
        List<ReuseModuleDetails> modules = selection.getSelectedModules();
        
        // Targets are assigned first, so the details handed to each delegate below already carry
        // the target project and space.
        setTargetProjectAndSpace(modules);
        if (!selection.useSameSettings()) {
            // The title shows this page's position and the total. With 3 modules, this page is
            // position 1 and the extra pages are positions 2 and 3, each followed by the slash
            // string and 3.
            setTitle(Localization.getString("dialog.reuseDocuments.settings") + " 1" + 
                    Localization.getString("definition.slash") + modules.size());
            // Requires at least one selected module, because get(0) fails on an empty list.
            delegate = createSingleDocumentDelegate(modules.get(0));
            // Pages built by an earlier initialize call are removed first, so running initialize
            // again does not stack duplicate pages.
            if (aditionalPages != null) {
                removeAditionalSettingsPages();
            }
            aditionalPages = new ArrayList<IWizardPage>();
            // The loop starts at 1 because this page handles module 0. Each extra page creates its
            // own delegate, so the completion state and container it changes are its own.
            for (int i = 1; i < modules.size(); i++) {
                String pageTitle = Localization.getString("dialog.reuseDocuments.settings") + " " + (i + 1)
                    + Localization.getString("definition.slash") + modules.size();
                WPReuseModulesSettings page = new WPReuseModulesSettings("settings", pageTitle, lazyProjects, documentMode);
                page.delegate = page.createSingleDocumentDelegate(modules.get(i));
                aditionalPages.add(page);
            }
            getWizard().insertSettingPages(aditionalPages);
        } else {
            setTitle(Localization.getString("dialog.reuseDocuments.settings"));
            // With shared settings, one delegate covers all modules, and any per-module pages from
            // an earlier run are dropped.
            delegate = createMultiDocumentDelegate(modules);
            if (aditionalPages != null) {
                removeAditionalSettingsPages();
            }
        }
    }
    
    @NotNull
    private IReuseDocumentDelegate createMultiDocumentDelegate(
            @NotNull final List<ReuseModuleDetails> multiReuseDetails) {
        // Completion is reset because the new delegate's content has not loaded yet.
        setPageComplete(false);
        final ReuseMultiDocumentDelegate delegate = new ReuseMultiDocumentDelegate(rpcAwareContainer, 
                multiReuseDetails, lazyProjects, documentMode);
        delegate.initialize(new RPCWidgetCallback<HTMLJsWidget>(null, rpcAwareContainer, false) {
            @Override
            public void callback(HTMLJsWidget content) {
                // Null content, or a delegate that cannot create documents, shows the error HTML
                // and leaves the page incomplete.
                if (content == null || !delegate.canCreateDocuments()) {
                    rpcAwareContainer.setHTMLContent(delegate.createErrorContent());
                } else {
                    rpcAwareContainer.setContent(content);
                    setPageComplete(true);
                }
            }
        });
        return delegate;
    }
    
    @NotNull
    private IReuseDocumentDelegate createSingleDocumentDelegate(
            @NotNull final ReuseModuleDetails reuseDetails) {
        setPageComplete(false);
        final ReuseDocumentDelegate delegate = new ReuseDocumentDelegate(rpcAwareContainer, 
                reuseDetails, lazyProjects, documentMode);
        delegate.setFromWizard(true);
        delegate.initialize(new RPCWidgetCallback<HTMLJsWidget>(null, rpcAwareContainer, false) {
            @Override
            public void callback(HTMLJsWidget content) {
                if (content == null || !delegate.canCreateDocuments()) {
                    rpcAwareContainer.setHTMLContent(delegate.createErrorContent());
                } else {
                    rpcAwareContainer.setContent(content);
                    setPageComplete(true);
                }
            }
        });
        return delegate;
    }
    
    /**
     * Every module's target becomes the source project and space of the first module. An empty
     * list is left untouched.
     */
    private void setTargetProjectAndSpace(List<ReuseModuleDetails> modules) {
        if (modules.size() > 0) {
            String projectId = modules.get(0).projectId;
            String space = modules.get(0).moduleSpace;
            for (ReuseModuleDetails module : modules) {
                module.targetProjectId = projectId;
                module.targetSpace = space;
            }
        }
    }
    
    public void removeAditionalSettingsPages() {
        // The wizard drops the pages and the container refreshes its page list, so navigation no
        // longer reaches them.
        getWizard().removePages(aditionalPages);
        getContainer().updatePageList();
        aditionalPages = null;
    }
    
    public void execute(HTMLRPCAwareContainer rpcAwareContainer, 
            RPCCallback<ModulesDuplicationResult> callback) {
        
        // The current selection and its link options are read at execution time and handed to the
        // delegate, together with the container passed in, which shadows the field.
        WPReuseModulesSelection selection = getWizard().selection;
        delegate.execute(selection.getSelectedModules(), 
                selection.keepRelativeLinks(), selection.removeOutgoingLinks(), 
                callback, rpcAwareContainer);
    }
    
    // ------------------- Overridden WizardPage methods ------------------------------
    
    @Override
    public IWizardPage getPreviousPage() {
        // The wizard resolves the previous page because extra settings pages are inserted
        // dynamically.
        return getWizard().getPreviousPage(this);
    }
    
    /**
     * Reports null when valid and an empty string when not. Each failing step has already shown
     * its own alert, so the callback carries no text. The steps run in order: the delegate check,
     * then the per-module existence checks, then the duplicate-name check. The first failure stops
     * the chain.
     */
    @Override
    public void validate(@NotNull final AsyncCallback<String> callback) {
        delegate.validate(new RPCSimpleCallback<Boolean>(callback) {
            @Override
            public void handleSuccess(Boolean result) {
                if (result.booleanValue()) {
                    validateReuseDetailsIteration(delegate.getReuseDetails().iterator(), 
                            new RPCSimpleCallback<Boolean>(callback) {
                        @Override
                        public void handleSuccess(Boolean result) {
                            if (result.booleanValue()) {
                                if (checkSameNameNotUsedMoreTimes()) {
                                    callback.onSuccess(null);
                                } else {
                                    callback.onSuccess("");
                                }
                            } else {
                                callback.onSuccess("");
                            }
                        }
                    });
                } else {
                    callback.onSuccess("");
                }
            }
        });
    }
    
    /**
     * Walks the iterator asynchronously by recursing from each success callback, so a module is
     * checked only after the one before it passes. For modules A, B and C, if B fails, C is never
     * checked and false is reported. An exhausted iterator reports true.
     */
    private void validateReuseDetailsIteration(@NotNull final Iterator<ReuseModuleDetails> iterator, 
            @NotNull final AsyncCallback<Boolean> callback) {
        if (!iterator.hasNext()) {
            callback.onSuccess(true);
        } else {
            final ReuseModuleDetails details = iterator.next();
            validateReuseDetails(details, new RPCSimpleCallback<Boolean>(callback) {
                @Override
                public void handleSuccess(Boolean result) {
                    if (result.booleanValue()) {
                        validateReuseDetailsIteration(iterator, callback);
                    } else {
                        callback.onSuccess(false);
                    }
                }
            });
        }
    }
    
    private void validateReuseDetails(@NotNull final ReuseModuleDetails details, 
            @NotNull final AsyncCallback<Boolean> callback) {
        String targetProjectId = details.targetProjectId;
        // Without a target project, an alert is shown and false is reported with no server call.
        if (targetProjectId != null) {
            LazyProjectSpaces targetProjectSpaces = 
                    lazyProjects.getProjectSpaces(targetProjectId, documentMode);
            LazyProjectSpaceModules targetProjectSpaceModules = 
                    targetProjectSpaces.getProjectSpaceModules(details.targetSpace);
            // Loads the modules of the target space from the server, then checks the target name
            // against them in the callback.
            targetProjectSpaceModules.loadFromServer(
                    new RPCSimpleCallback<List<JSModule>>(callback) {
                        @Override
                        public void handleSuccess(List<JSModule> modules) {
                            boolean result = validateModuleNotExists(details, modules);
                            callback.onSuccess(result);
                        }
                    });
        } else {
            JSSharedUtil.alert(Localization.getString("dialog.reuseDocuments.message.targetProjectNull"));
            callback.onSuccess(false);
        }
    }
    
    private boolean validateModuleNotExists(@NotNull ReuseModuleDetails details, 
            @NotNull List<JSModule> modules) {
        for (JSModule module : modules) {
            // Exact, case-sensitive name match. The first match raises the alert and returns
            // false.
            if (module.name.equals(details.targetName)) {
                if (documentMode) {
                    JSSharedUtil.alert(Localization.getString(
                            "form.documentsAndWiki.message.documentOrWikiAlreadyExists", 
                            module.name, BaseDocumentDelegate.localizeDefaultSpace(details.targetSpace)));
                } else {
                    JSSharedUtil.alert(Localization.getString(
                            "form.documentsAndWiki.message.moduleOrWikiAlreadyExists", 
                            module.name, BaseDocumentDelegate.localizeDefaultSpace(details.targetSpace)));
                }
                return false;
            }
        }
        return true;
    }
    
    /**
     * With shared settings, every pair of selected modules is compared. With per-module settings,
     * this page's module is compared only with modules that come before it in the selection,
     * stopping at its own object by identity. For a selection of X, Y and Z, the page for Z checks
     * Z against X and Y and then stops, so each pair is checked once, by the later page.
     */
    private boolean checkSameNameNotUsedMoreTimes() {
        WPReuseModulesSelection selection = getWizard().selection;
        List<ReuseModuleDetails> modules = selection.getSelectedModules();
        if (selection.useSameSettings()) {
            return checkSameNameNotUsedMoreTimesMulti(modules);
        } else {
            ReuseModuleDetails moduleA = delegate.getReuseDetails().get(0);
            for (ReuseModuleDetails moduleB : modules) {
                if (moduleA == moduleB) {
                    return true;
                }
                if (!checkSameNameNotUsedMoreTimes(moduleA, moduleB)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Compares each pair i, j with j greater than i once. Four modules give 6 comparisons. The
     * first conflict stops the check.
     */
    private boolean checkSameNameNotUsedMoreTimesMulti(@NotNull List<ReuseModuleDetails> modules) {
        for (int i = 0; i < modules.size(); i++) {
            ReuseModuleDetails moduleA = modules.get(i);
            for (int j = i + 1; j < modules.size(); j++) {
                ReuseModuleDetails moduleB = modules.get(j);
                if (!checkSameNameNotUsedMoreTimes(moduleA, moduleB)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    private boolean checkSameNameNotUsedMoreTimes(ReuseModuleDetails moduleA, 
            ReuseModuleDetails moduleB) {
        // A conflict needs all four of moduleA's fields to be non-null: source project, module
        // name, target project and target name. It also needs moduleB to have an equal target
        // project and an equal target name according to areEqual.
        if (moduleA.projectId != null && moduleA.moduleName != null && 
                moduleA.targetProjectId != null && moduleA.targetName != null 
                && JSSharedUtil.areEqual(moduleA.targetProjectId, moduleB.targetProjectId) 
                && JSSharedUtil.areEqual(moduleA.targetName, moduleB.targetName)) {
            JSProject project = lazyProjects.getLoadedProject(moduleA.targetProjectId);
            // The message uses the label of the loaded project. It falls back to the raw target
            // project id when the project is not loaded or its label is empty.
            String projectName = (project != null) ? project.getLabel() : moduleA.targetProjectId;
            if (projectName == null || projectName.length() == 0) {
                projectName = moduleA.targetProjectId;
            }
            if (documentMode) {
                JSSharedUtil.alert(Localization.getString(
                        "dialog.reuseDocuments.message.documentNameAlreadyUsed", 
                        moduleA.targetName, projectName));
            } else {
                JSSharedUtil.alert(Localization.getString(
                        "dialog.reuseModules.message.moduleNameAlreadyUsed", 
                        moduleA.targetName, projectName));
            }
            return false;
        }
        return true;
    }
}
