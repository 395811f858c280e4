// Stand-in for the host's licensed features. No licence is held here, so no feature is ever available (see LicenseSecurityManager).
package com.cydevia.platform.internal;

import java.util.Collections;
import java.util.Map;

public enum FeatureEnum {

    Webservices,
    AccessManagement,
    Administration,
    Baselines,
    BuildManagement,
    CalendarsUse,
    CustomizableWorkflow,
    DashboardMacros,
    Dashboards,
    Diagramming,
    DocumentReading,
    ExcelImport,
    ExcelImportOfTestSteps,
    ExcelRoundTrip,
    Export,
    ExportOfTreeTable,
    ExportToLivedocs,
    ExportToWordAndExcel,
    FormConfiguration,
    Hats,
    Import,
    InsertReferencedWorkItems,
    LiveBranchCreationAndManagement,
    LivePlan,
    LivedocBrowsing,
    LivedocCreationAndManagement,
    MSProjectImportAndExport,
    Modules,
    MultiEdit,
    PercentualAssignment,
    PlansModify,
    PlansReadAccess,
    ProjectTemplates,
    QualityCentre,
    Reports,
    ReportsCreationAndUpdate,
    ReqIfRoundTrip,
    RichPagesModify,
    RichPagesModifyWidgets,
    RichPagesReadAccess,
    TestParametersInTestRuns,
    TestParametersInTestSteps,
    TestRunsExecution,
    TestRunsExecutionExcel,
    TestRunsExecutionXUnit,
    TestRunsReadAccess,
    TestRunsWriteAccess,
    TestingAdministration,
    TimesheetView,
    TraceabilityMatrix,
    TreeMultiEdit,
    Wiki,
    WorkItemTreeView,
    WorkReports,
    WorkflowGraphicalEditor,
    WriteAccess,
    XmlExport;

    /** Web service client ids with the feature each needs; no client ids are known without a licence. */
    public static final Map<String, FeatureEnum> wsClientMatrix = Collections.emptyMap();
}
