/*
 * Assembles an InitData object holding the current user, localization strings, licence texts,
 * product and repository details, feature flags from the tracker, test management, reports and
 * administration policies, and UI settings from system properties and Configuration. Platform
 * services are looked up into static fields when the class is initialized, while the index
 * database is set by a nested holder that the global Guice injector fills when getInitData first
 * runs. Custom searches come from the repository configuration under CONFIG_ID, and
 * isHistoryCreatorRunning reports on that injected database. The remaining static methods pass
 * product version data through from BootPlugin.
 */
package com.cydevia.portal.internal.server.navigation;

import com.google.inject.Inject;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.portal.web.server.JSErrorReportingServiceImpl;
import com.cydevia.alm.projects.web.server.HatService;
import com.cydevia.alm.reports.server.ReportsPolicy;
import com.cydevia.alm.shared.SharedConfigProperties;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITestManagementPolicy;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementConfiguration;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementService;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.server.diagrams.internal.DiagramEditorsRegistry;
import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.portal.internal.shared.navigation.CustomSearchInfo;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.shared.localization.ILocalizationProvider;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.index.IDb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class InitDataProvider {

    /**
     * Platform services are looked up once at class initialization and shared by all static
     * methods.
     */
    protected static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(
            ISecurityService.class);

    protected static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(
            ITrackerService.class);

    protected static IRepositoryConfigService repositoryConfigService = (IRepositoryConfigService) PlatformContext
            .getPlatform().lookupService(IRepositoryConfigService.class);
    protected static IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);

    protected static IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext
            .getPlatform().lookupService(IAdministrationPolicy.class);

    private static IVariantManagementService variantManagementService = (IVariantManagementService) PlatformContext.getPlatform().lookupService(IVariantManagementService.class);

    // set through DbProvider by the global injector
    protected static IDb db;

    /**
     * Holder whose single instance is created when the class is first used; its constructor asks
     * the global Guice injector to inject its members, which calls setDB and stores the database
     * in InitDataProvider.db.
     */
    private static final class DbProvider {

        @NotNull
        private static final DbProvider INSTANCE = new DbProvider();

        private DbProvider() {
            GuicePlatform.getGlobalInjector().injectMembers(this);
        }

        @Inject
        public void setDB(@NotNull IDb db) {
            InitDataProvider.db = db;
        }

        /**
         * Only forces the holder to initialize, so the injection runs once; later calls return the
         * same instance and do nothing else.
         */
        @NotNull
        public static DbProvider init() {
            return INSTANCE;
        }

    }

    @NotNull
    protected static String supportContact = CydeviaProperties.SUPPORT_CONTACT;

    /**
     * Configuration id under which custom searches are read from the repository configuration
     * service in the global "default" context.
     */
    private static final String CONFIG_ID = "com.cydevia.custom_search";

    private InitDataProvider() {
    }

    public static InitData getInitData() {
        // Must run before anything reads db; until the first getInitData call db stays null.
        DbProvider.init();
        InitData result = new InitData();
        // Boolean.getBoolean is true only when the named system property exists and equals "true"
        // ignoring case, so an absent property gives false; the same holds for the other flags
        // read this way below.
        result.debug = Boolean.getBoolean("debug");
        // The current security user is mapped to its tracker user and converted into a JSUser; its
        // name is used again below for the approval comments.
        JSUser user = (JSUser) PObjectDataProvider.transformInstance(trackerService.getTrackerUser(securityService
                .getCurrentUser()), null, false, null, null, true, false, null);
        result.user = user;
        JSErrorReportingServiceImpl.fillErrorReportData(result);
        result.supportContact = supportContact;
        result.uiCustomizationData = UICustomizationDataProvider.getUserData();
        ILocalizationProvider localizationServiceImpl = Localization.provider;
        // The provider's map for the thread locale is copied into a LinkedHashMap, keeping its
        // iteration order.
        result.localizationData = new LinkedHashMap<String, String>(localizationServiceImpl
                .getLocalizationMapForLocale(localizationServiceImpl.getThreadLocale()));
        ITrackerPolicy trackerPolicy = trackerService.getTrackerPolicy();
        // Hats are copied into a new list, and the default hat is resolved for the current user.
        result.definedHats = new ArrayList<>(HatService.getDefinedHats());
        result.defaultHat = HatService.getDefaultHatForCurrentUser(null);
        result.canUseTimeMatrix = trackerPolicy.canUseTimeMatrix();
        result.canUsePDI = trackerPolicy.canUsePDI();
        result.canUseTrMatrix = trackerPolicy.canUseTrMatrix();
        result.canUseWorkReport = trackerPolicy.canUseWorkReport();
        result.canUseTreeTable = trackerPolicy.canUseTreeTable();
        result.canUseTreeTableExport = trackerPolicy.canUseTreeTableExport();
        result.canUseMultiEdit = trackerPolicy.canUseMultiEdit();
        result.canUseTreeMultiEdit = trackerPolicy.canUseTreeMultiEdit();
        result.canUseLiveDocButtons = trackerPolicy.canUseLiveDocsButtons();
        result.canBrowseLiveDocs = trackerPolicy.canUseLiveDocs();
        result.canUseModules = trackerPolicy.canUseModules();
        result.canReadDocuments = trackerPolicy.canReadDocuments();
        result.canUseRichPages = trackerPolicy.canUseRichPages();
        result.canUsePlans = trackerPolicy.canUsePlans();
        result.canUseCalendarEditor = trackerPolicy.canUseCalendarEditor();
        // A new accessor is created on each call to reach the testing service's policy.
        ITestManagementPolicy testPolicy = new TestManagementServiceAccessor().getTestingService().getPolicy();
        result.canUseTestManagement = testPolicy.canUseTestManagement();
        result.canModifyTestRuns = testPolicy.canModifyTestRuns();
        result.canUseTestParametersInTestSteps = testPolicy.canUseTestParametersInTestSteps();
        result.canUsePercentualAssignment = trackerPolicy.canUsePercentualAssignement();
        result.canUseLiveplan = ReportsPolicy.getPolicy().canUseLiveplan();
        result.canCreateProject = administrationPolicy.canCreateProject();
        result.canModifyWorkItems = trackerPolicy.canModifyWorkitems();
        result.canUseVariantManagement = trackerPolicy.canUseVariantManagement();
        // When no licence info is available the licence fields are left unset.
        LicenseInfo licenseInfo = LicenseInfo.getLicenseInfo();
        if (licenseInfo != null) {
            result.licenseText = licenseInfo.getLicensingMessage();
            result.licenseToolTip = licenseInfo.getLicensingToolTip();
            result.licenseCustomer = licenseInfo.getLicensingCustomer();
            result.licenseExpirationWarningHtml = licenseInfo.getLicenseExpirationWarningHtml();
            result.licensePurchaseInfoHtml = licenseInfo.getLicensePurchaseHtml();
        }
        result.productName = BootPlugin.getCydeviaProductName();
        result.productNameHTML = BootPlugin.getCydeviaProductNameHtml();
        result.productLink = BootPlugin.getCydeviaProductLink();
        result.hasModifyPermission = administrationPolicy.canModify(null);
        // The custom search list is copied; getCustomSearchConfig never returns null.
        result.customSearches = new ArrayList<CustomSearchInfo>(getCustomSearchConfig());
        result.disableKeyboardShortcuts = Boolean.getBoolean("disableKeyboardShortcuts");
        result.dontRememberLastURL = Boolean.getBoolean("dontRememberLastURL");
        result.defaultURLHash = System.getProperty("defaultURLHash");
        result.canUseEarlyAdoption = Boolean.getBoolean("early.adoption");
        result.useDecimalHoursDurationFormat = Duration.useDecimalHoursDurationFormat;
        result.dontUseSmartDecimalHoursDurationFormatParsing = Duration.dontUseSmartDecimalHoursDurationFormatParsing;
        result.hoursPerDay = Duration.hoursPerDay;
        result.canUseImport = trackerPolicy.canUseImport();
        result.canUseExport = trackerPolicy.canUseExport();
        result.disableTableIdDecoration = Boolean.getBoolean("disableTableIdDecoration");
        result.currentSlave = ProjectTreeProvider.getCurrentSlave();
        result.canCancelJobs = Boolean.getBoolean("showJobCancelButton");
        result.recentlyVisited = ProjectTreeProvider.getRecentlyVisited();
        // Integer.getInteger falls back to 20 and 3000 when the property is missing or not a valid
        // integer.
        result.bulkEditLimit = Integer.getInteger("bulkEditLimit", 20);
        result.loadAllLimit = Integer.getInteger("loadAllLimit", 3000);
        
        // The secure approvals flag comes from Configuration, not from a system property.
        result.secureApprovals = Configuration.getInstance().ui().secureApprovals();
        // Values from system properties take precedence over the localized default comment texts.
        result.secureApprovalsComment = System.getProperty("secure.approvals.comment", Localization
                .getString("dialog.secure.comment"));
        result.secureApprovalsCommentOnBehalfOf = System.getProperty("secure.approvals.comment.onBehalfOf", Localization
                .getString("dialog.secure.comment.onBehalfOf"));

        // The user's name fills the placeholder, or the unresolvable label when the name is null;
        // String.replace substitutes every "$user" occurrence, so "approved by $user" for user
        // "admin" becomes "approved by admin".
        String userName = result.user.getName();
        if (userName == null) {
            userName = result.user.getUnresolvableLabel();
        }
        result.secureApprovalsComment = result.secureApprovalsComment.replace("$user", userName);
        result.secureApprovalsCommentOnBehalfOf = result.secureApprovalsCommentOnBehalfOf.replace("$user", userName);
        result.baseURL = NotificationHTMLBuilder.BASE_URL;
        result.disableDiscardChangesDialog = Boolean.getBoolean("disableDiscardChangesDialog");

        result.showExternalized = com.cydevia.platform.i18n.Localization.isShowExternalized();

        // Defaults to 10 headings when the property is missing or not an integer.
        result.dleHeadingLimit = Integer.getInteger("com.cydevia.tracker.defaultNumberOfHeadings", 10);

        result.gravatarEnabled = Boolean.getBoolean("com.cydevia.alm.ui.gravatar.enabled");
        result.showOutlineNumberBeforeTitle = JSWorkItem.showOutlineNumberBeforeTitle;

        // Lists the diagram editors known to DiagramEditorsRegistry in the form placed into the
        // result.
        result.diagramEditors = DiagramEditorsRegistry.getInstance().getJSEditors();
        
        // Repository URLs are taken from the repository registered as "default", both the plain
        // URI and the one meant for the UI.
        IRepositoryInfo info = repositoryService.getRepository("default");
        result.repositoryUrl = info.getRepositoryUri().toString();
        result.repositoryUrlUI = info.getRepositoryUriForUI().toString();
        
        result.placeCommentsDirectly = Boolean.getBoolean("com.cydevia.placeCommentsDirectly");
        
        // Unlike the Boolean.getBoolean flags this one defaults to true: Boolean.valueOf receives
        // "true" when the property is absent and gives false only for another value.
        result.hideMigrationTestStepsButton = Boolean.valueOf(System.getProperty("com.cydevia.hideMigrationTestStepsButton", "true"));
        
        result.logoURL = System.getProperty("com.cydevia.logoURL");
        
        result.configProperties = readConfigProperties();
        result.announcementsEnabled = Boolean.getBoolean("com.cydevia.announcements.enabled");
        result.prioritizationModeField = System.getProperty("prioritizationModeField");
        
        result.canUseRif11a = trackerPolicy.canUseRif11a();
        
        result.variantManagementProperties = readVariantProperties();
        result.allowLinkingWorkItemByOutlineNumber = ObjectHelper.getBoolean(System.getProperty("com.cydevia.tracker.allowLinkingWorkItemByOutlineNumber"), true);
        
        // param not to be set < 1, should have a sane default
        result.maxRenderedItemsInCombo = Math.max(ObjectHelper
                .getInt(System.getProperty("com.cydevia.ui.maxRenderedItemsInCombo"), 100), 1);
		// Read with a default of 5000; unlike the combo limit above, where a configured 0 or -5
		// becomes 1 through Math.max, this value is not clamped.
		result.maxReferencedWorkItemsForInsert = ObjectHelper.getInt(System.getProperty("com.siemens.cydevia.ui.maxReferencedWorkItemsForInsert"), 5000);

        result.cssListStyle = Configuration.getInstance().ui().listStyle().getStyle();

        return result;
    }

    /**
     * Collects five variant management settings under fixed property keys; the sort flag is stored
     * as the string "true" or "false".
     */
    private static StrictMap<String, String> readVariantProperties() {
        IVariantManagementConfiguration vmConfig = variantManagementService.getConfiguration();
        StrictMap<String, String> result = new StrictMapImpl<String, String>();
        result.put("com.cydevia.variants.variantType", vmConfig.getVariantType());
        result.put("com.cydevia.variants.featureType", vmConfig.getFeatureType());
        result.put("com.cydevia.variants.variationTypeField", vmConfig.getVariationTypeField());
        result.put("com.cydevia.variants.featureModelStructureRole", vmConfig.getFeatureModelStructureRole());
        result.put("com.cydevia.variants.featureSelection.sortByOutlineNumber", String.valueOf(vmConfig.isSortByOutlineNumber()));
        return result;
    }

    /**
     * Returns true whenever db is still null, that is before DbProvider has injected it, or when
     * history is not available; it returns false only when db is set and reports history as
     * available.
     */
    public static boolean isHistoryCreatorRunning() {
        if (db != null && db.isHistoryAvailable()) {
            return false;
        } else {
            return true;
        }
    }

    @NotNull
    private static StrictMap<String, String> readConfigProperties() {
        StrictMap<String, String> result = new StrictMapImpl<String, String>();
        for (String propName : SharedConfigProperties.ALLOWED_PROPERTIES) {
            String value = System.getProperty(propName);
            if (!StringUtils.isEmptyTrimmed(value)) {
                result.put(propName, value);
            }
        }
        result.put("com.cydevia.ui.defaultQuery", Configuration.getInstance().ui().defaultQuery());
        return result;
    }

    public static String getCydeviaVersionName() {
        return BootPlugin.getCydeviaVersionName();
    }

    public static String getCydeviaVersion() {
        return BootPlugin.getCydeviaVersion();
    }

    public static String getBuildId() {
        return BootPlugin.getCydeviaBuildNumber();
    }

    public static String getProductNameHtml() {
        return BootPlugin.getCydeviaProductNameHtml();
    }

    public static List<CustomSearchInfo> getCustomSearchConfig() {

        IContextId globalContextId = ContextId.getGlobalContextId("default");
        List<CustomSearchInfo> result = (List) repositoryConfigService.getReadConfiguration(CONFIG_ID,
                globalContextId).getData();
        // When the configuration has no data an empty list is returned so callers can iterate
        // without a null check; otherwise the list from getData is returned as is.
        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

}
