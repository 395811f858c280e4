/*
 * Holds per-session startup data sent to the client in one serializable object: user and hats,
 * product and license texts, feature flags, limits and settings. A single client-wide instance is
 * kept in a static field. getInstance returns null until setInstance has been called, so readers
 * must run after initialization. nodeId and dbHistoryRunning are static, so they live outside any
 * serialized instance.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.ui.shared.ProjectData;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * InitData contains information that is required for application initialization and does not
 * change during session of one user
 */
public class InitData implements IsSerializable
{
   /**
    * This is only a name; this class never sends or listens for the message itself.
    */
   public static final String MESSAGE_CURRENT_USER_CHANGED = "currentUserChanged";
   
   /**
    * Static, so assigning it affects every reader of the class, and it is not among the serialized
    * object's fields.
    */
   public static String nodeId;
   public static boolean dbHistoryRunning;
   public JSUser user; 
   public ArrayList<JSHat> definedHats;
   public String defaultHat;
   public String cydeviaVersion;
   public String cydeviaVersionName;
   public String buildID;
   /**
    * Insertion-ordered maps keyed by string, holding UI customization values and localized texts.
    */
   public LinkedHashMap<String, IUICustomizationValue> uiCustomizationData;
   public boolean debug;
   public LinkedHashMap<String, String> localizationData;
   public String errorReportEmail; // if this contain a e-mail address progress error dialog will
   // include this in reports to admin notify link
   public boolean hideErrorDialogs; // if true message dialogs related to the IProgress will be
   // hidden
   public boolean allowSendErrorReport;

   /**
    * Group of license and product strings; each is null unless the sender fills it.
    */
   public String licenseText;
   public String licenseToolTip;
   public String licenseCustomer;
   public String licenseExpirationWarningHtml;
   public String licensePurchaseInfoHtml;
   public String productName;
   public String productNameHTML;
   public String productLink;
   public String userLicense;
   /**
    * Capability flags. Each defaults to false, so any flag the sender leaves unset reads as false.
    */
   public boolean canUseTimeMatrix;
   public boolean canUsePDI;
   public boolean canUseTrMatrix;
   public boolean canUseWorkReport;
   public boolean canUseTreeTable;
   public boolean canUseTreeTableExport; // tree table and 'Export Selected' is licensed
   public boolean canUseImport;
   public boolean canUseExport;
   public boolean canUseLiveDocButtons;
   public boolean canBrowseLiveDocs;
   public String supportContact;
   public boolean canUseLiveplan;
   public boolean canUseMultiEdit;
   public boolean canUseTreeMultiEdit; //Gantt Chart with multi edit (license)
   public boolean canUseModules;
   public boolean canReadDocuments;
   public boolean canUseCalendarEditor; 
   public boolean canUsePercentualAssignment;
   public boolean canCreateProject;
   public boolean canModifyWorkItems; //admin or global role or role with MODIFY on WorkItem
   public boolean canUseTestManagement;
   public boolean canUseRichPages;
   public boolean canUsePlans;
   public boolean canModifyTestRuns; //admin or global role or role with MODIFY on Plan
   public boolean canUseTestParametersInTestSteps;
   public boolean canUseEarlyAdoption;
   public boolean canUseVariantManagement;
   
   /**
    * Search definitions and user display preferences; hoursPerDay is 0 when not sent.
    */
   public ArrayList<CustomSearchInfo> customSearches;
   public boolean disableKeyboardShortcuts;
   public boolean dontRememberLastURL;
   public String defaultURLHash;
   public boolean useDecimalHoursDurationFormat;
   public boolean dontUseSmartDecimalHoursDurationFormatParsing;
   public int hoursPerDay;
   public boolean disableTableIdDecoration;
   
   public JSSlave currentSlave;

   /**
    * Insertion-ordered, so iteration follows the order in which the sender put the scopes in.
    */
   public LinkedHashMap<IScope, ProjectData> recentlyVisited;
   public boolean canCancelJobs;   
   /**
    * Numeric limits that stay 0 when the sender leaves them unset.
    */
   public int bulkEditLimit;
   public int loadAllLimit;
   
   /**
    * Secure approval switches and the comment texts that go with them.
    */
   public boolean secureApprovals;
   public boolean hasSecureActions;
   public String secureApprovalsComment;
   public String secureApprovalsCommentOnBehalfOf;
   public String baseURL;
   public boolean hasModifyPermission;
   public String userAgent;
   public boolean disableDiscardChangesDialog;
   public boolean showExternalized;
   
   public int dleHeadingLimit;
   public boolean gravatarEnabled;
   public boolean showOutlineNumberBeforeTitle;
   public List<JSDiagramEditor> diagramEditors;
   public String repositoryUrl;
   public String repositoryUrlUI;
   
   public boolean placeCommentsDirectly;
   
   public boolean hideMigrationTestStepsButton;
   
   public boolean announcementsEnabled;
   
   public String logoURL;
   public StrictMap<String, String> configProperties;
   public String prioritizationModeField;
   public boolean canUseRif11a;
   public StrictMap<String, String> variantManagementProperties;
   public boolean allowLinkingWorkItemByOutlineNumber;
   
   public int maxRenderedItemsInCombo;
   public int maxReferencedWorkItemsForInsert;
   public String cssListStyle;

   @Nullable
   private static InitData instance;

   public static InitData getInstance() {
      return instance;
   }

   public static void setInstance(@NotNull InitData initData) {
      instance = initData;
   }
}
