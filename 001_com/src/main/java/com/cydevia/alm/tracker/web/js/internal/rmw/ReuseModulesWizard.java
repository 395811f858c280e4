/*
 * Builds a wizard with three pages in a fixed order: selection, settings and execution. All three
 * share one LazyProjects instance and the document-or-module flag, which also picks the window
 * title. More setting pages can be inserted later after the first two pages. After that the
 * container rebuilds its page list and controls. Finishing reports success and does nothing more
 * here.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.tracker.web.internal.shared.ReuseModuleDetails;
import com.cydevia.reina.web.js.widgets.wizard.IWizardPage;
import com.cydevia.reina.web.js.widgets.wizard.Wizard;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReuseModulesWizard extends Wizard {

    private List<ReuseModuleDetails> preselectedModules;
    private boolean documentMode;
    private LazyProjects lazyProjects;
    protected WPReuseModulesSelection selection;
    protected WPReuseModulesSettings settings;
    private WPReuseModulesExecution execution;

    public ReuseModulesWizard(@NotNull List<ReuseModuleDetails> preselectedModules, boolean documentMode) {
        this.preselectedModules = preselectedModules;
        this.documentMode = documentMode;
        // A single LazyProjects is created here and passed to each page in addPages, so the pages
        // share it.
        this.lazyProjects = new LazyProjects(UiContextFactory.getInstance(), true);
        setWindowTitle(documentMode ? Localization.getString("dialog.reuseDocuments.reuseDocuments") : Localization.getString("dialog.reuseModules"));
    }

    @Override
    public void addPages() {
        this.selection = new WPReuseModulesSelection("selection", Localization.getString("dialog.reuseDocuments.selection"), this.preselectedModules, this.lazyProjects, this.documentMode);
        addPage(this.selection);
        this.settings = new WPReuseModulesSettings("settings", Localization.getString("dialog.reuseDocuments.settings"), this.lazyProjects, this.documentMode);
        addPage(this.settings);
        this.execution = new WPReuseModulesExecution("execution", Localization.getString("dialog.reuseDocuments.execution"), this.lazyProjects, this.documentMode);
        addPage(this.execution);
    }

    /**
     * Passes positions 2, 3 and so on, in list order, so the inserted pages follow the selection
     * and settings pages added first. A container must already be attached, because its page list
     * and controls are rebuilt afterwards.
     */
    protected void insertSettingPages(List<IWizardPage> pages) {
        for (int i = 0; i < pages.size(); i++) {
            IWizardPage page = pages.get(i);
            addPage(page, i + 2);
        }
        getContainer().updatePageList();
        getContainer().createPageControls();

    }

    @Override
    public boolean performFinish() {
        return true;
    }

    @Override
    public String getDefaultPageImage() {
        return "/cydevia/ria/images/wizards/duplicate_module.gif";
    }
}
