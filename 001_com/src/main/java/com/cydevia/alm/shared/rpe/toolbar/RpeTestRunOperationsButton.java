/*
 * Builds the operations menu shown for test run pages, choosing items from the test run UI
 * configuration, the history state and the edit permission. Most item actions go to an optional
 * test run toolbar callback. fillMenu adds items in a fixed order: records and execution items
 * with a separator for non-templates, then customize page, then selection and save-as-template
 * outside history, then PDF export, print and delete. When the configuration is absent, it is
 * treated as neither a template nor a manual selection.
 */
package com.cydevia.alm.shared.rpe.toolbar;

import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.rpe.RemoveTestRunRequest;
import com.cydevia.alm.shared.rpe.RpeContentModel;
import com.cydevia.alm.shared.rpe.RpeTestRunToolbarCallback;
import com.cydevia.alm.shared.rpe.RpeToolbarCallback;
import com.cydevia.alm.shared.rpe.TestRunUiConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeTestRunOperationsButton extends RpeOperationsButton {

    @Nullable
    RpeTestRunToolbarCallback callback;

    public RpeTestRunOperationsButton(@NotNull RpeContentModel model, boolean enabled, @Nullable RpeToolbarCallback callback) {
        super(model, enabled);

        if (callback instanceof RpeTestRunToolbarCallback) {
            this.callback = (RpeTestRunToolbarCallback) callback;
        }
    }

    @Override
    protected void fillMenu() {
        TestRunUiConfiguration configuration = model.getRpeModel().getDetails().getTestRunUiConfiguration();

        if (!isTestRunTemplate(configuration)) {
            addTestRunRecordsMenuItem();
            // The execute item is added only when early adoption is enabled in the UI
            // configuration, and even then only for non-templates.
            if (context.config().canUseEarlyAdoption()) {
                addExecuteTestRunMenuItem();
            }
            button.addSeparator();
        }

        addCustomizePageMenuItem();
        // Pages shown in history get neither the test case selection item nor the save-as-template
        // item.
        if (!isInHistory()) {
            if (hasManualTestCaseSelection(configuration)) {
                addSelectTestCasesMenuItem();
            }
            if (model.getRpeModel().getPermissions().canEdit()) {
                addSaveTestRunAsTemplateMenuItem(isTestRunTemplate(configuration));
            }
        }

        addPdfExportMenuItem();
        addPrintMenuItem();
        addDeleteMenuItem();
    }

    private boolean hasManualTestCaseSelection(@Nullable TestRunUiConfiguration config) {
        if (config == null) {
            return false;
        }

        return config.hasManualTestCaseSelection();
    }

    private boolean isTestRunTemplate(@Nullable TestRunUiConfiguration config) {
        if (config == null) {
            return false;
        }

        return config.isTemplate();
    }

    private void addTestRunRecordsMenuItem() {
        addItem(localization().getString("wiki.toolbar.menuItem.testRunRecords"), "/cydevia/ria/images/actions/chartBar.png", new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.showTestRunRecords();
                }
            }
        });
    }

    private void addExecuteTestRunMenuItem() {
        addItem("Execute Test", "/cydevia/ria/images/actions/selectTestCases.png", new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.executeTestRun();
                }
            }
        });
    }

    private void addCustomizePageMenuItem() {
        addCustomizePageItem(
                localization().getString("wiki.toolbar.menuItem.customizeTestRunPage"),
                "/cydevia/ria/images/actions/customize_edit.png",
                PrototypeEnum.TestRun.label(localization()),
                localization().getString("field.TestRun._proto.plural.label")
        );
    }

    private void addSelectTestCasesMenuItem() {
        addItem(localization().getString("wiki.toolbar.menuItem.selectTestCases"), "/cydevia/ria/images/actions/selectTestCases.png", new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.selectTestCases();
                }
            }
        });
    }

    private void addSaveTestRunAsTemplateMenuItem(boolean isTemplate) {
        addItem(getSaveAsTemplateLabel(isTemplate), "/cydevia/ria/images/actions/saveAsTemplate.png", new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.saveTestRunAsTemplate();
                }
            }
        });
    }

    @NotNull
    private String getSaveAsTemplateLabel(boolean isTemplate) {
        // Only the label changes between a template and a regular run; the item calls
        // saveTestRunAsTemplate in both cases.
        if (isTemplate) {
            return localization().getString("wiki.toolbar.menuItem.duplicateTemplate");
        } else {
            return localization().getString("wiki.toolbar.menuItem.saveTestRunAsTemplate");
        }
    }

    private void addDeleteMenuItem() {
        // The delete item is only added on test run pages, and the page reference is then cast to
        // a test run reference, which relies on this check.
        if (!model.getRpeModel().isTestRunPage()) {
            return;
        }

        addDeleteItem(
                PrototypeEnum.TestRun.label(localization()),
                new RemoveTestRunRequest((TestRunReference) model.getPageReference())
        );
    }

}
