/*
 * Maps each navigable page kind to the code that builds its client-side page widget. A caller
 * picks a constant and calls createWidget with an ICallback. Every constant except Inaccesible
 * passes itself and the callback to one of six static helpers, and each helper wraps page
 * construction in GWT.runAsync so the page classes can be fetched on demand. When the fragment is
 * available, the helper switches on the constant, constructs the matching JSPageWidget and hands
 * it to ICallback.onSuccess. A load failure is forwarded to ICallback.onFailure instead.
 */
package com.cydevia.alm.ui.client.navigation;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.builder.web.js.internal.BuildPage;
import com.cydevia.alm.builder.web.js.internal.BuildsNew;
import com.cydevia.alm.projects.web.js.internal.PermsPage;
import com.cydevia.alm.projects.web.js.internal.ProjectFormPage;
import com.cydevia.alm.projects.web.js.internal.ProjectsAdministrationPage;
import com.cydevia.alm.projects.web.js.internal.RepoAMPage;
import com.cydevia.alm.projects.web.js.internal.RepoBrowserPage;
import com.cydevia.alm.projects.web.js.internal.RolesPage;
import com.cydevia.alm.projects.web.js.internal.UserFormPage;
import com.cydevia.alm.projects.web.js.internal.UsersPage;
import com.cydevia.alm.reports.web.js.ArtifactReports;
import com.cydevia.alm.reports.web.js.ProjectReportPage;
import com.cydevia.alm.reports.web.js.ProjectReports;
import com.cydevia.alm.reports.web.js.TestingReports;
import com.cydevia.alm.reports.web.js.portlet.CMMICompliencePage;
import com.cydevia.alm.reports.web.js.portlet.ProjectQualityQCentre;
import com.cydevia.alm.reports.web.js.portlet.Report2Page;
import com.cydevia.alm.reports.web.js.portlet.ShowReportPage;
import com.cydevia.alm.reports.web.js.portlet.SourceAnalysisQCentre;
import com.cydevia.alm.reports.web.js.portlet.SourceCodeQCentre;
import com.cydevia.alm.reports.web.js.portlet.WorkItemsQCentre;
import com.cydevia.alm.reports.web.js.portlet.XPCompliencePage;
import com.cydevia.alm.shared.oslc.OslcFriendsAdministrationPage;
import com.cydevia.alm.shared.oslc.OslcServiceProvidersAdministrationPage;
import com.cydevia.alm.tracker.web.js.internal.BaselinesPage;
import com.cydevia.alm.tracker.web.js.internal.CategoriesPage;
import com.cydevia.alm.tracker.web.js.internal.LiveDocFolderOverview;
import com.cydevia.alm.tracker.web.js.internal.LiveDocOverview;
import com.cydevia.alm.tracker.web.js.internal.PlanPage;
import com.cydevia.alm.tracker.web.js.internal.PlansPage;
import com.cydevia.alm.tracker.web.js.internal.RpeWidget;
import com.cydevia.alm.tracker.web.js.internal.TestRunPage;
import com.cydevia.alm.tracker.web.js.internal.TestRunsPage;
import com.cydevia.alm.tracker.web.js.internal.TimePointsPage;
import com.cydevia.alm.tracker.web.js.internal.TrackerNew;
import com.cydevia.alm.tracker.web.js.internal.UserHomePageRpeWidget;
import com.cydevia.alm.tracker.web.js.internal.ViewsPage;
import com.cydevia.alm.tracker.web.js.internal.WorkItemPage;
import com.cydevia.alm.tracker.web.js.internal.WorkItemPickerPage;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.TestParametersLibraryPage;
import com.cydevia.alm.tracker.web.js.internal.search.SearchPage;
import com.cydevia.alm.tracker.web.js.internal.variants.VariantsAdministrationPage;
import com.cydevia.alm.tracker.web.js.internal.wiki.WikiIndexPage;
import com.cydevia.alm.ui.client.doors.DoorsImportWizard;
import com.cydevia.alm.ui.shared.wiki.export.templates.ExportTemplates;
import com.cydevia.alm.ui.shared.wiki.template.WRProjectTemplates;
import com.cydevia.portal.js.calendar.internal.CalendarPageBase;
import com.cydevia.portal.js.calendar.internal.CalendarPageUser;
import com.cydevia.portal.js.editors.cfdesigner.CFDesignerPage;
import com.cydevia.portal.js.editors.enumdesigner.DocumentTypesDesignerPage;
import com.cydevia.portal.js.editors.enumdesigner.EnumDesignerPage;
import com.cydevia.portal.js.editors.workflowdesigner.WFDesignerPage;
import com.cydevia.portal.js.editors.workrecordsdesigner.WRDesignerPage;
import com.cydevia.portal.js.internal.JSCustomSearchPage;
import com.cydevia.portal.js.monitor.internal.MonitorPage;
import com.cydevia.portal.js.navigation.InaccesiblePage;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.wiki.JSWikiPage;
import com.cydevia.portal.shared.workflowdesigner.WFPrototype;

/**
 * Implements IsSerializable so constants can travel through GWT RPC, which means client and server
 * must share the same set of constants. Each constant overrides the abstract createWidget, so a
 * new constant without a body does not compile and must pick a helper. Many constant names match
 * an imported page class, such as ArtifactReports, ViewsPage and SearchPage. In a case label the
 * name means the constant, while after new it means the class, because Java looks up types and
 * fields separately.
 */
public enum JSPageWidgetEnum implements IsSerializable {
    
    /**
     * Most constants, starting here, route to createTrackerOrAdminPageWidget. That helper's switch
     * must hold a case for every constant sent to it: a constant without a case falls out of the
     * switch silently, and neither callback method is ever called.
     */
    Categories {
        public void createWidget(ICallback callback) {
            // Passing this tells the shared helper which page to build. The helper receives it as
            // widget and switches on it only after the code fragment has loaded.
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    ProjectsAdministration {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    Roles {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TimePoints {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    Users {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    /**
     * Report constants go to createReportPageWidget, so every report page is built behind that
     * helper's runAsync call rather than the tracker and administration one.
     */
    ArtifactReports {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    Baselines {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    /**
     * Build, Builds and Monitor share createBuildOrJobPageWidget. Build yields a BuildPage, while
     * Builds yields a BuildsNew instance rather than a class named after the constant.
     */
    Build {
        public void createWidget(ICallback callback) {
            createBuildOrJobPageWidget(this, callback);
        }
    },
    Builds {
        public void createWidget(ICallback callback) {
            createBuildOrJobPageWidget(this, callback);
        }
    },
    WikiIndex {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    /**
     * CalendarBase and CalendarUser map to two separate classes, CalendarPageBase and
     * CalendarPageUser, both built through the tracker and administration helper.
     */
    CalendarBase {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    CalendarUser {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    /**
     * CFDesigner, TestRunCustomFields, DocumentsCustomFields and PlanCustomFields all produce a
     * CFDesignerPage. The page receives the constant itself, which is the only value that differs
     * between the four.
     */
    CFDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    ViewsPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    /**
     * EnumDesigner and WorkItemTypeEnumDesigner construct EnumDesignerPage with true as its second
     * argument, unlike the test-run, test-result and plan-status designers below.
     */
    EnumDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    /**
     * TestResultEnumDesigner, TestRunStatusEnumDesigner, TestRunTypeEnumDesigner and
     * PlanStatusEnumDesigner are stacked in one case of the tracker helper. Changing how one of
     * them is built changes all four unless its case label is moved into its own body.
     */
    TestResultEnumDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TestRunStatusEnumDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TestRunTypeEnumDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    /**
     * Unlike the other enum designers, this constant's page is built with the three-argument
     * EnumDesignerPage constructor. That constructor takes the path administration/teststeps ahead
     * of the constant.
     */
    TestStepKeysEnumDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    /**
     * The helper's case for this constant names JSPageWidgetEnum.TestParametersLibrary directly
     * instead of widget. Inside that case the two are the same value, so the constructed
     * TestParametersLibraryPage is identical either way.
     */
    TestParametersLibrary {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    /**
     * The workflow pages for test runs, work items and documents are JSWikiPage instances that
     * differ only by their path. For example, this constant maps to
     * administration/testrunworkflow.
     */
    TestRunWorkflowPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    WorkItemTypeEnumDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TestRunCustomFields {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    DocumentsCustomFields {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    DocumentTypeEnumDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    WorkItemWorkflowPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    DocumentWorkflowPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    
    /**
     * Inaccesible skips GWT.runAsync entirely. Its page is built, and onSuccess is called
     * synchronously before createWidget returns. This body has no path to onFailure.
     */
    Inaccesible {
        public void createWidget(ICallback callback) {
            callback.onSuccess(new InaccesiblePage(this));
        }
    },
    
    /**
     * JSCustomSearch and RepoBrowser each have a dedicated helper that takes only the callback.
     * Those helpers name their own constant, so they need no switch and no widget argument.
     */
    JSCustomSearch {
        public void createWidget(ICallback callback) {
            createCustomSearcPageWidget(callback);
        }
    },
    /**
     * The two LiveDoc overview constants share createLiveDocPageWidget and its own runAsync call.
     * Each is turned into a page class with the same simple name as the constant.
     */
    LiveDocFolderOverview {
        public void createWidget(ICallback callback) {
            createLiveDocPageWidget(this, callback);
        }
    },
    LiveDocOverview {
        public void createWidget(ICallback callback) {
            createLiveDocPageWidget(this, callback);
        }
    },
    /**
     * Monitor is grouped with the build pages even though its MonitorPage comes from a different
     * package than BuildPage and BuildsNew. Its case therefore lives in
     * createBuildOrJobPageWidget, not in the tracker helper.
     */
    Monitor {
        public void createWidget(ICallback callback) {
            createBuildOrJobPageWidget(this, callback);
        }
    },
    ProjectForm {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    ProjectReport {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    ProjectReports {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    SourceCodeQCentre {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    /**
     * The helper called here builds its page with JSPageWidgetEnum.RepoBrowser itself, so it gets
     * only the callback.
     */
    RepoBrowser {
        public void createWidget(ICallback callback) {
            createRepoBrowserPageWidget(callback);
        }
    },
    Report2Page {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    ShowReport {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    CMMIComplience {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    ProjectQualityQCentre {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    SourceAnalysisQCentre {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    WorkItemsQCentre {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    XPComplience {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    TestingReports {
        public void createWidget(ICallback callback) {
            createReportPageWidget(this, callback);
        }
    },
    /**
     * Tracker yields a TrackerNew instance. RichPage and UserHomePage below yield RpeWidget and
     * UserHomePageRpeWidget, all through the tracker and administration helper.
     */
    Tracker {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    RichPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }

    },
    UserHomePage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TestRuns {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    Plans {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    PlanStatusEnumDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    PlanCustomFields {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    PlanTemplates {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    UserForm {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    WorkItemsWFDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    DocumentsWFDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TestRunsWFDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    WorkItem {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    WorkItemPicker {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TestRun {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    Plan {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    WRDesigner {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    FormPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    FormMenusPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    SearchPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    NotificationsPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    NotificationConfig {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    FormFilterPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    PlanningPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    LinkingPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TopicViewPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TopicConfigurationPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    FormLayoutPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },    
    LanguagesPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    LanguagePage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    LinkedMenuPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    LinkingMenuPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    RepositoriesPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    RepositoryPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    ReadOnlyPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    ReadOnlyFieldsPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    RepoAM {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    Perms {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    SchedulerPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    CalculatedFields {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    CalculatedFieldsDetail {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    AutoCreate {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },    
    UserAccountVault {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    ProjectTemplates {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    ExportTemplates {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TestExportTemplates {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    NotificationLayoutsPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    NotificationLayoutsDetailPage {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    LDAPConfiguration {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    TestingConfiguration {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    AutoassignmentForm {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    AutoassignmentDetail {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    License {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    DefaultProjectFavoritesShortcuts {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    DefaultGroupFavoritesShortcuts {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    VariantsAdministration {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    DoorsConnector {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }
    },
    OslcFriendsAdministration {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }    
   },
    OslcSemanticsAdministration {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }    
    },
    OslcMappingAdministration {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }    
    },
    OslcServiceProvidersAdministration {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }    
    },
    /**
     * The semicolon after this last constant closes the constant list. A new constant goes before
     * it and needs its own createWidget body plus a case in the helper that body calls.
     */
    ResourceTraceabilityAdministration {
        public void createWidget(ICallback callback) {
            createTrackerOrAdminPageWidget(this, callback);
        }    
    };
    
    /**
     * Creates (downloads and instantiates) all the stuff necessary for the given page widget. 
     */
    public abstract void createWidget(ICallback callback);
    
    /**
     * Receives the outcome of createWidget. For the runAsync helpers, onSuccess or onFailure is
     * invoked from the runAsync callback, which may run after createWidget has returned. Callers
     * therefore cannot expect the page to exist as soon as createWidget returns.
     */
    public static interface ICallback {
        /**
         * Gets the constructed page. Every case except DoorsConnector builds it with new, so those
         * cases produce a fresh instance on each createWidget call.
         */
        void onSuccess(JSPageWidget page);
        /**
         * Gets the Throwable that GWT.runAsync reports when the code fragment cannot be loaded.
         * The helpers forward it unchanged and make no retry.
         */
        void onFailure(Throwable reason);
    }
    
    /**
     * Builds the twelve report pages. The report classes are referenced only inside the runAsync
     * success callback, so they are constructed only once GWT reports the code as available. Each
     * report constant must match a case here.
     */
    protected static void createReportPageWidget(final JSPageWidgetEnum widget, final ICallback callback) {
        // GWT.runAsync marks a code-splitting point: code reachable only from this anonymous
        // callback can be downloaded on first use. RunAsyncCallback.onSuccess or onFailure then
        // reports the outcome.
        GWT.runAsync(new RunAsyncCallback() {
            public void onSuccess() {
                // There is no default branch. A constant not listed here falls out of the switch,
                // and the caller's callback never fires.
                switch(widget) {
                    // new ArtifactReports(widget) names the imported report class, not the enum
                    // constant of the same name, because a class instance creation expression
                    // looks up a type name.
                    case ArtifactReports:{
                        callback.onSuccess(new ArtifactReports(widget));
                        break;
                    }
                    case ProjectReport:{
                        callback.onSuccess(new ProjectReportPage(widget));
                        break;
                    }
                    case ProjectReports:{
                        callback.onSuccess(new ProjectReports(widget));
                        break;
                    }
                    case SourceCodeQCentre:{
                        callback.onSuccess(new SourceCodeQCentre(widget));
                        break;
                    }
                    case Report2Page:{
                        callback.onSuccess(new Report2Page(widget));
                        break;
                    }
                    case ShowReport:{
                        callback.onSuccess(new ShowReportPage(widget));
                        break;
                    }
                    case CMMIComplience:{
                        callback.onSuccess(new CMMICompliencePage(widget));
                        break;
                    }
                    case ProjectQualityQCentre:{
                        callback.onSuccess(new ProjectQualityQCentre(widget));
                        break;
                    }
                    case SourceAnalysisQCentre:{
                        callback.onSuccess(new SourceAnalysisQCentre(widget));
                        break;
                    }
                    case WorkItemsQCentre:{
                        callback.onSuccess(new WorkItemsQCentre(widget));
                        break;
                    }
                    case XPComplience:{
                        callback.onSuccess(new XPCompliencePage(widget));
                        break;
                    }
                    case TestingReports:{
                        callback.onSuccess(new TestingReports(widget));
                        break;
                    }
                }                
            }
            
            // Relays a fragment load failure. The switch above is not reached in that case, so no
            // report page is built.
            public void onFailure(Throwable reason) {
                callback.onFailure(reason);
            }
        });
    }
    
    
    /**
     * Handles Build, Builds and Monitor through its own runAsync call, separate from the other
     * helpers, so these three pages load through their own split point.
     */
    protected static void createBuildOrJobPageWidget(final JSPageWidgetEnum widget, final ICallback callback) {
        GWT.runAsync(new RunAsyncCallback() {
            public void onSuccess() {
                // The switch covers exactly the three constants whose createWidget calls this
                // helper. Any other constant passed in would end without a callback.
                switch(widget) {
                    case Build:{
                        callback.onSuccess(new BuildPage(widget));
                        break;
                    }
                    case Builds:{
                        callback.onSuccess(new BuildsNew(widget));
                        break;
                    }
                    case Monitor:{
                        callback.onSuccess(new MonitorPage(widget));
                        break;
                    }
                }                
            }
            
            public void onFailure(Throwable reason) {
                callback.onFailure(reason);
            }
        });
    }
    
    /**
     * Serves only LiveDocFolderOverview and LiveDocOverview. Both cases pass the constant on to a
     * page class of the same simple name.
     */
    protected static void createLiveDocPageWidget(final JSPageWidgetEnum widget, final ICallback callback) {
        GWT.runAsync(new RunAsyncCallback() {
            public void onSuccess() {
                switch(widget) {
                    case LiveDocFolderOverview:{
                        callback.onSuccess(new LiveDocFolderOverview(widget));
                        break;
                    }
                    case LiveDocOverview:{
                        callback.onSuccess(new LiveDocOverview(widget));
                        break;
                    }
                }
            }
            
            public void onFailure(Throwable reason) {
                callback.onFailure(reason);
            }
        });
    }
    
    /**
     * The largest dispatcher, used by most constants. After the fragment loads, it switches on
     * widget, constructs one page per case and passes it to onSuccess. Several constants share a
     * page class and are told apart by the constant itself or by an extra argument, such as a
     * boolean flag, a WFPrototype or an administration path string.
     */
    protected static void createTrackerOrAdminPageWidget(final JSPageWidgetEnum widget, final ICallback callback) {
        // Every page built below comes through this single runAsync call, so they are tied to one
        // split point. Moving a constant to another helper also means moving its case into that
        // helper's switch.
        GWT.runAsync(new RunAsyncCallback() {
            public void onSuccess() {
                // Some case labels are stacked with no body between them, so several constants
                // fall through to one construction. Each body must end in break; otherwise
                // execution would run into the next case, build a second page and call onSuccess
                // twice.
                switch(widget) {
                    case Categories:{
                        callback.onSuccess(new CategoriesPage(widget));
                        break;
                    }
                    case ProjectsAdministration:{
                        callback.onSuccess(new ProjectsAdministrationPage(widget));
                        break;
                    }
                    case Roles:{
                        callback.onSuccess(new RolesPage(widget));
                        break;
                    }
                    case TimePoints:{
                        callback.onSuccess(new TimePointsPage(widget));
                        break;
                    }
                    case Users:{
                        callback.onSuccess(new UsersPage(widget));
                        break;
                    }
                    case Baselines:{
                        callback.onSuccess(new BaselinesPage(widget));
                        break;
                    }
                    case WikiIndex:{
                        callback.onSuccess(new WikiIndexPage(widget));
                        break;
                    }
                    case CalendarBase:{
                        callback.onSuccess(new CalendarPageBase(widget));
                        break;
                    }
                    case CalendarUser:{
                        callback.onSuccess(new CalendarPageUser(widget));
                        break;
                    }
                    // Four custom-field constants fall through to this one body. For example,
                    // PlanCustomFields reaches the CFDesignerPage constructor with widget equal to
                    // PlanCustomFields.
                    case CFDesigner:
                    case TestRunCustomFields:
                    case DocumentsCustomFields:
                    case PlanCustomFields:{
                        callback.onSuccess(new CFDesignerPage(widget));
                        break;
                    }
                    case ViewsPage:{
                        callback.onSuccess(new ViewsPage(widget));
                        break;
                    }
                    // EnumDesigner and WorkItemTypeEnumDesigner share this body. They differ from
                    // the stacked group below only by the true passed as the second argument.
                    case EnumDesigner:
                    case WorkItemTypeEnumDesigner:{
                        callback.onSuccess(new EnumDesignerPage(widget,true));
                        break;
                    }
                    // The order of these stacked labels has no effect; all four reach the same
                    // false-flag constructor. TestStepKeysEnumDesigner sits in its own case below
                    // because it needs the constructor that also takes a path.
                    case TestResultEnumDesigner:
                    case TestRunStatusEnumDesigner:
                    case TestRunTypeEnumDesigner:
                    case PlanStatusEnumDesigner: {
                        callback.onSuccess(new EnumDesignerPage(widget,false));
                        break;
                    }
                    case TestStepKeysEnumDesigner:{
                        callback.onSuccess(new EnumDesignerPage("administration/teststeps", widget, false));
                        break;
                    }
                    case TestParametersLibrary:{
                        // widget already equals TestParametersLibrary inside this case, so naming
                        // the constant explicitly gives the same page as passing widget.
                        callback.onSuccess(new TestParametersLibraryPage(JSPageWidgetEnum.TestParametersLibrary));
                        break;
                    }
                    // JSWikiPage is a page built from a path string plus the constant. Every
                    // JSWikiPage case in this switch uses a distinct path under administration/.
                    case TestRunWorkflowPage:{
                        callback.onSuccess(new JSWikiPage("administration/testrunworkflow", widget));
                        break;
                    }
                    // One of two cases here that construct their result without the constant; the
                    // other is DoorsConnector. The DocumentTypesDesignerPage is built with no
                    // arguments.
                    case DocumentTypeEnumDesigner: {
                        callback.onSuccess(new DocumentTypesDesignerPage());
                        break;
                    }
                    case WorkItemWorkflowPage: {
                        callback.onSuccess(new JSWikiPage("administration/workitemworkflow", widget));
                        break;
                    }
                    case DocumentWorkflowPage: {
                        callback.onSuccess(new JSWikiPage("administration/documentworkflow", widget));
                        break;
                    }
                    
                    case ProjectForm:{
                        callback.onSuccess(new ProjectFormPage(widget));
                        break;
                    }
                    case Tracker:{
                        callback.onSuccess(new TrackerNew(widget));
                        break;
                    }
                    case RichPage:{
                        callback.onSuccess(new RpeWidget(widget));
                        break;
                    }
                    case UserHomePage:{
                        callback.onSuccess(new UserHomePageRpeWidget(widget));
                        break;
                    }
                    case TestRuns:{
                        callback.onSuccess(new TestRunsPage(widget));
                        break;
                    }
                    // Plans and PlanTemplates share PlansPage and differ only by the boolean:
                    // false here, true in the PlanTemplates case just below.
                    case Plans:{
                        callback.onSuccess(new PlansPage(widget, false));
                        break;
                    }
                    case PlanTemplates:{
                        callback.onSuccess(new PlansPage(widget, true));
                        break;
                    }
                    case UserForm:{
                        callback.onSuccess(new UserFormPage(widget));
                        break;
                    }
                    // Each workflow designer passes the WFPrototype that matches its constant. For
                    // example, WorkItemsWFDesigner reaches WFDesignerPage(widget,
                    // WFPrototype.WORK_ITEM), DocumentsWFDesigner uses MODULE and
                    // TestRunsWFDesigner uses TESTRUN.
                    case WorkItemsWFDesigner:{
                        callback.onSuccess(new WFDesignerPage(widget, WFPrototype.WORK_ITEM));
                        break;
                    }
                    case DocumentsWFDesigner:{
                        callback.onSuccess(new WFDesignerPage(widget, WFPrototype.MODULE));
                        break;
                    }
                    case TestRunsWFDesigner:{
                        callback.onSuccess(new WFDesignerPage(widget, WFPrototype.TESTRUN));
                        break;
                    }
                    case WorkItem:{
                        callback.onSuccess(new WorkItemPage(widget));
                        break;
                    }
                    case WorkItemPicker:{
                        callback.onSuccess(new WorkItemPickerPage(widget));
                        break;
                    }
                    case TestRun:{
                        callback.onSuccess(new TestRunPage(widget));
                        break;
                    }
                    case Plan:{
                        callback.onSuccess(new PlanPage(widget));
                        break;
                    }
                    case WRDesigner:{
                        callback.onSuccess(new WRDesignerPage(widget));
                        break;
                    }
                    // From here on, most cases are JSWikiPage instances keyed by a path. For
                    // example, FormPage gives new JSWikiPage("administration/form", FormPage).
                    case FormPage:{
                        callback.onSuccess(new JSWikiPage("administration/form", widget));
                        break;
                    }
                    case FormMenusPage:{
                        callback.onSuccess(new JSWikiPage("administration/formmenus", widget));
                        break;
                    }
                    case SearchPage:{
                        callback.onSuccess(new SearchPage(widget));
                        break;
                    }
                    case NotificationsPage:{
                        callback.onSuccess(new JSWikiPage("administration/notifications", widget));
                        break;
                    }
                    case NotificationConfig:{
                        callback.onSuccess(new JSWikiPage("administration/notificationsettings", widget));
                        break;
                    }
                    case FormFilterPage:{
                        callback.onSuccess(new JSWikiPage("administration/formfilter", widget));
                        break;
                    }
                    case PlanningPage:{
                        callback.onSuccess(new JSWikiPage("administration/planning", widget));
                        break;
                    }
                    case LinkingPage:{
                        callback.onSuccess(new JSWikiPage("administration/linking", widget));
                        break;
                    }
                    case TopicViewPage:{
                        callback.onSuccess(new JSWikiPage("administration/topicview", widget));
                        break;
                    }
                    case TopicConfigurationPage:{
                        callback.onSuccess(new JSWikiPage("administration/topicconfiguration", widget));
                        break;
                    }
                    case FormLayoutPage:{
                        callback.onSuccess(new JSWikiPage("administration/formlayout", widget));
                        break;
                    }
                    case LanguagesPage:{
                        callback.onSuccess(new JSWikiPage("administration/languages", widget));
                        break;
                    }
                    case LanguagePage:{
                        callback.onSuccess(new JSWikiPage("administration/language", widget));
                        break;
                    }
                    case LinkedMenuPage:{
                        callback.onSuccess(new JSWikiPage("administration/linkedmenu", widget));
                        break;
                    }
                    case LinkingMenuPage:{
                        callback.onSuccess(new JSWikiPage("administration/linkingmenu", widget));
                        break;
                    }
                    case RepositoriesPage:{
                        callback.onSuccess(new JSWikiPage("administration/repositories", widget));
                        break;
                    }
                    case RepositoryPage:{
                        callback.onSuccess(new JSWikiPage("administration/repository", widget));
                        break;
                    }
                    case ReadOnlyPage:{
                        callback.onSuccess(new JSWikiPage("administration/readonly", widget));
                        break;
                    }
                    case ReadOnlyFieldsPage:{
                        callback.onSuccess(new JSWikiPage("administration/readonlyfields", widget));
                        break;
                    }
                    case RepoAM:{
                        callback.onSuccess(new RepoAMPage(widget));
                        break;
                    }
                    case Perms:{
                        callback.onSuccess(new PermsPage(widget));
                        break;
                    }
                    case SchedulerPage:{
                        callback.onSuccess(new JSWikiPage("administration/scheduler", widget));
                        break;
                    }
                    case CalculatedFields:{
                        callback.onSuccess(new JSWikiPage("administration/calculatedfields", widget));
                        break;
                    }
                    case CalculatedFieldsDetail:{
                        callback.onSuccess(new JSWikiPage("administration/calculatedfieldsdetail", widget));
                        break;
                    }
                    case AutoCreate:{
                        callback.onSuccess(new JSWikiPage("administration/autocreate", widget));
                        break;
                    }
                    case UserAccountVault:{
                        callback.onSuccess(new JSWikiPage("administration/useraccountvault", widget));
                        break;
                    }
                    // ProjectTemplates is served by WRProjectTemplates, so the class used here
                    // does not follow the constant's name.
                    case ProjectTemplates:{
                        callback.onSuccess(new WRProjectTemplates(widget));
                        break;
                    }
                    // The constant ExportTemplates and the imported class ExportTemplates share a
                    // name. In this new expression the class is meant, and it receives false here
                    // and true for TestExportTemplates.
                    case ExportTemplates:{
                        callback.onSuccess(new ExportTemplates(widget, false));
                        break;
                    }
                    case TestExportTemplates:{
                        callback.onSuccess(new ExportTemplates(widget, true));
                        break;
                    }
                    case NotificationLayoutsPage:{
                        callback.onSuccess(new JSWikiPage("administration/notificationlayouts", widget));
                        break;
                    }
                    case NotificationLayoutsDetailPage:{
                        callback.onSuccess(new JSWikiPage("administration/notificationlayoutsdetail", widget));
                        break;
                    }
                    // Paths are not derived from constant names. LDAPConfiguration uses
                    // administration/ldapsync and NotificationConfig uses
                    // administration/notificationsettings, so each string has to be read from its
                    // case rather than computed.
                    case LDAPConfiguration:{
                        callback.onSuccess(new JSWikiPage("administration/ldapsync", widget));
                        break;
                    }
                    case TestingConfiguration:{
                        callback.onSuccess(new JSWikiPage("administration/testingconfiguration", widget));
                        break;
                    }
                    case AutoassignmentForm:{
                        callback.onSuccess(new JSWikiPage("administration/autoassignmentform", widget));
                        break;
                    }
                    case AutoassignmentDetail:{
                        callback.onSuccess(new JSWikiPage("administration/autoassignmentdetail", widget));
                        break;
                    }
                    case License:{
                        callback.onSuccess(new JSWikiPage("administration/license", widget));
                        break;
                    }
                    case DefaultProjectFavoritesShortcuts:{
                        callback.onSuccess(new JSWikiPage("administration/defaultProjectFavoritesShortcuts", widget));
                        break;
                    }
                    case DefaultGroupFavoritesShortcuts:{
                        callback.onSuccess(new JSWikiPage("administration/defaultGroupFavoritesShortcuts", widget));
                        break;
                    }
                    case VariantsAdministration:
                    {
                        callback.onSuccess(new VariantsAdministrationPage(widget));
                        break;
                    }
                    case DoorsConnector:
                    {
                        // This case does not construct a page with the constant. It passes
                        // whatever the static createWizard() factory returns straight to
                        // onSuccess.
                        callback.onSuccess(DoorsImportWizard.createWizard());
                        break;
                    }
                    // OslcFriendsAdministration and OslcServiceProvidersAdministration get
                    // dedicated page classes. OslcSemanticsAdministration and
                    // OslcMappingAdministration are JSWikiPage paths under administration/oslc/.
                    case OslcFriendsAdministration:
                    {
                        callback.onSuccess(new OslcFriendsAdministrationPage(widget));
                        break;
                    }
                    case OslcSemanticsAdministration:
                    {
                        callback.onSuccess(new JSWikiPage("administration/oslc/semantics", widget));
                        break;
                    }
                    case OslcMappingAdministration:
                    {
                        callback.onSuccess(new JSWikiPage("administration/oslc/mapping", widget));
                        break;
                    }
                    case OslcServiceProvidersAdministration:
                    {
                        callback.onSuccess(new OslcServiceProvidersAdministrationPage(widget));
                        break;
                    }
                    // The last case. A new constant that calls this helper needs a case added to
                    // this switch; otherwise the switch ends without calling either callback
                    // method.
                    case ResourceTraceabilityAdministration:
                    {
                        callback.onSuccess(new JSWikiPage("administration/resourcetraceability", widget));
                        break;
                    }
                }                
            }
            
            // Relays a fragment load failure for every tracker or administration page. Nothing has
            // been constructed when this runs.
            public void onFailure(Throwable reason) {
                callback.onFailure(reason);
            }
        });
    }
    
    /**
     * Serves only JSCustomSearch. Because the helper knows its single page, it takes no constant
     * and needs no switch.
     */
    protected static void createCustomSearcPageWidget(final ICallback callback) {
        GWT.runAsync(new RunAsyncCallback() {
            public void onSuccess() {
                // The constant is named explicitly because this helper has no widget parameter, so
                // the result is a JSCustomSearchPage tied to JSCustomSearch.
                callback.onSuccess(new JSCustomSearchPage(JSPageWidgetEnum.JSCustomSearch));
            }
            
            public void onFailure(Throwable reason) {
                callback.onFailure(reason);
            }
        });
    }
    
    /**
     * Serves only RepoBrowser. It is built the same way as the custom search helper but behind its
     * own runAsync call.
     */
    protected static void createRepoBrowserPageWidget(final ICallback callback) {
        GWT.runAsync(new RunAsyncCallback() {
            public void onSuccess() {
                // RepoBrowserPage is loaded through this separate runAsync call, not the tracker
                // and administration split point, even though its package matches other project
                // pages built there.
                callback.onSuccess(new RepoBrowserPage(JSPageWidgetEnum.RepoBrowser));
            }
            
            public void onFailure(Throwable reason) {
                callback.onFailure(reason);
            }
        });
    }

}
