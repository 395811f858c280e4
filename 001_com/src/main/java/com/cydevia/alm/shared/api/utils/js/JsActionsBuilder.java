package com.cydevia.alm.shared.api.utils.js;

import org.jetbrains.annotations.NotNull;

/**
 * <h3 id="js-actions">JS Actions</h3>
 * <h4>Actions to be used with JS components</h4>
 */
public interface JsActionsBuilder {
    /**
     * Show standard dialog to create project
     */
    @NotNull JsActionsCreateProjectBuilder createProject();

    /**
     * Show standard dialog to create artifact
     */
    @NotNull JsActionsCreateArtifactBuilder createNewArtifact();

    /**
     * Shows standard dialog to import word document
     */
    @NotNull JsActionsImportDocumentBuilder importWordDocument();

    /**
     * Show standard dialog to create test run
     */
    @NotNull JsActionsCreateTestRunBuilder createTestRun();

    /**
     * Show standard dialog to create plan
     */
    @NotNull JsActionsCreatePlanBuilder createPlan();

    /**
     * Show standard dialog to duplicate any artifact
     */
    @NotNull JsActionsDuplicateBuilder duplicate();

    /**
     * Opens standard print dialog for any artifact
     */
    @NotNull JsActionsPrintBuilder print();

    /**
     * Opens standard export to pdf dialog for any artifact
     */
    @NotNull JsActionsExportToPdfBuilder exportToPdf();
}
