/*
 * Serves the server side of a wiki-based administration UI over RPC. It reads a wiki template from
 * the bundle, parses it, and fills each macro node with the data that macro's editor needs. Edited
 * configuration goes back to the repository through the configuration service. Most getters
 * combine a configuration read, a repository existence check and a modify flag from the
 * administration policy. Most saves run inside a TransactionalExecuter, store parsed XML, and
 * return a WikiResultData holding a message plus freshly reloaded macro data, so the client can
 * redraw. The class also covers the wiki index of a space, creation and deletion of spaces and
 * pages, license usage figures and page parameter values. Platform services are looked up once
 * into static fields shared by every instance, and the static wikiStorageAccessor must be assigned
 * before either page-creation method is called.
 */
package com.cydevia.alm.ui.server.wiki;
import com.cydevia.alm.administration.web.internal.server.portlets.LDAPConfigurationPortlet;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.oslc.internal.configuration.OslcMappingConfigurationDataHandler;
import com.cydevia.alm.oslc.internal.configuration.OslcSemanticConfigDataHandler;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceLayout;
import com.cydevia.alm.projects.AutocreateConfig;
import com.cydevia.alm.projects.ILDAPUserSynchronization;
import com.cydevia.alm.projects.ldap.LDAPConfig;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.projects.web.server.HatService;
import com.cydevia.alm.projects.web.server.UsersDataProvider;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpace;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
import com.cydevia.alm.shared.postcommit.PostCommitContextShared;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialogConfiguration;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.IRichPageManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.LinkingConfig;
import com.cydevia.alm.tracker.internal.LanguagesConfiguration;
import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.alm.tracker.model.ILanguageDefinitionsProvider;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.web.internal.server.CreateLinkWIMenuDatahandler;
import com.cydevia.alm.tracker.web.internal.server.EnumerationDataProvider;
import com.cydevia.alm.tracker.web.internal.server.FiltersConfig;
import com.cydevia.alm.tracker.web.internal.server.FiltersDataHandler;
import com.cydevia.alm.tracker.web.internal.server.LayoutDataHandler;
import com.cydevia.alm.tracker.web.internal.server.LocationConfig;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.PDIConfigResolver;
import com.cydevia.alm.tracker.web.internal.server.PDIDataHandler;
import com.cydevia.alm.tracker.web.internal.server.ReadOnlyFieldsConfig;
import com.cydevia.alm.tracker.web.internal.server.ReadOnlyFieldsDataHandler;
import com.cydevia.alm.tracker.web.internal.server.TopicLayoutConfig;
import com.cydevia.alm.tracker.web.internal.server.TopicLayoutDataHandler;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.server.testing.TestingDataServiceImpl;
import com.cydevia.alm.ui.server.wiki.macro.configuration.WorkflowConfigurationHandler;
import com.cydevia.alm.ui.server.wiki.util.AutoAssignXMLProcessor;
import com.cydevia.alm.ui.shared.wiki.ActivationData;
import com.cydevia.alm.ui.shared.wiki.JSCurrentValue;
import com.cydevia.alm.ui.shared.wiki.JSPageParameter;
import com.cydevia.alm.ui.shared.wiki.WikiConfigurationMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiData;
import com.cydevia.alm.ui.shared.wiki.WikiFormFilterMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiIndexData;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.alm.ui.shared.wiki.WikiNewFormMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiNewLanguageMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.WikiXMLEditorMacroData;
import com.cydevia.alm.ui.shared.wiki.autoassign.JSAutoAssignEnumOption;
import com.cydevia.alm.ui.shared.wiki.autoassign.JSAutoAssignRule;
import com.cydevia.alm.ui.shared.wiki.autoassign.WikiAutoAssignData;
import com.cydevia.alm.ui.shared.wiki.autocreate.WikiAutocreateMacroData;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.CalculatedFieldDetailMacroData;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.CalculatedFieldsFormMacroData;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.JSCalculatedFieldsDetailItem;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.JSCalculatedFieldsFormItem;
import com.cydevia.alm.ui.shared.wiki.languages.LanguageInfo;
import com.cydevia.alm.ui.shared.wiki.languages.LanguageTypeInfo;
import com.cydevia.alm.ui.shared.wiki.ldap.WikiLdapSyncMacroData;
import com.cydevia.alm.ui.shared.wiki.ldap.WikiLdapSyncReport;
import com.cydevia.alm.ui.shared.wiki.license.JSLicenseUsage;
import com.cydevia.alm.ui.shared.wiki.license.JSLicenseUsageData;
import com.cydevia.alm.ui.shared.wiki.license.JSLicenseUser;
import com.cydevia.alm.ui.shared.wiki.linking.LinkingMacroData;
import com.cydevia.alm.ui.shared.wiki.notifications.JSNotificationElement;
import com.cydevia.alm.ui.shared.wiki.notifications.JSNotificationEvent;
import com.cydevia.alm.ui.shared.wiki.notifications.JSNotificationTarget;
import com.cydevia.alm.ui.shared.wiki.notifications.NotificationLayoutsMacroData;
import com.cydevia.alm.ui.shared.wiki.notifications.NotificationSettingsMacroData;
import com.cydevia.alm.ui.shared.wiki.notifications.NotificationsMacroData;
import com.cydevia.alm.ui.shared.wiki.planning.PlanningMacroData;
import com.cydevia.alm.ui.shared.wiki.readonly.ReadOnlyItem;
import com.cydevia.alm.ui.shared.wiki.readonly.WikiReadOnlyFieldsMacroData;
import com.cydevia.alm.ui.shared.wiki.repositories.RepositoriesData;
import com.cydevia.alm.ui.shared.wiki.repositories.RepositoryInfo;
import com.cydevia.alm.ui.shared.wiki.repositories.resourcetraceability.RtExecutionMacroData;
import com.cydevia.alm.ui.shared.wiki.scheduler.SchedulerMacroData;
import com.cydevia.alm.ui.shared.wiki.useraccountvault.JSUserAccountVaultItem;
import com.cydevia.alm.ui.shared.wiki.useraccountvault.UserAccountVaultMacroData;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.AddonLicense;
import com.cydevia.platform.internal.GroupLicense;
import com.cydevia.platform.internal.IUsersPool;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.LicenseType;
import com.cydevia.platform.internal.ProductLicense;
import com.cydevia.platform.internal.security.UserAccountVault;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;
import com.cydevia.platform.persistence.calcfields.eval.AverageEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.IEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MaxEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MinEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MultiplyEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.SumEvaluator;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepository;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepositoryConfiguration;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.repository.internal.config.AbstractXStreamDataHandler;
import com.cydevia.platform.repository.internal.config.Config;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.portal.internal.server.navigation.PortalDataProvider;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.internal.shared.navigation.JSPage;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.server.transformer.UserTransformer;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSLicenseType;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.portal.shared.wiki.WikiPage;
import com.cydevia.portal.shared.wiki.WikiParser;
import com.cydevia.portal.shared.wiki.formfilter.FormFilterItem;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.NotificationSettings;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.ModuleReuseDeleteContext;
import com.cydevia.rt.communication.RtServerAccessor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WikiDataServiceImpl extends RPCServlet implements WikiDataService {

    /**
     * Storage hook for wiki page text, held in the static wikiStorageAccessor field. The
     * page-creation methods below call savePageContent with the target project, space, page, title
     * and content, in that order, and call loadPageContent with the source project, space and
     * page.
     */
    public interface WikiStorageAccessor {

        String loadPageContent(String location, String name, String type);

        void savePageContent(String location, String name, String type, @Nullable String content,
                String author);

        void updateWikiPageTitle(@Nullable String location, @Nullable String name,
                @NotNull String title, @Nullable String type);
    }

    private static final String DEFAULT_GROUP_FAVORITES_SHORTCUTS = "defaultGroupFavoritesShortcuts";
    private static final String DEFAULT_PROJECT_FAVORITES_SHORTCUTS = "defaultProjectFavoritesShortcuts";
    private static final String LANGUAGES = "languages";

    private static final String NOTIFICATION_LAYOUTS = "notification-layouts";

    /**
     * Folder, relative to a context's repository location, that holds the notification layout XML
     * files; the layout methods below build their paths and config ids from the same folder name.
     */
    private static final String NOTIFICATIONS_LAYOUT_PATH = ".cydevia/notifications/layout/";

    private static final String DEFAULT_TEMPLATE_CONTENT = "THIS PAGE HAS NO CONTENT YET.\n\nYOU CAN CREATE AND SAVE CONTENT NOW USING THIS EDITOR";

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger
            .getLogger(WikiDataServiceImpl.class);

    /**
     * Platform services are looked up once, when the class is initialised, and shared by every
     * servlet instance; each lookup runs through PlatformContext, so the platform must be up
     * before this class loads.
     */
    private static IDataService dataService = (IDataService) PlatformContext
            .getPlatform().lookupService(IDataService.class);
    private static INotificationEventHandler eventHandler = (INotificationEventHandler) PlatformContext
            .getPlatform().lookupService(INotificationEventHandler.class);
    private static ITrackerService trackerService = (ITrackerService) PlatformContext
            .getPlatform().lookupService(ITrackerService.class);
    private static IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext
            .getPlatform().lookupService(IRepositoryConfigService.class);
    private static IRepositoryService repoService = (IRepositoryService) PlatformContext
            .getPlatform().lookupService(IRepositoryService.class);
    /**
     * Root of the "default" repository. Global configuration files are read relative to it,
     * connections for configuration reads and deletes are opened on it, and it is the base for
     * global wiki spaces.
     */
    private static final ILocation CONFIG_REPO_LOCATION = Location
            .getLocationWithRepository("default", "/");
    private static IContextService contextService = (IContextService) PlatformContext
            .getPlatform().lookupService(IContextService.class);
    private static ICalculatedFieldsService calcFieldsService = (ICalculatedFieldsService) PlatformContext
            .getPlatform().lookupService(ICalculatedFieldsService.class);
    private static IJobSchedulerService schedulerService = (IJobSchedulerService) PlatformContext
            .getPlatform().lookupService(IJobSchedulerService.class);
    /**
     * The only per-instance service. Every macro data object gets its hasModifyPermission flag
     * from canModify; a null context asks about global administration, as used for the scheduler,
     * LDAP and vault settings.
     */
    private IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext
            .getPlatform().lookupService(IAdministrationPolicy.class);
    /**
     * Public static hook used by createPageFromTemplate and createPageFromDefaultTemplate. It has
     * no default value and is used without a null check, so it must be set before page creation is
     * requested.
     */
    public static WikiStorageAccessor wikiStorageAccessor;

    /**
     * Builds the page model for a template path relative to the bundle's webapp/templates folder.
     * The file is read as UTF-8 and its "[name]" placeholders are replaced from parameters. The
     * text is then parsed, and every WikiMacro node in the tree gets its data through
     * fillMacroData before the page is returned.
     */
    @Override
    public WikiData getWikiData(String path, final PortalSiteContext context, LinkedHashMap<String, String> parameters) {
        WikiData data = new WikiData();
        // Load from templates folder
        String wikiSource = "";
        File templatesFolder = new File(BundleHelper.getPath("com.cydevia.alm.ui",
                "webapp/templates"));
        File template = new File(BundleHelper.getPath("com.cydevia.alm.ui",
                "webapp/templates/" + path));
        // Paths that resolve outside the templates folder, for example "../x.wiki", are turned
        // into a FileNotFoundException wrapped in a RuntimeException before any file is opened.
        try {
            if (!isInsideFolder(templatesFolder, template)) {
                throw new RuntimeException(new FileNotFoundException(path));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        InputStream templateStream = null;
        try {
            templateStream = new FileInputStream(template);
            // suckStreamThenClose reads the whole file and closes the stream, so no finally block
            // is needed here; both a missing file and a read error reach the client as a
            // RuntimeException.
            try {
                byte[] suckStreamThenClose = StreamUtils
                        .suckStreamThenClose(templateStream);
                wikiSource = new String(suckStreamThenClose, "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Placeholders are replaced before parsing, so a placeholder inside a macro's parameter
        // list becomes part of the parsed parameters.
        wikiSource = applyParams(wikiSource, parameters);
        WikiParser parser = new WikiParser(wikiSource);
        WikiPage page = parser.parse();
        // The visitor returns true for every node so the walk also descends into nested content,
        // and macros found anywhere in the page get their data.
        page.accept(new WikiNode.IVisitor() {
            @Override
            public boolean visit(WikiNode node) {
                if (node instanceof WikiMacro) {
                    fillMacroData(context, node);
                }
                return true;
            }
        });
        data.page = page;

        return data;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments, so a path that climbs out of
     * the folder is caught. The separator is appended to the folder path so a sibling folder
     * sharing the prefix does not match. Example: folder /a/templates gives the prefix
     * "/a/templates/"; /a/templates2/x.wiki fails and /a/templates/sub/x.wiki passes. The folder
     * itself also fails, because its path lacks the trailing separator.
     */
    private static boolean isInsideFolder(@NotNull File folder, @NotNull File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Dispatches on the macro name and stores the result in macro.data, which travels to the
     * client with the page. Names not listed leave data unset. Most cases turn the page scope into
     * a context id first, so global pages and project pages read their own configuration.
     */
    protected void fillMacroData(@NotNull PortalSiteContext context, @NotNull WikiNode node) {
        WikiMacro macro = (WikiMacro) node;
        switch (macro.getName()) {
        case "autoassignment-detail":
        case "autoassignment-form": {
            // Without parameters the macro means a new rule: ruleIndex stays -1 and addBelow stays
            // false. With anonymous parameters ["3", "true"], ruleIndex becomes 3 and addBelow
            // becomes true. A non-numeric first parameter makes Integer.parseInt throw
            // NumberFormatException.
            int ruleIndex = -1;
            boolean addBelow = false;
            if (macro.getUnparsedParameters() != null
                    && !"".equals(macro.getUnparsedParameters())) {
                String[] parseParametersAsAnnonymous = macro
                        .parseParametersAsAnnonymous();
                ruleIndex = Integer.parseInt(parseParametersAsAnnonymous[0]);
                addBelow = parseParametersAsAnnonymous.length > 1 ? Boolean
                        .parseBoolean(parseParametersAsAnnonymous[1]) : false;
            }
            macro.data = getAutoAssignData(PObjectDataProvider.scopeToContextId(context.getScope()),
                    ruleIndex, addBelow);
            break;
        }
        case "repositories":
            macro.data = getRepositoriesData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        // Anonymous parameters are the repository id and an optional "add under" flag; with no
        // parameters, id stays null and getRepositoryData returns an empty record.
        case "repository": {
            String id = null;
            boolean addUnder = false;
            if (macro.getUnparsedParameters() != null
                    && !"".equals(macro.getUnparsedParameters())) {
                String[] parseParametersAsAnnonymous = macro
                        .parseParametersAsAnnonymous();
                id = parseParametersAsAnnonymous[0];
                addUnder = parseParametersAsAnnonymous.length > 1 ? Boolean
                        .parseBoolean(parseParametersAsAnnonymous[1]) : false;
            }
            RepositoryInfo repositoryData = getRepositoryData(id, addUnder, PObjectDataProvider.scopeToContextId(context.getScope()));
            macro.data = repositoryData;
            break;
        }
        case "ldap-sync":
            macro.data = getLdapSyncData();
            break;
        case "scheduler-start-stop":
            macro.data = getSchedulerStateData();
            break;
        case "xmleditor":
            fillMacroDataForXMLEditor(context, macro);
            break;
        // The five "new..." macros all get the same data: defined views, work item types and the
        // modify flag, from which the client builds its creation form.
        case "newreadonlyfields":
            macro.data = getWikiNewFormMacroData(context);
            break;
        case "newformfilter":
            macro.data = getWikiNewFormMacroData(context);
            break;
        case "new-linking-menu":
            macro.data = getWikiNewFormMacroData(context);
            break;
        case "new-linked-menu":
            macro.data = getWikiNewFormMacroData(context);
            break;
        case "newformlayout":
            macro.data = getWikiNewFormMacroData(context);
            break;
        // Both macros take the view id as first anonymous parameter and the work item type as the
        // named "type" parameter; an absent type arrives as null and the literal "null" is mapped
        // to null further down.
        case "formfilter":
        case "readonlyfields":
            String hatId = macro.parseParametersAsAnnonymous()[0];
            String wiType = macro.parseParametersAsNamed().get("type");
            if ("formfilter".equals(macro.getName())) {
                macro.data = getWikiFormFilterMacroData(hatId, wiType, PObjectDataProvider.scopeToContextId(context.getScope()));
            } else {
                macro.data = getWikiReadOnlyFieldsMacroData(hatId, wiType, PObjectDataProvider.scopeToContextId(context.getScope()));
            }
            break;
        case "calculated-fields-form":
            macro.data = getWikiCalculatedFieldsFormMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "recalc-fields":
            macro.data = getWikiCalculatedFieldsFormMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "calculated-fields-detail":
            String wiName = macro.parseParametersAsAnnonymous()[0];
            String type = macro.parseParametersAsNamed().get("type");
            // The client writes a missing type as the text "null"; both that and an absent
            // parameter mean the configuration shared by all types.
            type = type == null || "null".equals(type) ? null : type;
            macro.data = getWikiCalculatedFieldDetailMacroData(wiName, type, PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "planning":
            macro.data = getWikiPlanningMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "linking":
            macro.data = getWikiLinkingMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        // All named parameters are passed on because the workflow handler reads its own keys from
        // them.
        case "configuration":
            String configurationType = macro.parseParametersAsAnnonymous()[0];
            Map<String, String> params = macro.parseParametersAsNamed();
            macro.data = getWikiConfigurationMacroData(configurationType, context, params);
            break;
        case "autocreate":
            macro.data = getWikiAutocreateMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "notifications":
            macro.data = getWikiNotificationMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "notification-settings":
            macro.data = getWikiNotificationSettingsMacroData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "notification-layouts":
            macro.data = getNotificationLayoutsData(PObjectDataProvider.scopeToContextId(context.getScope()));
            break;
        case "reactivate-cydevia":
            ActivationData activationData = new ActivationData();
            activationData.activationUrl = getActivationLink();
            macro.data = activationData;
            break;
        case "testing-configuration":
            macro.data = new TestingDataServiceImpl().getWikiTestingConfigurationMacroData(
                PObjectDataProvider.scopeToContextId(context.getScope())
            );
            break;
        case "newtopics":
            macro.data = getWikiNewTopicsData(context);
            break;
        case "newlanguage":
            macro.data = getWikiNewLanguageMacroData(context);
            break;
        // "create" and "default" go through Boolean.parseBoolean, so a missing parameter counts as
        // false and the macro edits an existing, non-default language.
        case "language": {
            String id = macro.parseParametersAsAnnonymous()[0];
            String label = macro.parseParametersAsNamed().get("label");
            boolean isCreate = Boolean.parseBoolean(macro.parseParametersAsNamed().get("create"));
            boolean isDefault = Boolean.parseBoolean(macro.parseParametersAsNamed().get("default"));
            macro.data = getWikiLanguageMacroData(context, id, label, isCreate, isDefault);
            break;
        }
        // Carries the page's project id and whether the server accessor reports a configured
        // connection, so the client can decide whether the execute button works.
        case "executeRTConfigurationButton":
            macro.data = new RtExecutionMacroData(context.getScope().getProjectId(),
                    RtServerAccessor.get().isConfigured());
            break;
        case "user-account-vault":
            macro.data = getUserAccountVaultMacroData();
            break;
        default:
            break;
        }
    }

    /**
     * Builds the editor data for one language definition, or for a new one when isCreate is set.
     * The label is chosen as follows: creating a default gives the localized default label,
     * creating another gives the passed label, and editing gives the definition's label, or the
     * default label when the definition is not found. The data has two lists. configuration holds
     * the saved title and description fields per type. availableConfiguration holds the candidate
     * fields for "all types" and for every work item type.
     */
    private WikiMacro.Data getWikiLanguageMacroData(final PortalSiteContext context, String id, String label,
            boolean isCreate, boolean isDefault) {
        LanguageInfo data = new LanguageInfo();
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        ILanguageDefinitionsProvider languageDefinitionProvider = getLanguageDefinitionProvider(contextId);

        ILanguageDefinition languageDefinition = null;
        // When creating, no definition is looked up, so languageDefinition stays null and the
        // saved type configuration is skipped below.
        if (!isCreate) {
            if (isDefault) {
                data.defaultLanguage = true;
                languageDefinition = languageDefinitionProvider.getDefaultLanguageDefinition();
            } else {
                languageDefinition = languageDefinitionProvider.getLanguageDefinition(id);
            }
        }
        String dataLabel = Localization.getString("definition.defaultLanguage");
        if (isCreate) {
            if (!isDefault) {
                dataLabel = label;
            }
        } else if (languageDefinition != null) {
            dataLabel = languageDefinition.getLabel();
        }
        data.label = dataLabel;
        data.id = !isCreate && languageDefinition != null ? languageDefinition.getId() : null;
        data.defaultLanguage = isDefault;
        data.create = isCreate;

        // existConfiguration is true only when editing and the context has its own languages.xml
        // in the portal configuration folder; a new language never counts as existing.
        boolean existInContext = existsConfiguration(contextId, "languages.xml", ".cydevia/portal/");
        data.existConfiguration = !isCreate && existInContext;

        data.hasModifyPermission = administrationPolicy.canModify(contextId);

        IEnumeration typeEnum = dataService.getEnumerationForKey("WorkItem", "type", contextId);
        if (languageDefinition != null) {
            if (data.existConfiguration) {
                Map<String, LanguagesConfiguration.Type> typeDefinitions = languageDefinition.getTypeDefinitions();
                // A null key in the type map stands for all types and is shown as the pseudo
                // option "_allTypes", the same id that transformTypeConfiguration maps back to
                // null when saving.
                for (String typeId : typeDefinitions.keySet()) {
                    final LanguagesConfiguration.Type type = typeDefinitions.get(typeId);

                    LanguageTypeInfo typeInfo = new LanguageTypeInfo();
                    IEnumOption typeOption = null;
                    if (typeId != null) {
                        typeOption = typeEnum.wrapOption(typeId);
                        JSEnumOption jsType = AbstractTransformer.transformEnumValueToJS(typeOption);
                        typeInfo.type = (JSTypeOption) jsType;
                    } else {
                        typeInfo.type = new JSTypeOption("_allTypes",
                                Localization.getString("definition.allTypes"), null);
                    }

                    fillLanguageCustomFields(contextId, type, typeInfo, typeOption);

                    if (data.configuration == null) {
                        data.configuration = new ArrayList<>();
                    }
                    data.configuration.add(typeInfo);
                }
            }
        }

        // A null is put first so the first entry of availableConfiguration stands for all types;
        // each real type follows in enumeration order.
        List allOptions = new ArrayList(typeEnum.getAllOptions());
        allOptions.add(0, null);
        for (ITypeOpt type: (List<ITypeOpt>)allOptions) {
            LanguageTypeInfo typeInfo = new LanguageTypeInfo();
            if (type != null) {
                JSEnumOption jsType = AbstractTransformer.transformEnumValueToJS(type);
                typeInfo.type = (JSTypeOption) jsType;
            } else {
                typeInfo.type = new JSTypeOption("_allTypes",
                        Localization.getString("definition.allTypes"), null);
            }
            // Fields defined for every type come first and type-specific fields are added after
            // them, so a type-specific definition with the same id replaces the general one in the
            // lists below.
            Collection<ICustomField> definedCustomFields = dataService.getCustomFieldsService().getDefinedCustomFields("WorkItem", contextId, null);
            if (type != null) {
                definedCustomFields.addAll(dataService.getCustomFieldsService().getDefinedCustomFields("WorkItem", contextId, type));
            }
            for (Object element : definedCustomFields) {
                ICustomField customField = (ICustomField)element;
                // Only primitive fields are candidates. String fields can hold a title, Text
                // fields can hold a description, and every other type is ignored.
                if (customField.getType() instanceof IPrimitiveType) {
                    IPrimitiveType primitiveType = (IPrimitiveType) customField.getType();
                    String typeName = primitiveType.getTypeName();
                    if ("java.lang.String".equals(typeName)) {
                        // Dropping an earlier entry with the same id first keeps each field id
                        // once per list, with the last definition winning.
                        removeAvailableField(typeInfo.availableTitleFields, customField.getId());
                        typeInfo.availableTitleFields.add(new CustomFieldInfo(
                                customField.getId(),
                                customField.getName(),
                                customField.getDescription(),
                                null,
                                false,
                                null,
                                false));
                    } else if ("com.cydevia.core.util.types.Text".equals(typeName)) {
                        removeAvailableField(typeInfo.availableDescriptionFields, customField.getId());
                        typeInfo.availableDescriptionFields.add(new CustomFieldInfo(
                                customField.getId(),
                                customField.getName(),
                                customField.getDescription(),
                                null,
                                false,
                                null,
                                false));
                    }
                }
            }
            if (data.availableConfiguration == null) {
                data.availableConfiguration = new ArrayList<>();
            }
            data.availableConfiguration.add(typeInfo);
        }
        return data;
    }

    /**
     * Removes every entry with the given id. It goes through the iterator's own remove, which is
     * the only way to drop elements while walking an ArrayList without a
     * ConcurrentModificationException.
     */
    private void removeAvailableField(ArrayList<CustomFieldInfo> availableFields, String id) {
        for (Iterator iterator = availableFields.iterator(); iterator.hasNext();) {
            CustomFieldInfo customFieldInfo = (CustomFieldInfo) iterator.next();
            if (customFieldInfo.id.equals(id)) {
                iterator.remove();
            }
        }
    }

    /**
     * Picks the language definitions that belong to a context. With no project, the global
     * provider is used. With a project, its own provider is used, unless that provider reports
     * itself global; then an empty LanguagesConfiguration(false) is used, so a project without its
     * own definitions shows none. The result is cast to LanguagesConfiguration, so another
     * provider class makes the cast throw ClassCastException.
     */
    private LanguagesConfiguration getLanguageDefinitionProvider(IContextId contextId) {
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        ITrackerProject trackerProject = null;
        ILanguageDefinitionsProvider languageDefinitionProvider = null;
        if (project != null) {
            trackerProject = trackerService.getTrackerProject(project);
            languageDefinitionProvider = trackerProject.getLanguageDefinitionsProvider();
            if (languageDefinitionProvider != null && languageDefinitionProvider.isGlobal()) {
                languageDefinitionProvider = new LanguagesConfiguration(false);
            }
        } else {
            languageDefinitionProvider = trackerService.getGlobalLanguageDefinitionsProvider();
        }
        return (LanguagesConfiguration) languageDefinitionProvider;
    }

    /**
     * Saves one language in a transaction. The context's configuration is loaded for update, or an
     * empty one is started when none exists. A default language changes only the default label. A
     * new language is added, and its generated id is written back into data so the client can
     * address it later. An existing language is found by id. Both get the label and a type map
     * rebuilt from the client's rows. The whole configuration is then saved, and the same data
     * object is returned.
     */
    @Override
    public LanguageInfo saveLanguage(final PortalSiteContext context, final LanguageInfo data) {

        return new TransactionalExecuter<LanguageInfo>() {

            @Override
            public LanguageInfo executeImpl() {

                IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());

                LanguagesConfiguration configurationForUpdate = (LanguagesConfiguration)configService.getConfigurationForUpdate("com.cydevia.languages.config",
                        contextId);

                if (configurationForUpdate == null) {
                    configurationForUpdate = new LanguagesConfiguration(false);
                }

                String id = data.id;
                if (data.defaultLanguage) {
                    configurationForUpdate.setDefaultLanguageDefinitionLabel(data.label);
                } else {
                    ILanguageDefinition languageDefinition;
                    if (data.create) {
                        languageDefinition = new LanguagesConfiguration.Language();
                        configurationForUpdate.addLanguageDefinition(languageDefinition);
                        data.id = languageDefinition.getId();
                    } else {
                        languageDefinition = configurationForUpdate.getLanguageDefinition(id);
                    }
                    languageDefinition.setLabel(data.label);

                    languageDefinition.setTypeDefinitions(transformTypeConfiguration(data.configuration));
                }
                saveLanguageConfiguration(contextId, configurationForUpdate);
                return data;
            }
        }.execute();
    }

    /**
     * Turns the client's type rows into the stored map. Rows flagged as removed are first deleted
     * from the passed list itself, so the caller's list changes. Rows with neither a title nor a
     * description field are skipped. The LinkedHashMap keeps the rows' order, and a later row for
     * the same type overwrites an earlier one. Example: [_allTypes title t1], [bug description
     * d1], [task nothing] gives {null: (t1, null), bug: (null, d1)}.
     */
    private Map<String, LanguagesConfiguration.Type> transformTypeConfiguration(ArrayList<LanguageTypeInfo> configuration) {
        Map<String, LanguagesConfiguration.Type> result = new LinkedHashMap<>();
        for (Iterator<LanguageTypeInfo> iterator = configuration.iterator(); iterator.hasNext();) {
            LanguageTypeInfo languageTypeInfo = iterator.next();
            if (languageTypeInfo.isRemoved()) {
                iterator.remove();
            }
        }
        for (LanguageTypeInfo languageTypeInfo : configuration) {
            if (languageTypeInfo.titleField == null && languageTypeInfo.descriptionField == null) {
                continue;
            }
            String titleField = languageTypeInfo.titleField != null ? languageTypeInfo.titleField.id : null;
            String descriptionField = languageTypeInfo.descriptionField != null ? languageTypeInfo.descriptionField.id : null;
            String key = languageTypeInfo.type != null ? languageTypeInfo.type.id : null;
            if ("_allTypes".equals(key)) {
                key = null;
            }
            result.put(key, new LanguagesConfiguration.Type(titleField, descriptionField));

        }
        return result;
    }

    /**
     * Resolves the stored title and description field ids into display info, looking the fields up
     * for the given type option, or for all types when typeOption is null.
     */
    private void fillLanguageCustomFields(IContextId contextId, LanguagesConfiguration.Type type, LanguageTypeInfo typeInfo, IEnumOption typeOption) {
        transformLanguageCustomField(contextId, type.titleField, typeInfo, typeOption, true);
        transformLanguageCustomField(contextId, type.descriptionField, typeInfo, typeOption, false);
    }

    private void transformLanguageCustomField(IContextId contextId, String field, LanguageTypeInfo typeInfo, IEnumOption typeOption, boolean title) {
        // A type entry may define only one of the two fields; a null id leaves that side of
        // typeInfo unset.
        if (field == null) {
            return;
        }
        ICustomField titleCustomField = dataService.getCustomFieldsService().getCustomField(field, "WorkItem", contextId, typeOption);
        CustomFieldInfo customFieldInfo = new CustomFieldInfo(titleCustomField.getId(), titleCustomField.getName(), titleCustomField.getDescription(), null, false, null, false);
        if (title) {
            typeInfo.titleField = customFieldInfo;
        } else {
            typeInfo.descriptionField = customFieldInfo;
        }
    }

    /**
     * Lists the context's external repository configurations in stored order. A null array from
     * the registry gives an empty list, and configurationExists needs at least one entry.
     */
    private RepositoriesData getRepositoriesData(IContextId contextId) {
        RepositoriesData data = new RepositoriesData();
        IExternalRepositoryConfiguration[] configurations = dataService.getExternalRepositoryProviderRegistry().getConfigurations(contextId);
        if (configurations != null) {
            for (IExternalRepositoryConfiguration repoConfiguration : configurations) {
                RepositoryInfo info = new RepositoryInfo();
                info.id = repoConfiguration.getId();
                info.name = repoConfiguration.getName();
                data.repositories.add(info);
            }
        }
        data.configurationExists = configurations != null && configurations.length > 0;
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }

    /**
     * Loads one repository configuration for the detail view. A null id, or the text "null", gives
     * an empty record. With addBelow, the record also carries the ids already in use and one empty
     * template per provider, so the client can offer a new repository of any kind.
     */
    private RepositoryInfo getRepositoryData(String id, boolean addBelow, IContextId contextId) {
        RepositoryInfo data = new RepositoryInfo();

        if (id != null && !"null".equals(id)) {
            IExternalRepository repository = dataService.getExternalRepositoryProviderRegistry().getRepository(id, contextId);
            if (repository != null) {
                IExternalRepositoryConfiguration configuration = repository.getConfiguration();
                data.id = configuration.getId();
                data.name = configuration.getName();
                data.initializeFrom(configuration);
            }
        }

        data.addBelow = addBelow;
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        data.existConfiguration = existsConfiguration(contextId, "repositories.xml", ".cydevia/repositories/");

        if (addBelow) {
            fillProviderTemplates(data, contextId);
        }
        return data;
    }

    /**
     * Fills parent.existingConfigurations with every configured id. It also fills
     * parent.providerTemplates with one record per provider id, each initialised from that
     * provider's empty configuration.
     */
    private void fillProviderTemplates(RepositoryInfo parent, IContextId contextId) {
        List<IExternalRepositoryProvider> providers = dataService.getExternalRepositoryProviderRegistry().getProviders();
        IExternalRepositoryConfiguration[] configurations = dataService.getExternalRepositoryProviderRegistry().getConfigurations(contextId);
        if (configurations != null) {
            for (IExternalRepositoryConfiguration conf : configurations) {
                parent.existingConfigurations.add(conf.getId());
            }
        }

        for (IExternalRepositoryProvider provider : providers) {
            String providerId = provider.getProviderId();

            RepositoryInfo data = new RepositoryInfo();
            IExternalRepositoryConfiguration configuration = provider.createEmptyConfiguration();
            if ("default".equals(providerId)
                    && parent.existingConfigurations.contains("default")) {
                // no template for the default provider while a default configuration exists
                continue;
            }
            data.initializeFrom(configuration);
            parent.providerTemplates.put(providerId, data);
        }
    }

    /**
     * Runs the save inside a transaction; saveRepository2 does the work and reports through a
     * WikiResultData.
     */
    @Override
    public WikiResultData saveRepository(final RepositoryInfo repositoryData, final String projectId) {
        return new TransactionalExecuter<WikiResultData>() {

            @Override
            public WikiResultData executeImpl() {
                return saveRepository2(repositoryData, projectId);
            }
        }.execute();
    }

    /**
     * Runs the removal inside a transaction and returns the refreshed repository list.
     */
    @Override
    public RepositoriesData removeRepository(final String id, final String projectId) {
        return new TransactionalExecuter<RepositoriesData>() {

            @Override
            public RepositoriesData executeImpl() {
                return removeRepository2(id, projectId);
            }
        }.execute();
    }

    /**
     * Copies the stored array into an ArrayList, because a list from Arrays.asList has a fixed
     * size and cannot remove elements. Every entry with the given id is dropped, and the rest is
     * written back. An unknown id saves the list unchanged.
     */
    protected RepositoriesData removeRepository2(String id, String projectId) {
        IContextId contextId = getContextId(projectId);
        IExternalRepositoryProviderRegistry providerRegistry = dataService.getExternalRepositoryProviderRegistry();
        IExternalRepositoryConfiguration[] configurations = providerRegistry.getConfigurations(contextId);
        ArrayList<IExternalRepositoryConfiguration> confs = new ArrayList<IExternalRepositoryProvider.IExternalRepositoryConfiguration>(Arrays.asList(configurations));
        Iterator<IExternalRepositoryConfiguration> iterator = confs.iterator();
        while (iterator.hasNext()) {
            IExternalRepositoryConfiguration conf = iterator.next();
            if (id.equals(conf.getId())) {
                iterator.remove();
            }
        }
        saveRepoConfigurations(contextId, providerRegistry, confs.toArray(new IExternalRepositoryConfiguration[confs.size()]));
        return getRepositoriesData(contextId);
    }

    /**
     * Runs the reordering inside a transaction and returns the refreshed list.
     */
    @Override
    public RepositoriesData moveRepository(final String id, final String projectId, final boolean up) {
        return new TransactionalExecuter<RepositoriesData>() {

            @Override
            public RepositoriesData executeImpl() {
                return moveRepository2(id, projectId, up);
            }
        }.execute();
    }

    /**
     * Swaps the matching entry with its neighbour above or below and writes the whole list back.
     * Moving the first entry up or the last one down gives an index outside the list, and
     * Collections.swap throws IndexOutOfBoundsException. The loop stops right after the swap, so
     * the iteration does not go on over the changed list.
     */
    protected RepositoriesData moveRepository2(String id, String projectId, boolean up) {
        IContextId contextId = getContextId(projectId);
        IExternalRepositoryProviderRegistry providerRegistry = dataService.getExternalRepositoryProviderRegistry();
        IExternalRepositoryConfiguration[] configurations = providerRegistry.getConfigurations(contextId);
        LinkedList<IExternalRepositoryConfiguration> confs = new LinkedList<IExternalRepositoryProvider.IExternalRepositoryConfiguration>(Arrays.asList(configurations));
        for (IExternalRepositoryConfiguration conf : confs) {
            if (id.equals(conf.getId())) {
                int currentIndex = confs.indexOf(conf);
                Collections.swap(confs, currentIndex, up ? currentIndex - 1 : currentIndex + 1);
                break;
            }
        }
        saveRepoConfigurations(contextId, providerRegistry, confs.toArray(new IExternalRepositoryConfiguration[confs.size()]));
        return getRepositoriesData(contextId);
    }

    /**
     * Saves one repository configuration. In add mode, a new configuration is created from the
     * provider named by the "providerId" value, filled from the client data, and inserted right
     * after the entry whose id matches repositoryData.id. In edit mode, the matching stored
     * configuration is updated in place and the whole array is saved. The response is rebuilt from
     * the configuration just written.
     */
    private WikiResultData saveRepository2(RepositoryInfo repositoryData, String projectId) {
        IContextId contextId = getContextId(projectId);
        IExternalRepositoryProviderRegistry providerRegistry = dataService.getExternalRepositoryProviderRegistry();
        IExternalRepositoryConfiguration[] configurations = providerRegistry.getConfigurations(contextId);

        IExternalRepositoryConfiguration configuration = null;
        if (repositoryData.addBelow) {
            String providerId = (String) repositoryData.values.get("providerId");
            IExternalRepositoryProvider provider = providerRegistry.getProvider(providerId);
            configuration = provider.createEmptyConfiguration();
            repositoryData.persistTo(configuration);
            List<IExternalRepositoryConfiguration> newCons = configurations == null ? new ArrayList<IExternalRepositoryConfiguration>() : Arrays.asList(configurations);
            // When no id matches, refI stays 0 and becomes 1 after the increment. Examples: ids
            // [a, b, c] with reference b give [a, b, new, c]; with an unknown reference they give
            // [a, new, b, c]; an empty list gives [new].
            int refI = 0;
            for (int i = 0; i < newCons.size(); i++) {
                IExternalRepositoryConfiguration conf = newCons.get(i);
                if (conf.getId().equals(repositoryData.id)) {
                    refI = i;
                    break;
                }
            }
            // The list from Arrays.asList cannot grow, so it is copied before inserting.
            ArrayList<IExternalRepositoryConfiguration> newCons2 = new ArrayList<IExternalRepositoryConfiguration>(newCons);
            refI++;
            if (refI >= newCons2.size()) {
                newCons2.add(configuration);
            } else {
                newCons2.add(refI, configuration);
            }
            saveRepoConfigurations(contextId, providerRegistry, newCons2.toArray(new IExternalRepositoryConfiguration[newCons2.size()]));
        } else {
            for (IExternalRepositoryConfiguration repoConfiguration : configurations) {
                if (repositoryData.id.equals(repoConfiguration.getId())) {
                    configuration = repoConfiguration;
                    repositoryData.persistTo(configuration);
                    saveRepoConfigurations(contextId, providerRegistry, configurations);
                }
            }
        }
        WikiResultData result = new WikiResultData();
        result.message = CONFIGURATION_HAS_BEEN_SAVED;

        RepositoryInfo returnData = new RepositoryInfo();
        returnData.id = configuration.getId();
        returnData.name = configuration.getName();
        returnData.initializeFrom(configuration);
        returnData.hasModifyPermission = administrationPolicy.canModify(contextId);
        returnData.existConfiguration = true;
        result.resultData = returnData;
        return result;
    }

    /**
     * Replaces the context's whole repository list with the given array; the array order becomes
     * the stored order.
     */
    private void saveRepoConfigurations(IContextId contextId, IExternalRepositoryProviderRegistry providerRegistry, IExternalRepositoryConfiguration[] configurations) {
        providerRegistry.setConfigurations(configurations, contextId);
    }

    /**
     * Fills data for the XML editor macro, dispatching on its first anonymous parameter. Hat-bound
     * files (form layout, link menus, topics) also read the named "view", "type" and "project"
     * parameters. Unknown kinds leave data unset.
     */
    protected void fillMacroDataForXMLEditor(PortalSiteContext context, WikiMacro macro) {
        String configurationType = macro.parseParametersAsAnnonymous() != null ? macro.parseParametersAsAnnonymous()[0] : null;

        boolean isFormLayout = "form-layout".equals(configurationType);
        boolean isLinkedMenu = "create-linked-menu".equals(configurationType);
        boolean isLinkingMenu = "create-linking-menu".equals(configurationType);
        boolean isTopics = "topics".equals(configurationType);

        if (isFormLayout || isLinkedMenu || isLinkingMenu) {
            String hatId = macro.parseParametersAsNamed().get("view");
            String wiType = macro.parseParametersAsNamed().get("type");
            String projectId = macro.parseParametersAsNamed().get("project");
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());

            // The client writes "no type" as the text "null"; it is mapped to null so the
            // resolvers read the file shared by all types.
            if ("null".equals(wiType)) {
                wiType = null;
            }

            if (isFormLayout) {
                macro.data = getWikiFormLayoutMacroData(hatId, wiType, projectId, contextId);
            } else {
                macro.data = getWikiLinkMenuMacroData(hatId, wiType, projectId, contextId, isLinkedMenu);
            }
        } else if ("notification-layouts".equals(configurationType)) {
            fillMacroDataForNotificationLayouts(macro, configurationType);
        } else if ("scheduler".equals(configurationType)) {
            macro.data = getWikiSchedulerMacroData();
        } else if ("oslc-semantics".equals(configurationType)) {
            macro.data = getWikiOslcSemanticsMacroData();
        } else if ("oslc-mapping".equals(configurationType)) {
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
            macro.data = getWikiOslcMappingMacroData(contextId);
        } else if ("resource-traceability".equals(configurationType)) {
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
            macro.data = getWikiResourcetraceabilityMacroData(contextId);
        } else if ("languages".equals(configurationType)) {
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
            macro.data = getLanguagesMacroData(contextId);
        } else if ("defaultProjectFavoritesShortcuts".equals(configurationType)) {
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
            macro.data = getWikiDefaultProjectFavoritesShortcutsMacroData(contextId);
        } else if ("defaultGroupFavoritesShortcuts".equals(configurationType)) {
            macro.data = getWikiDefaultGroupFavoritesShortcutsMacroData();
        } else if (isTopics) {
            String hatId = macro.parseParametersAsNamed().get("view");
            String projectId = macro.parseParametersAsNamed().get("project");
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
            macro.data = getWikiTopicsMacroData(hatId, projectId, contextId);
        }
    }

    /**
     * Loads the topics XML for one view through the portal resolver, with no work item type. A
     * view without a layout leaves xml null, and fillCommonHatData then adds the project,
     * parameters and existence flags.
     */
    private WikiMacro.Data getWikiTopicsMacroData(String hatId, String projectId, IContextId contextId) {
        WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
        data.type = "topics";
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        String fileName = "topics.xml";
        TopicLayoutConfig layout = (TopicLayoutConfig) PDIConfigResolver.resolveComplexPortalConfig(hatId, null, contextId, fileName, new TopicLayoutDataHandler());
        if (layout != null) {
            data.xml = layout.xmlContent;
        }
        fillCommonHatData(data, hatId, null, projectId, contextId, fileName);
        return data;
    }

    /**
     * Builds a request for one notification layout and sends it through saveXML with xml unset. No
     * XML is given, so nothing is stored and the call only loads the layout detail. The pathToRepo
     * set here is replaced by the one the detail builds.
     */
    protected void fillMacroDataForNotificationLayouts(WikiMacro macro, String configurationType) {
        String filename = macro.parseParametersAsNamed().get("filename");
        WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
        data.params = new LinkedHashMap<String, String>();

        String wiType = macro.parseParametersAsNamed().get("wiType");
        // Both an empty string and "null" mean no type. The type then drops out of the file name:
        // wiType "t" with filename "f" gives ".cydevia/notifications/layout/t-f.xml", while no
        // type gives ".cydevia/notifications/layout/f.xml".
        wiType = !"".equals(wiType) && !"null".equals(wiType) ? wiType : null;
        data.params.put("type", wiType);

        data.type = configurationType;
        data.pathToRepo = new StringBuilder(".cydevia/notifications/layout/").append((wiType == null ? filename : wiType + "-" + filename)).append(".xml").toString();
        String project = macro.parseParametersAsNamed().get("project");
        data.projectId = "null".equals(project) ? null : project;
        data.filename = filename;
        // Modify rights are checked against the global context (null), whatever project the macro
        // runs in.
        data.hasModifyPermission = administrationPolicy.canModify(null);
        WikiXMLEditorMacroData result = (WikiXMLEditorMacroData)saveXML(data).resultData;
        // The info text depends on whether a project is set: a project edit shows the
        // project-configuration hint, a global edit shows the "editing existing configuration"
        // hint.
        if (result.existConfiguration) {
            result.infoMessage = data.projectId != null ? Localization.getString("administration.editProjectConfig")
                    : Localization.getString("administration.editingExistingConfiguration");
        }
        macro.data = result;
    }

    /**
     * Stores the auto-assignment XML for the context and returns the reloaded rules for ruleIndex.
     * A failed save is only logged, so the client gets the unchanged rules back without an error
     * message.
     */
    @Override
    public WikiAutoAssignData saveAutoAssign(final String xml, int ruleIndex, final String projectId) {
        return new TransactionalExecuter<WikiAutoAssignData>() {

            @Override
            public WikiAutoAssignData executeImpl() {
                try {
                    saveXMLToRepo(xml, null, "com.cydevia.alm.tracker.autoassignment", getContextId(projectId));
                } catch (Exception e) {
                    logger.error("Unable to save autoassignment configuration", e);
                }
                return getAutoAssignData(getContextId(projectId), ruleIndex, false);
            }
        }.execute();
    }



	/**
	 * Collects what the auto-assignment editor needs: the assignable users as options, then one
	 * rule per <rule> element of the stored configuration. The users are filled first because
	 * assignee parsing resolves against data.availableUsers. When the configuration document is
	 * missing, the users are returned with an empty rule list.
	 */
	protected WikiAutoAssignData getAutoAssignData(final IContextId context, int ruleIndex, final boolean addBelow) {
		WikiAutoAssignData data = new WikiAutoAssignData();
		data.detailRuleIndex = ruleIndex;
		data.configurationExists = existsConfiguration(context, "autoassignment.xml", ".cydevia/tracker/");
		data.addBelow = addBelow;
		data.hasModifyPermission = administrationPolicy.canModify(context);


		IPObjectList searchInstances = getAssignableUsers(context);
		for (Object object : searchInstances) {
			IUser user = (IUser) object;
			data.availableUsers.add(new JSEnumOption(user.getId(), user.getName(), null));
		}
		
		Document doc = (Document) configService.getConfigurationForUpdate("com.cydevia.alm.tracker.autoassignment", context);
		if (doc == null) {
			return data; // does not exist
		}

		List<Element> ruleElements = DOMHelper.getContainedElements(doc.getDocumentElement(), "rule");
		for (Element ruleElement : ruleElements) {
			JSAutoAssignRule jsRule = new JSAutoAssignRule();
			jsRule.assignees = AutoAssignXMLProcessor.parseAssigneesFrom(ruleElement, data.availableUsers);
			jsRule.conditions = AutoAssignXMLProcessor.parseConditionsFrom(ruleElement);
			data.rules.add(jsRule);
		}

		return data;
	}


	/**
	 * Finds assignable users as the union of the global "assignable" role and the context's
	 * "project_assignable" role; the HashSet drops names found in both. Their ids are joined into
	 * one query, for example "id:u1 OR id:u2", and the matching User objects are fetched sorted by
	 * name. Users whose local id has an empty object name are left out of the query.
	 */
	private IPObjectList getAssignableUsers(final IContextId context) {
		ISecurityService securityService = dataService.getSecurityService();
		Set<String> userNames = new HashSet<String>();
		userNames.addAll(securityService.getUsersForGlobalRole("assignable"));
		userNames.addAll(securityService.getUsersForContextRole("project_assignable", context));

		StringBuffer ids = new StringBuffer();
		boolean first = true;
		for (String userName : userNames) {
			IUser user = trackerService.getProjectsService().getUser(userName);

			if (user.getLocalId().getObjectName() != null && !user.getLocalId().getObjectName().isEmpty()) {
				if (first) {
					first = false;
				} else {
					ids.append(" OR ");
				}
				ids.append("id");
				ids.append(":");
				ids.append(user.getLocalId().getObjectName());
			}
		}
		return dataService.searchInstances("User", ids.toString(), "name");
	}



	/**
	 * Starts or stops the job scheduler outside any transaction. The running state is read after
	 * the attempt, so it shows the real state even when the call failed. On failure the message is
	 * the escaped cause in red. On success it is the localized started or stopped text.
	 */
	@Override
	public WikiResultData startStopScheduler(final boolean startScheduler) {
		
		WikiResultData result = new WikiResultData();
		SchedulerMacroData data = new SchedulerMacroData();

		try {
			if (startScheduler) {
				schedulerService.startScheduler();
			} else {
				schedulerService.stopScheduler();
			}
		} catch (GenericJobException e) {
			logger.error("Unable to start / stop scheduler", e);
			result.message = new StringBuilder("<span style='color:red'>").append(EscapeChars.toDisableTags(ExceptionUtils.getCauseMessage(e))).append("</span>").toString();
		}

		data.running = schedulerService.isSchedulerRunning();
		data.hasModifyPermission = administrationPolicy.canModify(null);

		result.resultData = data;
		String changeStateMessage = (startScheduler) ? Localization.getString("administration.scheduler.started") : Localization.getString("administration.scheduler.stopped");
		result.message = (result.message == null) ? changeStateMessage : result.message;
		return result;
	}


	private SchedulerMacroData getSchedulerStateData() {
		SchedulerMacroData data = new SchedulerMacroData();
		data.running = schedulerService.isSchedulerRunning();
		data.hasModifyPermission = administrationPolicy.canModify(null);
		return data;
	}


	/**
	 * Runs LDAP user synchronization and converts the report for the client. Each user list
	 * becomes a count and a rendered text, and a null list counts as 0. Each message becomes a
	 * LinkedHashSet holding its severity name and then its text, keeping that order.
	 */
	@Override
	public WikiLdapSyncReport synchronizeUsers(final boolean create, final boolean update) {
		ILDAPUserSynchronization.ILDAPUserSynchronizationReport report = trackerService.getProjectsService().getLDAPUserSynchronization().synchronizeUsers(create, update);

		WikiLdapSyncReport clientReport = new WikiLdapSyncReport();
		clientReport.usersCreated = (report.getCreatedUsers() == null) ? 0 : report.getCreatedUsers().size();
		clientReport.usersCreatedText = LDAPConfigurationPortlet.ReportHelper.renderUsers(report.getCreatedUsers());
		clientReport.usersUpdated = (report.getUpdatedUsers() == null) ? 0 : report.getUpdatedUsers().size();
		clientReport.usersUpdatedText = LDAPConfigurationPortlet.ReportHelper.renderUsers(report.getUpdatedUsers());
		clientReport.userNotInLdap = (report.getCydeviaUsersNotInLDAP() == null) ? 0 : report.getCydeviaUsersNotInLDAP().size();
		clientReport.userNotInLdapText = LDAPConfigurationPortlet.ReportHelper.renderUsers(report.getCydeviaUsersNotInLDAP());
		
		if (report.getMessages()!= null){
			for (Object object : report.getMessages()) {
				ILDAPUserSynchronization.Message message = (ILDAPUserSynchronization.Message) object;
				LinkedHashSet<String> m = new LinkedHashSet<String>();
				m.add( ILDAPUserSynchronization.Message.severityToString( message.getSeverity() ));
				m.add(message.getText());
				clientReport.messages.add( m );
			}
		}
		
		

		return clientReport;
	}


	/**
	 * Copies the global LDAP settings into the macro data. The permission is checked against the
	 * global context because LDAP is configured only globally.
	 */
	private WikiLdapSyncMacroData getLdapSyncData() {
		Config config = (Config) configService.getReadConfiguration("ldap", ContextId.getGlobalContextId("default")); //$NON-NLS-1$ //$NON-NLS-2$

		LDAPConfig ldapConfig = (LDAPConfig) config.getData();
		
		WikiLdapSyncMacroData data = new WikiLdapSyncMacroData();
		
		data.enabled = ldapConfig.isEnabled();
		data.allowedForWebservices =  ldapConfig.isAllowedForWebservices();
		data.allowedForESignatures =  ldapConfig.isAllowedForESignatures();
		data.LDAPHost = ldapConfig.getLDAPHost();  
		data.userIdAttribute =  ldapConfig.getUserIdAttribute();  
		data.baseDN = ldapConfig.getBaseDN();
		data.bindDN = ldapConfig.getBindDN();
		data.descriptionMappings = ldapConfig.getDescriptionMappings();
		data.emailMappings = ldapConfig.getEmailMappings();
		data.nameMappings = ldapConfig.getNameMappings();
		data.groupDN = ldapConfig.getGroupDN();
		data.groupMemberAttribute = ldapConfig.getGroupMemberAttribute();
		data.searchFilter = ldapConfig.getSearchFilter();
		data.searchSizeLimit = ldapConfig.getSearchSizeLimit();
		data.searchSubTree = ldapConfig.getSearchSubtree();

		data.hasModifyPermission = administrationPolicy.canModify(null);

		
		return data;
	}

	
	/**
	 * Saves the LDAP XML globally in a transaction. A failure is only logged and leaves the
	 * message null, while the settings are reloaded either way.
	 */
	@Override
	public WikiResultData saveLdapSync(final String xml) {
		return new TransactionalExecuter<WikiResultData>() {
			@Override
			public WikiResultData executeImpl() {
				WikiResultData result = new WikiResultData();
				try {
					saveXMLToRepo(xml, null, "ldap", ContextId.getGlobalContextId("default"));
					result.message = WikiDataServiceImpl.CONFIGURATION_HAS_BEEN_SAVED;
				} catch (Exception e) {
					logger.error("Unable to save XML", e);
				}
				result.resultData = getLdapSyncData();
				return result;
			}
		}.execute();
		
	}

	/**
	 * Loads one notification layout. The config id is "notification_layout_<filename>.xml", and it
	 * is defined on first use; the check and the definition are synchronized on configService so
	 * two requests cannot both define it. The work item type is passed as the configuration
	 * prefix.
	 */
	private WikiXMLEditorMacroData getNotificationLayoutsDetail(final String wiType, final String filename, final String projectId) {
		WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
		data.type = "notification-layouts"; //$NON-NLS-1$
		data.pathToRepo = new StringBuilder(".cydevia/notifications/layout/").append(filename).append(".xml").toString(); // $NON-NLS-1$ //$NON-NLS-2$
		data.filename = filename;
		data.projectId = projectId;
		data.params = new LinkedHashMap<String, String>();
		data.params.put("type", wiType); //$NON-NLS-1$
		IContextId contextId = getContextId(projectId);
		data.hasModifyPermission = administrationPolicy.canModify(contextId);

		String configId = new StringBuilder("notification_layout_").append(filename).append(".xml").toString();
		synchronized (configService) {
			if (!configService.isConfigurationDefined(configId)) {
                configService.defineConfiguration(configId, true, false, data.pathToRepo, new LayoutDataHandler());
			}
		}
		
		// check whether the layout file exists
		data.existConfiguration = existsConfiguration(contextId, filename, ".cydevia/notifications/layout/");
	
		LocationConfig config = (LocationConfig) configService.getReadConfiguration(configId,wiType,contextId).getData();
		// With no stored layout, the global "updated" layout supplies the XML and defaultData is
		// set. This recursion stops after one level, because the inner call asks for "updated"
		// itself, which falls back to a localized notice when it has no data either.
		if (config == null || config.getData() == null) {
			if (!"updated".equals(filename)) {
				data.defaultData = true;
				WikiXMLEditorMacroData defaultData = getNotificationLayoutsDetail(null, "updated", null);
				data.xml = defaultData.xml;
			} else {
				data.xml = Localization.getString("administration.message.defaultXmlTemplateNotExist");
				data.defaultData = false;
			}
		} else {
			// A found layout counts as existing, except for "updated" inside a project, which
			// keeps the result of the repository check above, so an inherited global file is not
			// shown as the project's own.
			if (!filename.equals("updated") || projectId == null) {
				data.existConfiguration = true;
			}
			SourceLayout sourceLayout = (SourceLayout) config.getData();
			data.xml = sourceLayout.xmlContent;
		}
		return data;
	}

	
	/**
	 * Lists the notification layout files of the context inside a transaction. Each file gets a
	 * config id the first time it is seen. Every ".xml" is stripped from each name, so
	 * "bug-updated.xml" is listed as "bug-updated". The work item types are added so the client
	 * can offer type-specific layouts.
	 */
	private WikiMacro.Data getNotificationLayoutsData(final IContextId contextId) {
		return new TransactionalExecuter<WikiMacro.Data>(){

			@Override
			public WikiMacro.Data executeImpl() {
				
				ILocation layoutFolder = contextService.getContextforId(contextId).getLocation().append(".cydevia/notifications/layout/");
				List<String> filenames = new ArrayList<String>();
				List<?> subLocations = repoService.getConnection(CONFIG_REPO_LOCATION).getSubLocations(layoutFolder, false);
				for (Object object : subLocations) {
					ILocation loc = (ILocation) object;
					String filename = loc.getLastComponent();

					String configId = new StringBuilder("notification_layout_").append(filename).toString();
					synchronized (configService) {
						if (!configService.isConfigurationDefined(configId)) {
			                configService.defineConfiguration(configId, true, false, new StringBuilder(".cydevia/notifications/layout/").append(filename).toString(), new LayoutDataHandler());
						}
					}
					filenames.add(filename.replaceAll("\\.xml", ""));
				}


				NotificationLayoutsMacroData data = new NotificationLayoutsMacroData();
				data.filenames = filenames;
				IEnumeration types = dataService.getEnumerationForKey("WorkItem","type",contextId);
				data.wiTypes = AbstractTransformer.transformEnumCollectionToJS(types.getAllOptions());

				data.hasModifyPermission = administrationPolicy.canModify(contextId);

				return data;
			}
			
		}.execute();
	}

	
	/**
	 * Reads the global notification settings for the context. Sender, SMTP host and subject prefix
	 * are trimmed, and a null becomes an empty string so the client never sees null.
	 */
	protected WikiMacro.Data getWikiNotificationSettingsMacroData(final IContextId contextId) {

		NotificationSettings settings = (NotificationSettings) configService.getReadConfiguration("com.cydevia.psvn.notification.settings",contextId).getData();
		NotificationSettingsMacroData result = new NotificationSettingsMacroData();
		result.sender = (settings.getSender() != null) ? settings.getSender().trim() : "";
		result.smtpHost = settings.getSMTPHost() != null ? settings.getSMTPHost().trim() : "";
		result.subjectPrefix = settings.getSubjectPrefix() != null ? settings.getSubjectPrefix().trim() : "";
		result.hasModifyPermission = administrationPolicy.canModify(contextId);
		return result;
	}

	/**
	 * Each child element of the notification targets document is one event rule. The data also
	 * lists every known event and target id as allowed values, and records whether the context has
	 * its own notifications.xml.
	 */
	protected WikiMacro.Data getWikiNotificationMacroData(IContextId contextId) {
		NotificationsMacroData data = new NotificationsMacroData();
		Document cfgDoc = (Document) configService.getReadConfiguration("com.cydevia.psvn.event.notification.targets",contextId).getData();
		Element root = cfgDoc.getDocumentElement();
		List<Element> containedNotificationsElements = getContainedNotificationsElements(root);
		data.elements = transformNotificationsElements(containedNotificationsElements);
		data.allowedTargets = new ListAllowedValues(getAllDefinedTargets());
		data.allowedEvents = new ListAllowedValues(getAllDefinedEvents());
		data.hasModifyPermission = administrationPolicy.canModify(contextId);

		IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
		data.existConfiguration = EnumerationDataProvider.existsConfiguration("notifications.xml", project, ".cydevia/notifications/");
		return data;
	}

	/**
	 * The element's tag name is the event id. Only the listed attributes are copied, each only
	 * when present, so unknown attributes are dropped. The targets come from the element's
	 * children.
	 */
	private ArrayList<IJSListItem> transformNotificationsElements(List<Element> containedNotificationsElements) {
		ArrayList<IJSListItem> result = new ArrayList<IJSListItem>();
		for (Element element : containedNotificationsElements) {
			JSNotificationElement notifEl = new JSNotificationElement();

			JSNotificationEvent event = new JSNotificationEvent(element
					.getTagName());
			notifEl.setEvent(event);
			if (element.hasAttribute("priority")) { //$NON-NLS-1$
				notifEl
						.setValue("priority", element
								.getAttribute("priority")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("statusFrom")) { //$NON-NLS-1$
				notifEl.setValue("statusFrom", element
						.getAttribute("statusFrom")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("statusTo")) { //$NON-NLS-1$
				notifEl.setValue("statusTo", element.getAttribute("statusTo")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("subject")) { //$NON-NLS-1$
				notifEl.setValue("subject", element.getAttribute("subject")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("fields")) { //$NON-NLS-1$
				notifEl.setValue("fields", element.getAttribute("fields")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("exceptFields")) { //$NON-NLS-1$
				notifEl.setValue("exceptFields", element //$NON-NLS-1$
						.getAttribute("exceptFields")); //$NON-NLS-1$
			}
			if (element.hasAttribute("filter")) { //$NON-NLS-1$
				notifEl.setValue("filter", element.getAttribute("filter")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("layout")) { //$NON-NLS-1$
				notifEl.setValue("layout", element.getAttribute("layout")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("roles")) { //$NON-NLS-1$
				notifEl.setValue("roles", element.getAttribute("roles")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (element.hasAttribute("status")) { //$NON-NLS-1$
				notifEl.setValue("status", element.getAttribute("status")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			notifEl.setValue("targets", getTargetElements(element)); //$NON-NLS-1$
			result.add(notifEl);
		}

		return result;
	}

	/**
	 * Copies the event ids into a list and sorts it, so the client gets the allowed events in
	 * alphabetical order.
	 */
	private ArrayList<? extends IJSUIValue> getAllDefinedEvents() {
		ArrayList result = new ArrayList();
		ArrayList ids = new ArrayList();
		for (Iterator iterator = INotificationEvent.EVENT_IDS.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			ids.add(id);
		}

		Collections.sort(ids);

		for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			result.add(new JSNotificationEvent(id));
		}

		return result;
	}

	/**
	 * Same as the event list, but for the target ids known to the notification event handler.
	 */
	private ArrayList<? extends IJSUIValue> getAllDefinedTargets() {
		ArrayList result = new ArrayList();
		ArrayList ids = new ArrayList();
		for (Iterator iterator = eventHandler.getTargets().iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			ids.add(id);
		}

		Collections.sort(ids);

		for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			result.add(new JSNotificationTarget(id));
		}

		return result;
	}

	/**
	 * Direct child elements other than <except> become plain targets. The element children of the
	 * first <except> found anywhere below the event become targets flagged except=true. Example:
	 * <e><user id="a"/><except><user id="b"/></except></e> gives [user a, user b with except].
	 */
	private ArrayList<JSNotificationTarget> getTargetElements(Element eventCfg) {
		NodeList nodes = eventCfg.getChildNodes();
		ArrayList<JSNotificationTarget> result = new ArrayList<JSNotificationTarget>();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if ((node instanceof Element)
					&& !"except".equals(node.getNodeName())) { //$NON-NLS-1$
				JSNotificationTarget target = transformNotificationTarget(node);
				result.add(target);
			}
		}

		NodeList exceptNodes = eventCfg.getElementsByTagName("except"); //$NON-NLS-1$
		if (exceptNodes.getLength() > 0) {
			// Assuming only one
			Node exceptConfig = exceptNodes.item(0);
			NodeList nodesExcept = exceptConfig.getChildNodes();
			for (int i = 0; i < nodesExcept.getLength(); i++) {
				Node node = nodesExcept.item(i);
				if ((node instanceof Element)) {
					JSNotificationTarget target = transformNotificationTarget(node);
					target.setValue("except", true); //$NON-NLS-1$
					result.add(target);
				}
			}
		}
		return result;
	}

	/**
	 * A target is its tag name plus every attribute copied as a name/value pair.
	 */
	private JSNotificationTarget transformNotificationTarget(Node node) {
		Element el = (Element) node;
		JSNotificationTarget target = new JSNotificationTarget(el.getTagName());
		NamedNodeMap attributes = el.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attNode = attributes.item(i);
				String nodeName = attNode.getNodeName();
				String nodeValue = attNode.getNodeValue();
				target.setValue(nodeName, nodeValue);
			}
		}
		return target;
	}

    /**
     * Keeps only element children, skipping text, whitespace and comment nodes, so each returned
     * element is one event rule.
     */
    public static List<Element> getContainedNotificationsElements(Node node) {
        List<Element> ret = new ArrayList<Element>();
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element)n;
                ret.add(e);
            }
        }
        return ret;
    }

    /**
     * Loads the form layout XML for a view and type through the tracker resolver. The modify flag
     * and the common view fields come from the same context.
     */
    protected WikiMacro.Data getWikiFormLayoutMacroData(String hatId, String wiType, String projectId, IContextId contextId) {
        WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
        data.type = "form-layout";
        data.hasModifyPermission =   administrationPolicy.canModify(contextId);
        SourceLayout layout = (SourceLayout) PDIConfigResolver.resolveComplexTrackerConfig(hatId, wiType, contextId, "form-layout.xml", new LayoutDataHandler());
        if (layout != null) {
            data.xml = layout.xmlContent;
        }
        fillCommonHatData(data, hatId, wiType, projectId, contextId, "form-layout.xml");        
        return data;
    }
    
    /**
     * Loads the create-linked or create-linking menu for a view and type. When nothing is
     * configured, or the file is empty, a small example menu is put in its place; its first item
     * is labelled "Parent" for the linked menu and "Child" for the linking menu.
     */
    protected WikiMacro.Data getWikiLinkMenuMacroData(String hatId, String wiType, String projectId, IContextId contextId, boolean linked) {
        WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
        data.type = linked?"create-linked-menu":"create-linking-menu";

        data.hasModifyPermission =  administrationPolicy.canModify(contextId);
        
        String fileName = linked ? "create-linked-menu.xml" : "create-linking-menu.xml";
        CreateLinkWIMenuDatahandler.Data config = (CreateLinkWIMenuDatahandler.Data) PDIConfigResolver.resolveComplexTrackerConfig(hatId, wiType, contextId, fileName, new CreateLinkWIMenuDatahandler());
        if (config != null) {
            data.xml = config.xmlContent;
        }
        if (data.xml == null || data.xml.isEmpty()) {
            data.xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                    + "<menu>\n"
                    + "    <!-- This is an example. -->\n"
                    + "    <item label=\"" + (linked ? "Parent": "Child") + " Work Item\" role=\"parent\"/>\n"
                    + "    <separator/>\n"
                    + "    <item label=\"Other\"/>\n"
                    + "</menu>\n";
        }
        fillCommonHatData(data, hatId, wiType, projectId, contextId, fileName);
        return data;
    }

    

    /**
     * Sets the project, the view and type parameters and the existence flags shared by the
     * view-bound XML editors. An explicit projectId takes the place of the context's project, and
     * an unresolvable project is sent as null. The file name gets the type as prefix. Topics live
     * under the view's portal folder, the others under its tracker folder. Example: view h, type
     * bug and form-layout.xml are checked as bug-form-layout.xml in the hats/h/tracker folder.
     */
    protected void fillCommonHatData(WikiXMLEditorMacroData data, String hatId, String wiType, String projectId, IContextId contextId, String fileName) {
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        if (projectId != null) {
            project = trackerService.getTrackerProject(projectId);
        }
        
        data.projectId = project != null && !project.isUnresolvable()? project.getId(): null;
        
        data.params = new LinkedHashMap<String, String>();
        data.params.put("view", hatId);
        data.params.put("type", wiType);
        
        String fullFileName = (wiType != null? wiType + "-": "") + fileName;
        data.existConfiguration = EnumerationDataProvider.existsConfiguration(fullFileName, project, fileName.startsWith("topics.xml")? ".cydevia/hats/" + hatId + "/portal/" : ".cydevia/hats/" + hatId + "/tracker/");
        // defaultData is the reverse of existConfiguration: the editor shows inherited content
        // when the context has no file of its own.
        data.defaultData = !data.existConfiguration;
    }

    /**
     * Replaces each "[name]" in the text with its value; with {project: P1}, "[project]" becomes
     * "P1". replaceAll treats the id as part of a regular expression and the value as a
     * replacement string, where "$" and "\" have special meaning. A null map leaves the text
     * unchanged.
     */
    private String applyParams(String wikiSource, LinkedHashMap<String, String> parameters) {
        if (parameters == null) {
            return wikiSource;
        }
        for (String paramId: parameters.keySet()) {
            wikiSource = wikiSource.replaceAll("\\[" + paramId + "\\]", parameters.get(paramId));
        }
        return wikiSource;
    }
    
    /**
     * Builds the form filter editor data from the resolved filter configuration: one list for
     * actions and one for states. The existence check uses the type-prefixed file name, with both
     * null and "null" meaning all types.
     */
    protected WikiFormFilterMacroData getWikiFormFilterMacroData(String hatId, String wiType, IContextId contextId) {
        WikiFormFilterMacroData data = new WikiFormFilterMacroData();

        FiltersConfig filtersConfig = PDIConfigResolver.getFiltersConfig(hatId, "null".equals(wiType)? null : wiType, contextId);
        data.actions = getFormFilterItems(filtersConfig, "action");
        data.states = getFormFilterItems(filtersConfig, "state");
        data.hatId = hatId;
        data.typeId = wiType;
        data.hasModifyPermission =  administrationPolicy.canModify(contextId);
        
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        data.existConfiguration = EnumerationDataProvider.existsConfiguration(
                (!(wiType == null || wiType.equals("null"))? wiType + "-" : "") + "form-filter.xml", 
                project, ".cydevia/hats/" + hatId + "/tracker/");
        
        return data;
    }
    
    /**
     * Builds the read-only fields editor data for a view and type; the existence check follows the
     * same naming as the form filter.
     */
    protected WikiReadOnlyFieldsMacroData getWikiReadOnlyFieldsMacroData(String hatId, String wiType, IContextId contextId) {
        WikiReadOnlyFieldsMacroData data = new WikiReadOnlyFieldsMacroData();

        ReadOnlyFieldsConfig readOnlyConfig = PDIConfigResolver.getReadOnlyConfig(hatId, "null".equals(wiType)? null : wiType, contextId);
        data.states = getReadOnlyFieldsItems(readOnlyConfig);
        data.hatId = hatId;
        data.typeId = wiType;
        data.hasModifyPermission =  administrationPolicy.canModify(contextId);
        
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        data.existConfiguration = EnumerationDataProvider.existsConfiguration(
                (!(wiType == null || wiType.equals("null"))? wiType + "-" : "") + "read-only-fields.xml", 
                project, ".cydevia/hats/" + hatId + "/tracker/");
        
        return data;
    }
    
    /**
     * Turns each status into one item holding the status id and its field ids joined by commas, so
     * [a, b] becomes "a,b". A null status map gives an empty list.
     */
    private ArrayList<IJSListItem> getReadOnlyFieldsItems(ReadOnlyFieldsConfig readOnlyConfig) {
        ArrayList<IJSListItem> actions = new ArrayList<IJSListItem>();
        Map actionMap = readOnlyConfig.getStatusMap();
        if (actionMap != null) {
            for (Iterator iterator = actionMap.keySet().iterator(); iterator.hasNext();) {
                String refId = (String)iterator.next();
                ArrayList<String> fieldIds = (ArrayList<String>)actionMap.get(refId);
                String readOnlyString = "";
                for (Iterator iterator2 = fieldIds.iterator(); iterator2.hasNext();) {
                    String readOnly = (String)iterator2.next();
                    readOnlyString += readOnly;
                    if (iterator2.hasNext()) {
                        readOnlyString += ",";
                    }
                }
                ReadOnlyItem action = new ReadOnlyItem(refId, readOnlyString);
                actions.add(action);
            }
        }
        return actions;
    }
    
    /**
     * type "action" reads the action map, any other value reads the status map. Each entry becomes
     * one item with its field names and its read-only fields joined by commas.
     */
    private ArrayList<IJSListItem> getFormFilterItems(FiltersConfig filtersConfig, String type) {
        ArrayList<IJSListItem> actions = new ArrayList<IJSListItem>();
        Map actionMap = "action".equals(type)? filtersConfig.getActionMap() : filtersConfig.getStatusMap();
        if (actionMap != null) {
            for (Iterator iterator = actionMap.keySet().iterator(); iterator.hasNext();) {
                String refId = (String)iterator.next();
                SourceFiltering filtering = (SourceFiltering)actionMap.get(refId);
                
                String readOnlyString = "";
                for (Iterator iterator2 = filtering.getReadOnlyMetaFields().iterator(); iterator2.hasNext();) {
                    String readOnly = (String)iterator2.next();
                    readOnlyString += readOnly;
                    if (iterator2.hasNext()) {
                        readOnlyString += ",";
                    }
                }
                FormFilterItem action = new FormFilterItem(refId, filtering.getFieldNames(), readOnlyString, type);
                actions.add(action);
            }
        }
        return actions;
    }

 
    /**
     * Builds the table of existing configurations of one kind. Languages and workflow return their
     * own data early. For the other kinds there is one row per view that has the file, and, except
     * for topics, one row per work item type that has a type-prefixed file. Row keys are a running
     * counter as text, and the same keys index the edit links and the remove parameters.
     */
    private WikiConfigurationMacroData getWikiConfigurationMacroData(String configurationType, PortalSiteContext context, @Nullable Map<String, String> params) {
        WikiConfigurationMacroData data = new WikiConfigurationMacroData();
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        IProject project = null;
        if (context.getScope().getProjectId() != null) {
            project = trackerService.getTrackerProject(context.getScope().getProjectId());
        }
        boolean isFormFilter = "form-filter".equals(configurationType);
        boolean isFormLayout = "form-layout".equals(configurationType);
        boolean isTopics = "topics".equals(configurationType);
        boolean isLanguages = "languages".equals(configurationType);
        
        String pageName = getConfigurationPageName(configurationType, isFormFilter, isFormLayout);
        if (isLanguages) {
            return getLanguagesConfigurationData(project, contextId);
        }
        if ("workflow".equals(configurationType)) {
            WorkflowConfigurationHandler handler = new WorkflowConfigurationHandler();
            return handler.getWorkflowConfigurationData(contextId, params);
        }
        if (pageName != null) {
            LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
            LinkedHashMap<String, ArrayList<WikiConfigurationMacroData.Value>> rows = new LinkedHashMap<String, ArrayList<WikiConfigurationMacroData.Value>>();
            LinkedHashMap<String, String> editActions = new LinkedHashMap<String, String>();
            LinkedHashMap<String, LinkedHashMap<String, String>> removeParams = new LinkedHashMap<String, LinkedHashMap<String, String>>();
            columns.put("view", Localization.getString("definition.view"));
            if (!isTopics) {
                columns.put("work-item-type", Localization.getString("definition.workItemType"));
            }
            data.columns = columns;
            data.rows = rows;
            data.editLinks = editActions;
            data.removeParams = removeParams;
            data.hasModifyPermission =  administrationPolicy.canModify(contextId);

            ArrayList<JSHat> definedHats = HatService.getAllDefinedHats(contextId);
            int rowId = 0;
            String unspecific = com.cydevia.platform.i18n.Localization.getString("definition.unspecific");
            for (JSHat hat: definedHats) {
                String hatId = hat.getId();
                // The default view has a null id and is stored under "_default", so paths and
                // links use that name.
                if (hatId == null) {
                    hatId = "_default";
                }
                String hatName = hat.getName();
                boolean existsConfiguration = EnumerationDataProvider.existsConfiguration(configurationType + ".xml", 
                        project, ".cydevia/hats/" + hatId + (isTopics? "/portal/" : "/tracker/"));
                if (existsConfiguration) {
                    ArrayList<WikiConfigurationMacroData.Value> values = new ArrayList<WikiConfigurationMacroData.Value>();
                    values.add(new WikiConfigurationMacroData.Value(hat.getName()));
                    if (!isTopics) {
                        values.add(new WikiConfigurationMacroData.Value(unspecific));
                    }
                    rows.put(rowId + "", values);
                    if (isTopics) {
                        editActions.put(rowId + "", "#page:portal/" + pageName + "?hatId=" + hatId + "&hatName=" + hatName);
                    } else {
                        editActions.put(rowId + "", "#page:workitems/" + pageName + "?typeName=" + unspecific + "&typeId=null&hatId=" + hatId + "&hatName=" + hatName);
                    }
                    // The global default view's form filter and form layout cannot be removed;
                    // their row carries a tooltip message where other rows carry remove
                    // parameters.
                    if ("_default".equals(hatId) && project == null && (isFormFilter || isFormLayout)) {
                        LinkedHashMap<String, String> removeRowParams = new LinkedHashMap<String, String>();
                        removeRowParams.put("message", Localization.getString("administration.workItems.cannotRemoveConfiguration.tooltip"));
                        removeParams.put(rowId + "", removeRowParams);
                    } else {
                        LinkedHashMap<String, String> removeRowParams = new LinkedHashMap<String, String>();
                        removeRowParams.put("configurationType", configurationType);
                        removeRowParams.put("typeId", null);
                        removeRowParams.put("hatId", hatId);
                        removeParams.put(rowId + "", removeRowParams);
                    }
                    rowId++;
                }
                // Topics are bound to views only, so the per-type rows are built only for the
                // other kinds.
                if (!isTopics) {
                    IEnumeration types = dataService.getEnumerationForKey("WorkItem", "type", contextId);
                    for (Iterator iter = types.getAllOptions().iterator(); iter.hasNext();) {
                        IEnumOption type = (IEnumOption)iter.next();
                        existsConfiguration = EnumerationDataProvider.existsConfiguration(type.getId() + "-" + configurationType + ".xml", 
                                project, ".cydevia/hats/" + hatId + "/tracker/");
                        if (existsConfiguration) {
                            ArrayList<WikiConfigurationMacroData.Value> values = new ArrayList<WikiConfigurationMacroData.Value>();
                            values.add(new WikiConfigurationMacroData.Value(hat.getName()));
                            values.add(new WikiConfigurationMacroData.Value(type.getName(), type.getProperty("iconURL")));
                            rows.put(rowId + "", values);
                            editActions.put(rowId + "", "#page:workitems/" + pageName + "?typeName=" + type.getName() + "&typeId=" + type.getId() + "&hatId=" + hatId + "&hatName=" + hatName);
                            LinkedHashMap<String, String> removeRowParams = new LinkedHashMap<String, String>();
                            removeRowParams.put("configurationType", configurationType);
                            removeRowParams.put("typeId", type.getId());
                            removeRowParams.put("hatId", hatId);
                            removeParams.put(rowId + "", removeRowParams);
                            rowId++;
                        }
                    }
                }
            }
        }
        return data;
    }
    
    /**
     * Builds the language table. Globally, and for a project with its own definitions, every
     * definition gets a row, with the default first. When no default exists, row "0" becomes a
     * placeholder that creates one and the counter starts at 1. A project that uses the global
     * definitions gets only the placeholder row.
     */
    private WikiConfigurationMacroData getLanguagesConfigurationData(IProject project, IContextId contextId) {
        WikiConfigurationMacroData data = new WikiConfigurationMacroData();

        LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
        LinkedHashMap<String, ArrayList<WikiConfigurationMacroData.Value>> rows = new LinkedHashMap<String, ArrayList<WikiConfigurationMacroData.Value>>();
        LinkedHashMap<String, String> editActions = new LinkedHashMap<String, String>();
        LinkedHashMap<String, LinkedHashMap<String, String>> removeParams = new LinkedHashMap<String, LinkedHashMap<String, String>>();
        columns.put("label", Localization.getString("definition.label"));
        data.columns = columns;
        data.rows = rows;
        data.editLinks = editActions;
        data.removeParams = removeParams;
        data.hasModifyPermission =  administrationPolicy.canModify(contextId);

            ILanguageDefinitionsProvider languageDefinitionsProvider = null;
            if (project == null) {
                languageDefinitionsProvider = trackerService.getGlobalLanguageDefinitionsProvider();
            } else {
                ITrackerProject trackerProject = trackerService.getTrackerProject(project);
                languageDefinitionsProvider = trackerProject.getLanguageDefinitionsProvider();
            }
            if (project == null || languageDefinitionsProvider.isGlobal() == false) {
                int rowId = 0;
                ArrayList<ILanguageDefinition> languageDefinitions = new ArrayList<ILanguageDefinition>(languageDefinitionsProvider.getLanguageDefinitions());
                ILanguageDefinition defaultLanguageDefinition = languageDefinitionsProvider.getDefaultLanguageDefinition();
                if (defaultLanguageDefinition != null) {
                    languageDefinitions.add(0, defaultLanguageDefinition);
                } else {
                    addDefaultLanguage(rows, editActions);
                    rowId ++ ;
                }
                for (ILanguageDefinition languageDefinition : languageDefinitions) {
                    // The default is recognised by identity with the object the provider returned,
                    // which only works because that same object was put at the head of the list.
                    boolean isDefault = defaultLanguageDefinition == languageDefinition;
                    String id = languageDefinition.getId();
                    String label = languageDefinition.getLabel();
                    ArrayList<WikiConfigurationMacroData.Value> values = new ArrayList<WikiConfigurationMacroData.Value>();
                    values.add(new WikiConfigurationMacroData.Value(label));
                    rows.put(rowId + "", values);
                    // The edit link carries id and label, and "&default=true" only for the default
                    // definition, matching the parameters the language macro reads.
                    editActions.put(rowId + "", "#page:portal/language?id=" + id + "&label=" + label + (isDefault?"&default=true":""));
                    LinkedHashMap<String, String> removeRowParams = new LinkedHashMap<String, String>();
                    removeRowParams.put("configurationType", "languages");
                    removeRowParams.put("id", id);
                    removeParams.put(rowId + "", removeRowParams);
                    rowId++;
                }
            } else {
                addDefaultLanguage(rows, editActions);
            }
        return data;
    }

    /**
     * Always writes key "0", which is why callers add it before any numbered row.
     */
    private void addDefaultLanguage(LinkedHashMap<String, ArrayList<WikiConfigurationMacroData.Value>> rows, LinkedHashMap<String, String> editActions) {
        ArrayList<WikiConfigurationMacroData.Value> values;
        values = new ArrayList<WikiConfigurationMacroData.Value>();
        values.add(new WikiConfigurationMacroData.Value(Localization.getString("definition.defaultLanguage")));
        rows.put("0", values);
        editActions.put("0", "#page:portal/language?id=null&create=true&default=true&label=" + Localization.getString("definition.default"));
    }

    /**
     * Maps a configuration kind to its page name. Example: "read-only-fields" becomes
     * "readonlyfields", and a kind without a mapping, such as "workflow", keeps its own name.
     */
    protected String getConfigurationPageName(String configurationType, boolean isFormFilter, boolean isFormLayout) {
        String pageName = configurationType;
        if (isFormFilter) {
            pageName = "formfilter";
        } else if (isFormLayout) {
            pageName = "formlayout";
        } else if ("create-linked-menu".equals(configurationType)) {
            pageName = "linkedmenu";
        } else if ("create-linking-menu".equals(configurationType)) {
            pageName = "linkingmenu";
        } else if ("read-only-fields".equals(configurationType)) {
            pageName = "readonlyfields";
        } else if ("topics".equals(configurationType)) {
            pageName = "topicconfiguration";
        }
        return pageName;
    }
    
    /**
     * Shared by the "new ..." macros: the views and work item types of the context, plus whether
     * the user may add configuration there.
     */
    protected WikiMacro.Data getWikiNewFormMacroData(PortalSiteContext context) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        WikiNewFormMacroData data = new WikiNewFormMacroData();
        data.hats = HatService.getAllDefinedHats(contextId);
        IEnumeration types = dataService.getEnumerationForKey("WorkItem", "type", contextId);
        data.wiTypes = AbstractTransformer.transformEnumCollectionToJS(types.getAllOptions());
        data.hasModifyPermission =  administrationPolicy.canModify(contextId);
        return data;
    }

    /**
     * A new language starts with an empty label list; only the modify flag depends on the context.
     */
    protected WikiMacro.Data getWikiNewLanguageMacroData(PortalSiteContext context) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        WikiNewLanguageMacroData data = new WikiNewLanguageMacroData();
        data.labels = new ArrayList<>();
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }

    /**
     * Only views are offered because topics are not bound to a work item type; rights are checked
     * against the global context.
     */
    protected WikiMacro.Data getWikiNewTopicsData(PortalSiteContext context) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        WikiNewFormMacroData data = new WikiNewFormMacroData();
        data.hats = HatService.getAllDefinedHats(contextId);
        data.hasModifyPermission = administrationPolicy.canModify(null);
        return data;
    }

    /**
     * Wraps the client's filter body in the form filter root element and saves it for the view and
     * type in the project or global context. A null xml saves nothing. The editor data is reloaded
     * either way and the message always reports success.
     */
    @Override
    public WikiResultData saveFormFilter(final String hatId, final String typeId, final String projectId, final String xml) {
        return new TransactionalExecuter<WikiResultData>() {
            @Override
            public WikiResultData executeImpl() {
                if (xml != null) {
                    // wrap the filter body into the form filter root element
                    String xml2 = "<formFilter xmlns=\"http://vendor.example/schema/WorkItems/FormFilter\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://vendor.example/schema/WorkItems/FormFilter\">\r\n";
                    xml2 = xml2 + xml;
                    xml2 = xml2 + "\r\n</formFilter>";
                    PDIConfigResolver.saveComplexConfig(hatId, "null".equals(typeId) ? null : typeId,
                            projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default"),
                            "/tracker/", "form-filter.xml", xml2, new FiltersDataHandler());
                }
                IContextId contextId = projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default");
                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiFormFilterMacroData(hatId, typeId, contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    /**
     * Same flow as saveFormFilter, but the XML is stored as sent, with no wrapping element.
     */
    @Override
    public WikiResultData saveReadOnlyFields(final String hatId, final String typeId, final String projectId, final String xml) {
        return new TransactionalExecuter<WikiResultData>() {
            @Override
            public WikiResultData executeImpl() {
                if (xml != null) {
                    PDIConfigResolver.saveComplexConfig(hatId, "null".equals(typeId) ? null : typeId,
                            projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default"),
                            "/tracker/", "read-only-fields.xml", xml, new ReadOnlyFieldsDataHandler());
                }
                IContextId contextId = projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default");
                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiReadOnlyFieldsMacroData(hatId, typeId, contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    /**
     * Transactional entry point for every XML editor save; saveXMLImpl picks the handler by
     * data.type.
     */
    @Override
    public WikiResultData saveXML(final WikiXMLEditorMacroData data) {
        return new TransactionalExecuter<WikiResultData>() {
            @Override
            public WikiResultData executeImpl() {
                return saveXMLImpl(data);
            }
        }.execute();
    }

    /**
     * Dispatches a save on data.type. View-bound files go through the resolver, which returns null
     * on success or an error text, shown escaped in red. The editor data for the same view and
     * type is then reloaded. The other kinds have their own helper each, and an unknown type
     * returns null.
     */
    protected WikiResultData saveXMLImpl(WikiXMLEditorMacroData data) {
        WikiResultData resultData = new WikiResultData();
        boolean isFormLayout = "form-layout".equals(data.type);
        boolean isLinkedMenu = "create-linked-menu".equals(data.type);
        boolean isLinkingMenu = "create-linking-menu".equals(data.type);
        boolean isTopics = "topics".equals(data.type);
        if (isFormLayout || isLinkedMenu || isLinkingMenu || isTopics) {
            String wiType = data.params.get("type");
            String hatId = data.params.get("view");
            if ("null".equals(wiType)) {
                wiType = null;
            }
            // A null projectId means the global default context; otherwise the project's context
            // is used.
            IContextId contextId = data.projectId != null ? trackerService.getTrackerProject(data.projectId).getContextId() : ContextId.getGlobalContextId("default");
            String result;
            if (isFormLayout) {
                result = (String) PDIConfigResolver.saveComplexConfig(hatId, wiType, contextId, "/tracker/", "form-layout.xml", data.xml, new LayoutDataHandler());
            }
            else if (isTopics) {
                result = (String) PDIConfigResolver.saveComplexConfig(hatId, wiType, contextId, "/portal/", "topics.xml", data.xml, new TopicLayoutDataHandler());
            }
            else {
                String filename = isLinkedMenu ? "create-linked-menu.xml" : "create-linking-menu.xml";
                result = (String) PDIConfigResolver.saveComplexConfig(hatId, wiType, contextId, "/tracker/", filename, data.xml, new CreateLinkWIMenuDatahandler());
            }
            if (result == null) {
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
            }
            else {
                resultData.message = "<span style='color:red'>" + EscapeChars.toDisableTags(result) + "</span>";
            }
            // show detail again
            if (isFormLayout) {
                resultData.resultData = getWikiFormLayoutMacroData(hatId, wiType, data.projectId, contextId);
            }
            else if (isTopics) {
                resultData.resultData = getWikiTopicsMacroData(hatId, data.projectId, contextId);
            }
            else {
                resultData.resultData = getWikiLinkMenuMacroData(hatId, wiType, data.projectId, contextId, isLinkedMenu);
            }
            return resultData;
        }
        if ("notification-layouts".equals(data.type)) {
            return saveNotificationLayoutsXML(data, resultData);
        }
        if ("scheduler".equals(data.type)) {
            return saveSchedulerXML(data, resultData);
        }
        if ("oslc-semantics".equals(data.type)) {
            return saveOslcSemanticsXML(data, resultData);
        }
        if ("oslc-mapping".equals(data.type)) {
            return saveOslcMappingXML(data, resultData);
        }
        if ("resource-traceability".equals(data.type)) {
            return saveResourceTraceabilityXML(data, resultData);
        }
        if ("defaultProjectFavoritesShortcuts".equals(data.type)) {
            return saveDefaultProjectFavoritesShortcutsXML(data, resultData);
        }
        if ("defaultGroupFavoritesShortcuts".equals(data.type)) {
            return saveDefaultGroupFavoritesShortcutsXML(data, resultData);
        }
        if ("languages".equals(data.type)) {
            return saveLanguagesXML(data, resultData);
        }
        return null;
    }

    /**
     * The "type" parameter, if any, is the configuration prefix, and the config id matches the one
     * built by getNotificationLayoutsDetail; the detail is reloaded afterwards so the client sees
     * what is now stored.
     */
    protected WikiResultData saveNotificationLayoutsXML(WikiXMLEditorMacroData data, WikiResultData resultData) {
        String prefix = data.params == null ? null : data.params.get("type");
        String configId = "notification_layout_" + data.filename + ".xml";
        saveXML(data, resultData, prefix, configId, getContextId(data.projectId));
        resultData.resultData = getNotificationLayoutsDetail(data.params == null ? null : data.params.get("type"), data.filename, data.projectId);
        return resultData;
    }

    /**
     * The job schedule is only configured globally, so the context is the global default.
     */
    protected WikiResultData saveSchedulerXML(WikiXMLEditorMacroData data, WikiResultData resultData) {
        saveXML(data, resultData, null, "jobs:schedule", getContextId(null));
        resultData.resultData = getWikiSchedulerMacroData();
        return resultData;
    }

    @NotNull
    protected WikiResultData saveOslcSemanticsXML(@NotNull WikiXMLEditorMacroData data, @NotNull WikiResultData resultData) {
        IContextId contextId = getContextId(null);
        String configId = "com.cydevia.alm.oslc.configuration.oslcsemantic";
        AbstractXStreamDataHandler dataHandler = new OslcSemanticConfigDataHandler();
        saveOslcXML(data, resultData, contextId, configId, dataHandler);
        resultData.resultData = getWikiOslcSemanticsMacroData();
        return resultData;
    }

    @NotNull
    protected WikiResultData saveOslcMappingXML(@NotNull WikiXMLEditorMacroData data, @NotNull WikiResultData resultData) {
        IContextId contextId = getContextId(data.projectId);
        String configId = "com.cydevia.alm.oslc.configuration.mapping";
        AbstractXStreamDataHandler dataHandler = new OslcMappingConfigurationDataHandler(configService);
        saveOslcXML(data, resultData, contextId, configId, dataHandler);
        resultData.resultData = getWikiOslcMappingMacroData(contextId);
        return resultData;
    }

    /**
     * Runs the handler's XML check and shows its error in red, but still stores the XML. A failure
     * of the store itself replaces that message. The success text is used only when no message was
     * set.
     */
    private void saveOslcXML(WikiXMLEditorMacroData data, WikiResultData resultData, IContextId contextId, String configId, AbstractXStreamDataHandler dataHandler) {
        if (data.xml != null) {
            String processXmlResult = dataHandler.processXml(data.xml);
            if (processXmlResult != null) {
                logger.error(processXmlResult);
                resultData.message = "<span style='color:red'>" + processXmlResult + "</span>";
            }
            try {
                saveXMLToRepo(data.xml, null, configId, contextId);
            }
            catch (Exception e) {
                resultData.message = logError(e);
            }
        }
        resultData.message = resultData.message == null ? WikiDataService.CONFIGURATION_HAS_BEEN_SAVED : resultData.message;
    }

    @NotNull
    protected WikiResultData saveResourceTraceabilityXML(@NotNull WikiXMLEditorMacroData data, @NotNull WikiResultData resultData) {
        IContextId contextId = getContextId(data.projectId);
        saveXML(data, resultData, null, "resourceTraceability", contextId);
        resultData.resultData = getWikiResourcetraceabilityMacroData(contextId);
        return resultData;
    }

    private WikiResultData saveDefaultProjectFavoritesShortcutsXML(WikiXMLEditorMacroData data, WikiResultData resultData) {
        IContextId contextId = getContextId(data.projectId);
        String configId = "com.cydevia.default_project_favorites_shortcuts";
        saveXML(data, resultData, null, configId, contextId);
        resultData.resultData = getWikiDefaultProjectFavoritesShortcutsMacroData(contextId);
        return resultData;
    }

    private WikiResultData saveLanguagesXML(WikiXMLEditorMacroData data, WikiResultData resultData) {
        IContextId contextId = getContextId(data.projectId);
        saveXML(data, resultData, null, "com.cydevia.languages.config", contextId);
        resultData.resultData = getLanguagesMacroData(contextId);
        return resultData;
    }

    private WikiResultData saveDefaultGroupFavoritesShortcutsXML(WikiXMLEditorMacroData data, WikiResultData resultData) {
        String configId = "com.cydevia.default_group_favorites_shortcuts";
        saveXML(data, resultData, null, configId, getContextId(null));
        resultData.resultData = getWikiDefaultGroupFavoritesShortcutsMacroData();
        return resultData;
    }

    /**
     * With null xml this does nothing and leaves the message as it was, which is how the
     * notification layout loader reuses the save path to read. Otherwise the message is reset, and
     * a failure sets a red error text.
     */
    private void saveXML(WikiXMLEditorMacroData data, WikiResultData resultData, String prefix, String configId, IContextId contextId) {
        if (data.xml != null) {
            resultData.message = null;
            try {
                saveXMLToRepo(data.xml, prefix, configId, contextId);
            }
            catch (Exception e) {
                resultData.message = logError(e);
            }
            resultData.message = resultData.message == null ? WikiDataService.CONFIGURATION_HAS_BEEN_SAVED : resultData.message;
        }
    }

    /**
     * Logs the error and returns it as a localized, tag-escaped parse error inside a red span,
     * ready to show as the save message.
     */
    @NotNull
    private String logError(@NotNull Exception e) {
        String errorType = Localization.getString("form.documentsAndWiki.message.errorDuringParsingDocument", EscapeChars.toDisableTags(ExceptionUtils.getCauseMessage(e)));
        logger.error(errorType, e);
        return "<span style='color:red'>" + errorType + "</span>";
    }

    /**
     * Saves the notification settings globally. A missing XML declaration is added in front before
     * parsing. A document that cannot be parsed makes the whole call return null. A null xml
     * stores nothing, but the reloaded settings still come back with the success message.
     */
    @Override
    public WikiResultData saveNotificationSettings(final String xml) {
        return new TransactionalExecuter<WikiResultData>() {
            @Override
            public WikiResultData executeImpl() {
                IContextId contextId = ContextId.getGlobalContextId("default");
                if (xml != null) {
                    String xml2 = xml;
                    if (!xml.startsWith("<?xml")) {
                        xml2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + xml;
                    }
                    Document d = null;
                    try {
                        d = DOMHelper.parseDocument(new ByteArrayInputStream(xml2.getBytes("UTF-8")), "UTF-8");
                    }
                    catch (IOException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    catch (ParserConfigurationException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    catch (SAXException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    configService.saveConfiguration("com.cydevia.psvn.notification.settings", contextId, d);
                }
                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiNotificationSettingsMacroData(contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    /**
     * Parses and stores the notification rules for the project or global context, then returns the
     * reloaded rules. A parse failure returns null.
     */
    @Override
    public NotificationsMacroData saveNotifications(final String projectId, final String xml) {
        return new TransactionalExecuter<NotificationsMacroData>() {
            @Override
            public NotificationsMacroData executeImpl() {
                IContextId contextId = projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default");
                if (xml != null) {
                    String xml2 = xml;
                    if (!xml.startsWith("<?xml")) {
                        xml2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + xml;
                    }
                    Document d = null;
                    try {
                        d = DOMHelper.parseDocument(new ByteArrayInputStream(xml2.getBytes("UTF-8")), "UTF-8");
                    }
                    catch (IOException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    catch (ParserConfigurationException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    catch (SAXException e) {
                        logger.error("Error during parsing document", e);
                        return null;
                    }
                    configService.saveConfiguration("com.cydevia.psvn.event.notification.targets", contextId, d);
                }
                return (NotificationsMacroData) getWikiNotificationMacroData(contextId);
            }
        }.execute();
    }

    /**
     * Deletes one file given relative to the repository root inside a transaction and returns the
     * removal message.
     */
    @Override
    public String removeRepoFile(final String filePath, String projectId) {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                ILocation loc = CONFIG_REPO_LOCATION.append(filePath);
                repoService.getConnection(CONFIG_REPO_LOCATION).delete(loc);
                return CONFIGURATION_REMOVED;
            }
        }.execute();
    }

    /**
     * Removes one configuration, chosen by params["configurationType"], and returns the rebuilt
     * table. View-bound kinds pass "hatId" and "typeId" to the resolver with the matching data
     * handler. Languages and workflow have their own removal.
     */
    @Override
    public WikiConfigurationMacroData removeConfiguration(final LinkedHashMap<String, String> params, final PortalSiteContext context) {
        return new TransactionalExecuter<WikiConfigurationMacroData>() {
            @Override
            public WikiConfigurationMacroData executeImpl() {
                String configurationType = params.get("configurationType");
                boolean isFormFilter = "form-filter".equals(configurationType);
                boolean isFormLayout = "form-layout".equals(configurationType);
                boolean isLinkedMenu = "create-linked-menu".equals(configurationType);
                boolean isLinkingMenu = "create-linking-menu".equals(configurationType);
                boolean isReadOnly = "read-only-fields".equals(configurationType);
                boolean isTopics = "topics".equals(configurationType);
                boolean isLanguages = "languages".equals(configurationType);
                boolean isWorkflow = "workflow".equals(configurationType);

                if (isFormFilter || isFormLayout || isReadOnly || isLinkedMenu || isLinkingMenu || isTopics) {
                    String hatId = params.get("hatId");
                    String typeId = params.get("typeId");
                    String projectId = context.getScope().getProjectId();
                    PDIDataHandler dataHandler = null;
                    if (isFormFilter) {
                        dataHandler = new FiltersDataHandler();
                    }
                    else if (isFormLayout) {
                        dataHandler = new LayoutDataHandler();
                    }
                    else if (isReadOnly) {
                        dataHandler = new ReadOnlyFieldsDataHandler();
                    }
                    else if (isLinkedMenu || isLinkingMenu) {
                        dataHandler = new CreateLinkWIMenuDatahandler();
                    }
                    else if (isTopics) {
                        dataHandler = new TopicLayoutDataHandler();
                    }
                    PDIConfigResolver.removeComplexConfig(hatId, "null".equals(typeId) ? null : typeId,
                            projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default"),
                            isTopics ? "/portal/" : "/tracker/", configurationType + ".xml", dataHandler);
                }
                else if (isLanguages) {
                    removeLanguage(params, context);
                }
                else if (isWorkflow) {
                    WorkflowConfigurationHandler handler = new WorkflowConfigurationHandler();
                    IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
                    handler.removeConfiguration(contextId, params);
                }
                return getWikiConfigurationMacroData(configurationType, context, params);
            }
        }.execute();
    }

    /**
     * Loads the language configuration for update; a real id removes that definition, while a null
     * id or the text "null" clears the default definition. The configuration is then saved.
     */
    protected void removeLanguage(LinkedHashMap<String, String> params, PortalSiteContext context) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        LanguagesConfiguration languageDefinitionProvider = (LanguagesConfiguration) configService.getConfigurationForUpdate(
                "com.cydevia.languages.config", contextId);
        String id = params.get("id");
        if (id != null && !"null".equals(id)) {
            languageDefinitionProvider.removeLanguageDefinition(id);
        } else {
            languageDefinitionProvider.defaultLanguageDefinition = null;
        }
        saveLanguageConfiguration(contextId, languageDefinitionProvider);
    }

    /**
     * Adds an XML declaration when missing, parses the text as UTF-8 and stores the document under
     * configId. prefix selects a variant of the same configuration, such as a work item type, and
     * null means none. Parse errors propagate to the caller, and a null xml stores nothing.
     */
    private void saveXMLToRepo(String xml, String prefix, String configId, IContextId contextId)
            throws IOException, ParserConfigurationException, SAXException {
        Document d;
        if (xml != null) {
            String xml2 = xml;
            if (!xml.startsWith("<?xml")) {
                xml2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + xml;
            }
            d = DOMHelper.parseDocument(new ByteArrayInputStream(xml2.getBytes("UTF-8")), "UTF-8");
            configService.saveConfiguration(configId, prefix, contextId, d);
        }
    }

    /**
     * Finds the project behind the context and asks whether filename exists under path there.
     */
    private boolean existsConfiguration(IContextId contextId, String filename, String path) {
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        return EnumerationDataProvider.existsConfiguration(filename, project, path);
    }

    /**
     * Stores the planning XML in the project or global context; on failure it logs the cause and
     * returns null.
     */
    @Override
    public WikiResultData savePlanning(final String xml, final String projectId) {
        return new TransactionalExecuter<WikiResultData>() {

            @Override
            public WikiResultData executeImpl() {
                IContextId contextId = projectId != null ? trackerService.getTrackerProject(projectId).getContextId()
                        : ContextId.getGlobalContextId("default");
                try {
                    saveXMLToRepo(xml, null, "planning.config", contextId);
                } catch (Exception e) {
                    logger.error("Error during parsing document", e.getCause());
                    return null;
                }
                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiPlanningMacroData(contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    /**
     * Reads the planning settings from the stored document. A missing boolean element reads as
     * false, because Boolean.parseBoolean(null) is false. hoursPerDay comes from the platform day
     * length: 28,800,000 ms divided by 3,600,000 gives "8". The dependency and parent roles are
     * limited to the link roles allowed in the project.
     */
    private WikiMacro.Data getWikiPlanningMacroData(IContextId contextId) {
        PlanningMacroData data = new PlanningMacroData();
        Document doc = (Document) configService.getReadConfiguration("planning.config", contextId).getData();
        data.defaultEstimate = getDOMElementValue(doc, "default-estimate");
        data.workitemSplitting = Boolean.parseBoolean(getDOMElementValue(doc, "workitem-splitting"));
        data.workItemsQuery = getDOMElementValue(doc, "workitems-query");
        data.hoursPerDay = String.valueOf(DurationTime.getMillisPerDay() / (1000 * 60 * 60));
        data.dueDatePlanning = Boolean.parseBoolean(getDOMElementValue(doc, "due-date-planning"));
        data.existsConfiguration = existsConfiguration(contextId, "planning.xml", ".cydevia/tracker/");
        IProject project = trackerService.getProjectsService().getProjectForContextId(contextId);
        data.allowedRoles = WorkItemDataProvider.getWorkitemLinkRoles(project != null ? project.getId() : null);
        data.dependencyRoles = createJSRolesFrom(getDOMElementListValue(doc, "dependency-roles", "role"),
                data.allowedRoles);
        data.parentRoles = createJSRolesFrom(getDOMElementListValue(doc, "parent-roles", "role"),
                data.allowedRoles);
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }

    /**
     * The context id is resolved before the transaction starts, so an unknown project fails before
     * anything is stored.
     */
    @Override
    public WikiResultData saveLinking(final String xml, final String projectId) {
        final IContextId contextId = getContextId(projectId);
        return new TransactionalExecuter<WikiResultData>() {

            @Override
            public WikiResultData executeImpl() {

                try {
                    saveXMLToRepo(xml, null, "com.cydevia.linking.config", contextId);
                } catch (Exception e) {
                    logger.error("Error during parsing document", e);
                    return null;
                }

                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiLinkingMacroData(contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    /**
     * Reads the linking settings and whether the context has its own linking.xml in the tracker
     * folder.
     */
    private WikiMacro.Data getWikiLinkingMacroData(IContextId contextId) {
        LinkingMacroData data = new LinkingMacroData();
        LinkingConfig config =
                (LinkingConfig) configService.getReadConfiguration("com.cydevia.linking.config",
                        contextId).getData();
        data.autoSuspect = config.isAutoSuspect();
        data.externalLinking = config.isExternalLinking();
        data.existsConfiguration = existsConfiguration(contextId, "linking.xml", ".cydevia/tracker/");
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }

    /**
     * Reads a plain XML file at repoPath under the context's location, or under the repository
     * root when contextId is null. A project without its own non-empty file gets the global file's
     * text, but existConfiguration stays false so the editor shows it as inherited. When nothing
     * is found, xml is an empty string; a repository or read error is only logged.
     */
    private WikiMacro.Data getSimpleXMLMacroData(String type, IContextId contextId, String repoPath) {
        WikiXMLEditorMacroData data = new WikiXMLEditorMacroData();
        data.type = type;
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        ILocation xmlLocation;
        if (contextId == null) {
            xmlLocation = CONFIG_REPO_LOCATION;
        } else {
            xmlLocation = contextService.getContextforId(contextId).getLocation();
        }
        boolean isRepo = xmlLocation.equals(CONFIG_REPO_LOCATION);
        xmlLocation = xmlLocation.append(repoPath);
        try {
            InputStream content = repoService.getReadOnlyConnection(CONFIG_REPO_LOCATION).getContent(
                    xmlLocation);
            if (content != null) {
                byte[] bytes = StreamUtils.suckStreamThenClose(content);
                if (bytes != null && bytes.length > 0) {
                    data.xml = new String(bytes, "UTF-8");
                    data.existConfiguration = true;
                }
            }
            // The fallback applies only when the first read was not already at the root, so a
            // global request never reads the same file twice.
            if (!isRepo && !data.existConfiguration) {
                content = repoService.getReadOnlyConnection(CONFIG_REPO_LOCATION).getContent(
                        CONFIG_REPO_LOCATION.append(repoPath));
                if (content != null) {
                    byte[] bytes = StreamUtils.suckStreamThenClose(content);
                    if (bytes != null && bytes.length > 0) {
                        data.xml = new String(bytes, "UTF-8");
                    }
                }
            }
            if (data.xml == null) {
                data.xml = "";
            }
        } catch (RepositoryException e) {
            logger.error("Unable to find location", e);
        } catch (IOException e) {
            logger.error("Unable to get location content", e);
        }
        data.pathToRepo = repoPath;
        // The context name is sent as the project id, and null for global files.
        data.projectId = (contextId != null) ? contextId.getContextName() : null;
        return data;
    }

    /**
     * The schedule file lives only at the repository root, hence the null context.
     */
    private WikiMacro.Data getWikiSchedulerMacroData() {
        return getSimpleXMLMacroData("scheduler", null, ".cydevia/jobs/schedule.xml");
    }

    @NotNull
    private WikiMacro.Data getWikiOslcSemanticsMacroData() {
        return getSimpleXMLMacroData("oslc-semantics", null, ".cydevia/oslc/oslc-semantics.xml");
    }

    @NotNull
    private WikiMacro.Data getWikiOslcMappingMacroData(@NotNull IContextId contextId) {
        return getSimpleXMLMacroData("oslc-mapping", contextId, ".cydevia/oslc/oslc-mapping.xml");
    }

    @NotNull
    private WikiMacro.Data getWikiResourcetraceabilityMacroData(@NotNull IContextId contextId) {
        return getSimpleXMLMacroData("resource-traceability", contextId,
                ".cydevia/repositories/resource-traceability.xml");
    }


    /**
     * Stores the job schedule globally; on failure it logs and returns null, otherwise it reloads
     * the schedule editor.
     */
    @Override
    public WikiResultData saveSchedule(final String xml) {
        return new TransactionalExecuter<WikiResultData>() {

            @Override
            public WikiResultData executeImpl() {
                IContextId contextId = ContextId.getGlobalContextId("default");

                try {
                    saveXMLToRepo(xml, null, "jobs:schedule", contextId);
                } catch (Exception e) {
                    logger.error("Error during parsing document", e);
                    return null;
                }

                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiSchedulerMacroData();
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();
    }

    private WikiMacro.Data getWikiDefaultProjectFavoritesShortcutsMacroData(IContextId contextId) {
        return getSimpleXMLMacroData("defaultProjectFavoritesShortcuts", contextId,
                ".cydevia/portal/default_project_favorite_shortcuts.xml");
    }

    private WikiMacro.Data getLanguagesMacroData(IContextId contextId) {
        return getSimpleXMLMacroData("languages", contextId, ".cydevia/portal/languages.xml");
    }

    private WikiMacro.Data getWikiDefaultGroupFavoritesShortcutsMacroData() {
        return getSimpleXMLMacroData("defaultGroupFavoritesShortcuts", null,
                ".cydevia/portal/default_group_favorite_shortcuts.xml");
    }

    /**
     * Saving a null document under the config id and prefix removes that configuration for the
     * project or global context.
     */
    @Override
    public String removeConfigLocation(final String configId, final String prefix, final String projectId) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                configService.saveConfiguration(configId, prefix, getContextId(projectId), null);
                return WikiDataService.CONFIGURATION_REMOVED;
            }
        }.execute();
    }

    // Picks the allowed roles whose ids are listed in values, in the order of values.
    private ArrayList<JSEnumOption> createJSRolesFrom(List<String> values, ArrayList<JSEnumOption> allowedRoles) {
        // Ids with no allowed role are dropped. Example: values [dep, x] with allowed roles [dep,
        // parent] gives [dep].
        ArrayList<JSEnumOption> roles = new ArrayList<JSEnumOption>();
        for (String value : values) {
            for (JSEnumOption option : allowedRoles) {
                if (option.id.equals(value)) {
                    roles.add(option);
                    break;
                }
            }
        }
        return roles;
    }

    /**
     * Returns the text of the first child element with that tag under the root, or null when there
     * is none.
     */
    private String getDOMElementValue(Document doc, String tagname) {
        Element element = DOMHelper.getContainedElement(doc.getDocumentElement(), tagname);
        if (element != null) {
            return DOMHelper.getContainedText(element);
        }
        return null;
    }

    /**
     * Collects the text of each childname element under the first tagname element. A missing
     * parent gives an empty list, never null.
     */
    private List<String> getDOMElementListValue(Document doc, String tagname, String childname) {
        List<String> values = new ArrayList<String>();
        Element parent = DOMHelper.getContainedElement(doc.getDocumentElement(), tagname);
        if (parent != null) {
            List<Element> containedElements = DOMHelper.getContainedElements(parent, childname);
            for (Element child : containedElements) {
                values.add(DOMHelper.getContainedText(child));
            }
            return values;
        }
        return values;
    }

    /**
     * Starts recalculation of calculated fields for a context and node. It returns "ok" once the
     * job is started and "error" when it could not be.
     */
    @Override
    public String startRecalculatingFields(final String projectId, final String nodeId) {
        try {
            calcFieldsService.recalculate(getContextId(projectId), nodeId);
            return "ok";
        } catch (GenericJobException e) {
            logger.error("Unable to start recalculating job", e);
            return "error";
        }
    }

    /**
     * Lists the calculated-field files of the context: the file for all types first, then one per
     * work item type that has a type-prefixed file. The items are sorted by name at the end, so
     * the all-types entry moves to its alphabetical place.
     */
    private WikiMacro.Data getWikiCalculatedFieldsFormMacroData(IContextId contextId) {
        CalculatedFieldsFormMacroData data = new CalculatedFieldsFormMacroData();
        IEnumeration types =
                dataService.getEnumerationForKey("WorkItem", "type", contextId);
        data.wiTypes =
                new LinkedList<JSEnumOption>(AbstractTransformer.transformEnumCollectionToJS(types.getAllOptions()));
        if (existsConfiguration(contextId, "calculated-fields.xml", ".cydevia/tracker/fields/")) {
            JSCalculatedFieldsFormItem item = new JSCalculatedFieldsFormItem();
            item.filename = "calculated-fields.xml";
            item.name = Localization.getString("definition.allTypes");
            item.id = null;
            data.items.add(item);
        }
        for (JSEnumOption wiType : data.wiTypes) {
            String filename = wiType.id + "-calculated-fields.xml";
            if (existsConfiguration(contextId, filename, ".cydevia/tracker/fields/")) {
                JSCalculatedFieldsFormItem item = new JSCalculatedFieldsFormItem();
                item.filename = filename;
                item.name = wiType.name;
                item.iconUrl = wiType.iconURL;
                item.id = wiType.id;
                data.items.add(item);
            }
        }
        Comparator<JSCalculatedFieldsFormItem> comparator =
                new Comparator<JSCalculatedFieldsFormItem>() {

                    @Override
                    public int compare(JSCalculatedFieldsFormItem o1, JSCalculatedFieldsFormItem o2) {
                        return o1.name.compareTo(o2.name);
                    }
                };
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        Collections.sort(data.items, comparator);
        return data;
    }

    /**
     * Converts each calculated field of the type's configuration into an editor item. The
     * evaluator class picks the operation name, and one matching none of the five leaves it unset.
     * Plain fields are tagged "field" and child fields "childField". A null wiType reads and
     * checks the file shared by all types.
     */
    private WikiMacro.Data getWikiCalculatedFieldDetailMacroData(String wiName, String wiType, IContextId contextId) {
        CalculatedFieldDetailMacroData data = new CalculatedFieldDetailMacroData();
        Config config =
                (Config) configService.getReadConfiguration("calculatedFields",
                        wiType, contextId);
        CalculatedFieldsConfig handlerData =
                (CalculatedFieldsConfig) config.getData();
        if (handlerData != null) {
            for (CalculatedFieldsConfig.CalculatedFieldConfig calculatedField : handlerData.getCalculatedFields()) {
                JSCalculatedFieldsDetailItem item = new JSCalculatedFieldsDetailItem();
                item.targetField = calculatedField.getId();
                IEvaluator evaluator = calculatedField.getEvaluator();
                if (evaluator instanceof SumEvaluator) {
                    item.selectedOperation = "sum";
                }
                if (evaluator instanceof MultiplyEvaluator) {
                    item.selectedOperation = "multiply";
                }
                if (evaluator instanceof AverageEvaluator) {
                    item.selectedOperation = "average";
                }
                if (evaluator instanceof MinEvaluator) {
                    item.selectedOperation = "min";
                }
                if (evaluator instanceof MaxEvaluator) {
                    item.selectedOperation = "max";
                }
                for (String field : evaluator.getFields()) {
                    item.addSourceField(new JSAutoAssignEnumOption("field", field, null));
                }
                for (String childField : evaluator.getChildFields()) {
                    item.addSourceField(new JSAutoAssignEnumOption("childField", childField, null));
                }
                data.calculatedFields.add(item);
            }
        }
        data.wiName = wiName;
        data.wiType = wiType;
        // Example: type bug checks bug-calculated-fields.xml, and no type checks
        // calculated-fields.xml.
        String filename = wiType != null ? wiType + "-calculated-fields.xml" : "calculated-fields.xml";
        data.configurationExists = existsConfiguration(contextId, filename, ".cydevia/tracker/fields/");
        data.allowedOperations.add("sum");
        data.allowedOperations.add("multiply");
        data.allowedOperations.add("average");
        data.allowedOperations.add("min");
        data.allowedOperations.add("max");
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }

    /**
     * The work item type is the configuration prefix, so each type's file is stored apart from the
     * shared one; on failure the call logs and returns null.
     */
    @Override
    public WikiResultData saveCalculatedFieldsDetail(final String wiName, final String wiType, final String xml,
            final String projectId) {
        final IContextId contextId = getContextId(projectId);
        return new TransactionalExecuter<WikiResultData>() {

            @Override
            public WikiResultData executeImpl() {
                try {
                    saveXMLToRepo(xml, wiType, "calculatedFields", contextId);
                } catch (Exception e) {
                    logger.error("Error during parsing document", e);
                    return null;
                }
                WikiResultData resultData = new WikiResultData();
                resultData.resultData = getWikiCalculatedFieldDetailMacroData(wiName, wiType, contextId);
                resultData.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
                return resultData;
            }
        }.execute();

    }

    /**
     * Reads the user auto-creation settings. The configured global roles and every defined global
     * role go out in the same converted form, so the client can mark which are selected.
     */
    public WikiAutocreateMacroData getWikiAutocreateMacroData(IContextId contextId) {
        WikiAutocreateMacroData data = new WikiAutocreateMacroData();
        AutocreateConfig config =
                (AutocreateConfig) configService.getReadConfiguration("autocreate", contextId).getData();
        data.enabled = config.isEnabled();
        data.globalRoles = UsersDataProvider.getInstance().convertRoles(config.getGlobalRolesToAdd());
        data.existsConfiguration = existsConfiguration(contextId, "autocreate-config.xml", ".cydevia/user-management/");
        Collection<?> allGlobalRoles = dataService.getSecurityService().getGlobalRoles();
        data.allowedGlobalRoles = UsersDataProvider.getInstance().convertRoles(allGlobalRoles);
        data.hasModifyPermission = administrationPolicy.canModify(contextId);
        return data;
    }
	
	/**
	 * Lists the vault records as key and user name; the password slot is always sent as null.
	 */
	public UserAccountVaultMacroData getUserAccountVaultMacroData() {
		UserAccountVaultMacroData data = new UserAccountVaultMacroData();
		data.hasModifyPermission = administrationPolicy.canModify(null);
		data.items = new ArrayList<JSUserAccountVaultItem>();
		UserAccountVault vault = UserAccountVault.getInstance();
		for (Map.Entry<String, UserAccountVault.Credentials> record : vault.getRecords().entrySet()) {
			data.items.add(new JSUserAccountVaultItem(record.getKey(), record.getValue().getUser(), null));
		}
		return data;
	}
	
	/**
	 * Auto-creation is global only. The XML is saved and the editor data reloaded, and a failure
	 * logs and returns null.
	 */
	@Override
	public WikiResultData saveAutocreate(final String xml) {
		final IContextId contextId = ContextId.getGlobalContextId("default");
		return new TransactionalExecuter<WikiResultData>() {
			
			@Override
			public WikiResultData executeImpl() {
				try {
					saveXMLToRepo(xml, null, "autocreate", contextId);
				} catch (Exception e) {
					logger.error("Error during parsing document", e);
					return null;
				}
				WikiResultData resultData = new WikiResultData();
				resultData.resultData = getWikiAutocreateMacroData(contextId);
				resultData.message = CONFIGURATION_HAS_BEEN_SAVED;
				return resultData;
			}
		}.execute();
	}

	
	/**
	 * A null projectId means the global context of the default repository; otherwise the tracker
	 * project's context is used.
	 */
	private IContextId getContextId(String projectId) {
		return projectId != null ? trackerService.getTrackerProject(projectId).getContextId() : ContextId.getGlobalContextId("default");
	}
	
	/**
	 * Builds the index of one space inside a transaction: its nodes plus the permission flags the
	 * client shows. Changing the space title is checked against RichPage when the space has a Home
	 * rich page, and against WikiPage otherwise.
	 */
	@Override
	public WikiIndexData loadWikiIndexData(final PortalSiteContext context, final String spaceId) {
		return new TransactionalExecuter<WikiIndexData>() {
			
			@Override
			public WikiIndexData executeImpl() {
				ArrayList<JSWikiSpaceNode> spacesAndPages = WikiTreeProvider.getSpacesAndPages(context);
				WikiIndexData result = new WikiIndexData();
				result.nodes = suckPagesAndModules(spacesAndPages, spaceId);
				IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
				result.canImportModule = trackerService.getTrackerPolicy().canImportModule(contextId);
				IPersistencePolicy policy = trackerService.getDataService().getPersistencePolicy();
				String projectId = context.getScope().getProjectId();
				result.newArtifactDialogConfiguration = new NewArtifactDialogConfiguration.Factory(trackerService).create(projectId, spaceId);
				IRichPage richPage = trackerService.getRichPageManager().getRichPage().project(projectId).spaceAndName(spaceId, "Home");
				String prototypeToModify = richPage.isUnresolvable() ? "WikiPage" : "RichPage";
				result.canChangeSpaceTitle = policy.canModifyInstances(prototypeToModify, contextId);
				result.canReadDocuments = policy.canReadInstances("Module", contextId);
				result.cannotUseReqIfExportReason = trackerService.getTrackerPolicy().getCannotUseReqIfReason(contextId, false);
				result.cannotUseReqIfImportReason = trackerService.getTrackerPolicy().getCannotUseReqIfReason(contextId, true);
				
				// Deleting the space needs administration rights. After that, modules that cannot
				// be deleted block it when the space has modules. Pages that cannot be deleted
				// block it when the loop has also found a node that is neither a module nor a wiki
				// page.
				boolean canDeleteSpace = administrationPolicy.canModify(contextId);
				if (canDeleteSpace){
					boolean containsWiki = false;
					boolean containsModule = false;
					boolean canDeleteModules = true;
					boolean canDeleteWikiPages = true;
					for (WikiIndexDataNode node: result.nodes){
						if (node.isModule) {
							containsModule = true;
							canDeleteModules = canDeleteModules && node.canBeDeleted;
						} else if (node.isWikiPage) {
							canDeleteWikiPages = canDeleteWikiPages && node.canBeDeleted;
						} else {
							containsWiki = true;
						}
					}
					canDeleteSpace = (!containsWiki || canDeleteWikiPages) && 
						  (!containsModule || canDeleteModules);
				}
				result.canDeleteSpace = canDeleteSpace;
				return result;
			}
		}.execute();
	}
	
	/**
	 * Collects the pages of one space; a blank space id means "_default" and the "_index" page is
	 * skipped. Pages of the JSPage kind go through the module and rich page converters, and each
	 * of those leaves the node alone when it does not apply. Other pages read their details from
	 * the wiki storage. The result is sorted by name, ignoring case.
	 */
	private ArrayList<WikiIndexDataNode> suckPagesAndModules(ArrayList<JSWikiSpaceNode> spacesAndPages, String spaceId) {
		ArrayList<WikiIndexDataNode> result = new ArrayList<WikiIndexDataNode>();
		if (spaceId == null || spaceId.trim().isEmpty()) {
			spaceId = "_default";
		}
		for (Object rawSpace : spacesAndPages) {
			JSWikiSpaceNode spaceNode = (JSWikiSpaceNode)rawSpace;
			if (spaceNode.id.equals(spaceId)) {
				for (Object rawPage : spaceNode.pages) {
					IPage page = (IPage)rawPage;
					if ("_index".equals(page.getID())) {
						continue;
					}
					WikiIndexDataNode dataNode = new WikiIndexDataNode();
					dataNode.id = page.getName();
					dataNode.name = page.getTitleOrName();
					dataNode.urlHash = page.getUrlHash();
					dataNode.iconUrl = page.getIconUrl();
					dataNode.space = spaceNode.id;
					dataNode.scope = page.getPortalSite().getContext().getScope();
					if (page instanceof JSPage) {
						convertModule(page, dataNode);
						convertRichPage(page, dataNode);
					} else {
						convertPage(spaceNode, page, dataNode);
					}
					result.add(dataNode);
				}
			}
		}
		Collections.sort(result, new Comparator<WikiIndexDataNode>() {
			
			@Override
			public int compare(WikiIndexDataNode o1, WikiIndexDataNode o2) {
				return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
			}
		});
		return result;
	}
	
	/**
	 * Fills dates, space title, author, last editor and revision from the wiki page record. Users
	 * are converted only when named. A page with no matching object counts as deletable.
	 */
	private void convertPage(JSWikiSpaceNode spaceNode, IPage page, WikiIndexDataNode dataNode) {
		String projectId = page.getPortalSite().getContext().getScope().getProjectId();
		Map<String, Object> pageParameters = WikiTreeProvider.wikiServiceAccessor.getPage(projectId, spaceNode.id, page.getName());
		dataNode.created = (Date)pageParameters.get("created");
		dataNode.updated = (Date)pageParameters.get("updated");
		dataNode.spaceTitle = (String)pageParameters.get("spaceTitle");
		String author = (String)pageParameters.get("author");
		if (author != null) {
			ITrackerUser authorrUser = trackerService.getTrackerUser(author);
			UserTransformer authorTr = new UserTransformer(authorrUser);
			dataNode.author = (JSUser)authorTr.transformToJS(null, true, null, null, true, true, null);
		}
		String updatedBy = (String)pageParameters.get("updatedBy");
		if (updatedBy != null) {
			ITrackerUser apdatedByUser = trackerService.getTrackerUser(updatedBy);
			UserTransformer updatedByTr = new UserTransformer(apdatedByUser);
			dataNode.updatedBy = (JSUser)updatedByTr.transformToJS(null, true, null, null, true, true, null);
		}
		dataNode.revision = (String)pageParameters.get("revision");
		IWikiPage wikiPage = getWikiPage(dataNode, projectId);
		dataNode.canBeDeleted = wikiPage == null || wikiPage.can().delete();
	}
	
	/**
	 * Builds the page's object id from space, name and revision, in the global context when there
	 * is no project, and loads the page.
	 */
	@Nullable
	private IWikiPage getWikiPage(@NotNull WikiIndexDataNode dataNode, @Nullable String projectId) {
		ILocalId wikiId = getWikiLocalId(dataNode.getSpaceTitleOrName(), dataNode.name, dataNode.revision);
		IContextId ctxId = projectId == null ? ContextId.getGlobalContextId() : trackerService.getProjectsService().getProject(projectId).getContextId();
		IObjectId id = ObjectId.getCrossContextObjectId(ctxId, wikiId);
		return (IWikiPage)dataService.getInstance(id);
	}
	
	/**
	 * With a space, the page id sits inside a spaceId container; without one it is a plain
	 * WikiPage id. A revision, when given, pins the id to that revision.
	 */
	@NotNull
	private ILocalId getWikiLocalId(@Nullable String spaceId, @NotNull String wikiName, @Nullable String revision) {
		ILocalId lid;
		if (spaceId != null) {
			lid = LocalId.getLocalIdWithContainer("WikiPage", LocalId.getLocalId("spaceId", spaceId), wikiName);
		} else {
			lid = LocalId.getLocalId("WikiPage", wikiName);
		}
		if (revision != null) {
			lid = lid.setRevision(revision);
		}
		return lid;
	}
	
	/**
	 * Only a resolvable module the user can read adds its metadata. Otherwise the node keeps its
	 * basic fields and is not flagged as a module.
	 */
	private void convertModule(IPage page, WikiIndexDataNode dataNode) {
		IModule module = ModulesDataProvider.getModule(page.getPortalSite().getContext().getScope());
		if (module == null || module.isUnresolvable() || !module.can().read()) {
			return;
		}
		dataNode.created = module.getCreated();
		dataNode.updated = module.getUpdated();
		dataNode.spaceTitle = module.getFolder().getTitle();
		if (module.getAuthor() != null) {
			UserTransformer authorTr = new UserTransformer(module.getAuthor());
			dataNode.author = (JSUser)authorTr.transformToJS(null, true, null, null, true, true, null);
		}
		if (module.getUpdatedBy() != null) {
			UserTransformer updatedByTr = new UserTransformer(module.getUpdatedBy());
			dataNode.updatedBy = (JSUser)updatedByTr.transformToJS(null, true, null, null, true, true, null);
		}
		dataNode.isModule = true;
		dataNode.hasDerived = !module.getDerivedModules().isEmpty();
		dataNode.revision = module.getDataRevision();
		dataNode.canManageDoc = module.can().manageDocument();
		dataNode.canBeDeleted = module.can().delete();
	}

	
	/**
	 * Applies only when a rich page exists at the page's path and the user can read it; then the
	 * node is flagged as a rich page and takes its metadata and delete right.
	 */
	private void convertRichPage(IPage page, WikiIndexDataNode dataNode) {
		IScope scope = page.getPortalSite().getContext().getScope();
		String projectId = scope.getProjectId();
		String pagePath = scope.getDSPath();
		if(PortalDataProvider.richPageExists(projectId, pagePath,  null)) {
			IRichPage richPage = trackerService.getRichPageManager().getRichPage().project(projectId).path(pagePath);
			if(!richPage.can().read()) {
				return;
			}
			dataNode.isRichPage = true;
			dataNode.created = richPage.getCreated();
			dataNode.updated = richPage.getUpdated();
			dataNode.spaceTitle = richPage.getFolder().getTitle();
			if (richPage.getAuthor() != null) {
				UserTransformer authorTr = new UserTransformer(richPage.getAuthor());
				dataNode.author = (JSUser)authorTr.transformToJS(null, true, null, null, true, true, null);
			}
			if (richPage.getUpdatedBy() != null) {
				UserTransformer updatedByTr = new UserTransformer(richPage.getUpdatedBy());
				dataNode.updatedBy = (JSUser)updatedByTr.transformToJS(null, true, null, null, true, true, null);
			}
			dataNode.revision = richPage.getDataRevision();
			dataNode.canBeDeleted = richPage.can().delete();
		}
		
		
	}
	
	/**
	 * Transactional wrapper around getAvailableSpacesOutOfTransaction.
	 */
	@Override
	@NotNull
	public ArrayList<SharedModelEntityItem<SpaceReference>> getAvailableSpaces(
			@NotNull final IScope scope) {
		return new TransactionalExecuter<ArrayList<SharedModelEntityItem<SpaceReference>>>() {
			
			@Override
			public ArrayList<SharedModelEntityItem<SpaceReference>> executeImpl() {
				return getAvailableSpacesOutOfTransaction(scope);
			}
		}.execute();
	}
	
	/**
	 * Lists every space of the scope's project (path null) through a read-only transaction and
	 * converts each one into a shared item reference for the client.
	 */
	@NotNull
	public static ArrayList<SharedModelEntityItem<SpaceReference>> getAvailableSpacesOutOfTransaction(
			@NotNull IScope scope) {
		
		ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
		//noinspection unchecked
		IterableWithSize<Space> spaces = transaction.spaces().getSpaces().project(scope.getProjectId()).path(null);
		ArrayList<SharedModelEntityItem<SpaceReference>> result = new ArrayList<SharedModelEntityItem<SpaceReference>>();
		for (Space space : spaces) {
			result.add(((InternalSpace)space).asSharedItem());
		}
		return result;
	}
	
	/**
	 * Answers whether a page or document with that name exists in the space, in a read-only
	 * transaction.
	 */
	@Override
	public boolean pageExist(final String projectId, final String spaceId, final String pageName) {
		return new TransactionalExecuter<Boolean>() {
			
			@Override
			public Boolean executeImpl() {
				ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
				return transaction.spaces().getBy().project(projectId).space(spaceId).pageOrDocumentExists(pageName);
			}
		}.execute();
	}
	
	/**
	 * Deletes the selected index entries in a post-commit context. The nodes are split into
	 * modules, rich pages and the rest, which are plain wiki pages. Modules go first, then rich
	 * pages, then repository entries, each group in its own transaction. The localized "items
	 * deleted" text is returned.
	 */
	@Override
	public PostCommitActionResultShared<String> deleteWikiIndexData(final ArrayList<WikiIndexDataNode> data) {
		return PostCommitContextShared.getInstance().execute(new RunnableWEx<String>() {
			@Override
			public String runWEx() throws Exception {
				List<WikiIndexDataNode> datas = new ArrayList<WikiIndexDataNode>(data);
				List<WikiIndexDataNode> modules = new ArrayList<WikiIndexDataNode>();
				List<WikiIndexDataNode> richPages = new ArrayList<WikiIndexDataNode>();
				Iterator<WikiIndexDataNode> i = datas.iterator();
				while (i.hasNext()) {
					WikiIndexDataNode widn = i.next();
					if (widn.isModule) {
						modules.add(widn);
						i.remove();
					} else if (widn.isRichPage) {
						richPages.add(widn);
						i.remove();
					}
				}
				deleteModules(modules);
				deleteRichPages(richPages);
				deleteObjects(datas);
				
				return Localization.getString("form.documentsAndWiki.message.itemsDeleted");
			}
		});
	}
	
	/**
	 * Each rich page is looked up again from the project and path kept in its node scope before it
	 * is deleted.
	 */
	private void deleteRichPages(@NotNull final List<WikiIndexDataNode> richPageNodes) {
		new TransactionalExecuter<String>() {
			
			@Override
			public String executeImpl() {
				for (WikiIndexDataNode richPageNode : richPageNodes) {
					String projectId = richPageNode.scope.getProjectId();
					String pagePath = richPageNode.scope.getDSPath();
					IRichPage richPage = trackerService.getRichPageManager().getRichPage().project(projectId).path(pagePath);
					richPage.delete();
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Deletes each plain wiki page's repository entry at _wiki/<space>/<page> in the project or
	 * root location. A name that is not a single path segment throws IllegalArgumentException,
	 * which ends the transaction.
	 */
	private void deleteObjects(@NotNull final List<WikiIndexDataNode> datas) {
		new TransactionalExecuter<String>() {
			
			@Override
			public String executeImpl() {
				for (WikiIndexDataNode widn : datas) {
					if (!isSinglePathSegment(widn.space) || !isSinglePathSegment(widn.id)) {
						throw new IllegalArgumentException("Invalid wiki page location: " + widn.space + "/" + widn.id);
					}
					IScope scope = widn.scope;
					ILocation loc = getSpaceRepositoryLocation(scope.getProjectId(), widn.space);
					loc = loc.append(widn.id);
					IRepositoryConnection connection = repoService.getConnection(loc);
					connection.delete(loc);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * A single segment is non-empty, is neither "." nor "..", and contains no "/" or "\". Example:
	 * "Home" passes, while "a/b" and ".." fail.
	 */
	private static boolean isSinglePathSegment(@Nullable String name) {
		return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}
	
	/**
	 * Deletes modules inside a module-delete context and a read-only cache context, which
	 * try-with-resources closes in reverse order after the transaction. Anything thrown is
	 * rethrown unchanged, checked or not.
	 */
	private void deleteModules(@NotNull final List<WikiIndexDataNode> modules) {
		try {
			try (ModuleReuseDeleteContext moduleReuseDeleteContext = new ModuleReuseDeleteContext(ModuleReuseDeleteContext.ModuleAction.DELETE); 
					InternalROTxContext internalROTxContext = new InternalROTxContext()) {
				new TransactionalExecuter<Object>() {
					
					@Override
					public Object executeImpl() {
						for (WikiIndexDataNode widn : modules) {
							IModule moduleToDelete = ModulesDataProvider.getModule(widn.scope);
							moduleToDelete.delete();
						}
						return null;
					}
				}.execute();
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/** Throws the throwable as it is, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, and the cast is erased, so the
		// throwable leaves with its real type; the method never returns, and its return type only
		// lets callers write "throw".
		throw (T) thrown;
	}
	
	/**
	 * A space exists when the wiki tree lists its id. For a project it also exists when a
	 * resolvable module sits at a location named by the space id.
	 */
	@Override
	public boolean spaceExists(String projectId, String spaceId) {
		Collection<String> spaceIds = WikiTreeProvider.getSpaces(projectId);
		for (String id: spaceIds) {
			if (id != null && id.equals(spaceId)) {
				return true;
			}
		}
		if (projectId != null) {
			ITrackerProject project = trackerService.getTrackerProject(projectId);
			ILocation location = Location.getLocation(spaceId);
			IModule module = trackerService.getModuleManager().getModule(project, location);
			if (!module.isUnresolvable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the space folder under _wiki and a Home rich page with the given title, in one
	 * transaction.
	 */
	@Override
	public boolean createSpace(@NotNull final String projectId, @NotNull final String spaceId, @Nullable final String spaceTitle) {
		return new TransactionalExecuter<Boolean>() {
			@Override
			public Boolean executeImpl() {
				ILocation location = getSpaceRepositoryLocation(projectId, spaceId);
				IRepositoryConnection connection = repoService.getConnection(location);
				connection.makeFolders(location);
				IRichPage page = trackerService.getRichPageManager().createRichPage().project(StringUtils.getNullOrNotEmpty(projectId)).spaceAndName(spaceId, "Home");
				page.setTitle(spaceTitle);
				page.save();
				return Boolean.valueOf(true);
			}
		}.execute().booleanValue();
	}

    /**
     * A project's space lives under the project location, a global one under the default
     * repository root, in both cases at _wiki/<spaceId>.
     */
    @NotNull
    private ILocation getSpaceRepositoryLocation(@Nullable String projectId, @NotNull String spaceId) {
        ILocation loc = null;
        if (projectId != null) {
            loc = trackerService.getTrackerProject(projectId).getLocation();
        } else {
            loc = Location.getLocationWithRepository("default", "/");
        }
        loc = loc.append("_wiki");
        loc = loc.append(spaceId);
        return loc;
    }

    /**
     * Deletes modules, then rich pages, then the space folders, all in one transaction, so a
     * failure in any step undoes the others.
     */
    @Override
    public boolean deleteSpace(final String projectId, final String spaceId) {
        return new TransactionalExecuter<Boolean>() {
            @Override
            public Boolean executeImpl() {
                deleteModules(projectId, spaceId);
                deleteRichPages(projectId, spaceId);

                deleteSpaceFolders(projectId, spaceId);

                return true;
            }

        }.execute().booleanValue();
    }

    /**
     * Validates the space id as one path segment, then deletes the space's folder under _wiki,
     * under modules and under the pages/spaces configuration folder, wherever it exists.
     */
    private void deleteSpaceFolders(@Nullable String projectId, @NotNull String spaceId) {
        if (!isSinglePathSegment(spaceId)) {
            throw new IllegalArgumentException("Invalid space id: " + spaceId);
        }
        ILocation loc = null;
        if (projectId != null) {
            loc = trackerService.getTrackerProject(projectId).getLocation();
        } else {
            loc = Location.getLocationWithRepository("default", "/");
        }
        String[] spacePaths = new String[] {"_wiki", "modules", ".cydevia/pages/spaces"};
        IRepositoryConnection connection = repoService.getConnection(loc);

        for (String spacePath : spacePaths) {
            ILocation spaceLocation = loc.append(spacePath).append(spaceId);
            if (connection.exists(spaceLocation)) {
                connection.delete(spaceLocation);
            }
        }

    }

    /**
     * Deletes every rich page of the space in the project, or globally when projectId is null.
     */
    private void deleteRichPages(@Nullable String projectId, @NotNull String spaceId) {
        IRichPageManager richPageManager = trackerService.getRichPageManager();
        Collection<IRichPage> richPages = richPageManager.getRichPages().project(projectId).space(spaceId);
        for (IRichPage richPage : richPages) {
            richPage.delete();
        }
    }

    /**
     * Only projects have modules here. Modules of the old style are left alone, and their folder
     * goes when deleteSpaceFolders removes the space's module folder.
     */
    private void deleteModules(@Nullable String projectId, @NotNull String spaceId) {
        IModuleManager manager = trackerService.getModuleManager();
        if (projectId != null) {
            ITrackerProject project = trackerService.getTrackerProject(projectId);
            List<IModule> modules = manager.getModules(project, Location.getLocation(spaceId));
            for (IModule module : modules) {
                if (!module.isOldStyleModule()) {
                    module.delete();
                }
            }
        }
    }

    /**
     * Checks the create right first and throws a user-facing error when it is missing. The source
     * page text is used as the content, and an empty string when no source page is given.
     */
    @Override
    public void createPageFromTemplate(@Nullable final String targetProject, @NotNull final String targetSpace,
            @NotNull final String targetPage, @Nullable final String targetTitle, @Nullable final String sourceProject,
            @NotNull final String sourceSpace, @Nullable final String sourcePage) {

        if (!canCreatePage(targetProject, targetSpace)) {
            throw new UserFriendlyRuntimeException(Localization.getString("form.documentsAndWiki.message.noPermissionToCreateNewWikiPage"));
        }
        String templateContent = "";
        if (sourcePage != null) {
            templateContent = wikiStorageAccessor.loadPageContent(sourceProject, sourceSpace, sourcePage);
        }
        wikiStorageAccessor.savePageContent(targetProject, targetSpace, targetPage, targetTitle, templateContent);

    }

    /**
     * Same permission check; the new page gets the fixed placeholder text.
     */
    @Override
    public void createPageFromDefaultTemplate(@Nullable final String targetProject, @NotNull final String targetSpace,
            @NotNull final String targetPage, @Nullable final String targetTitle) {

        if (!canCreatePage(targetProject, targetSpace)) {
            throw new UserFriendlyRuntimeException(Localization.getString("form.documentsAndWiki.message.noPermissionToCreateNewWikiPage"));
        }
        wikiStorageAccessor.savePageContent(targetProject, targetSpace, targetPage, targetTitle,
                "THIS PAGE HAS NO CONTENT YET.\n\nYOU CAN CREATE AND SAVE CONTENT NOW USING THIS EDITOR");

    }

    /**
     * Globally, the policy decides on a transient WikiPage placed in the space. In a project, the
     * project's own create check for that space is used.
     */
    private boolean canCreatePage(@Nullable String projectId, @NotNull String spaceId) {
        IPersistencePolicy policy = trackerService.getDataService().getPersistencePolicy();
        ITrackerProject project = projectId == null ? null : trackerService.getTrackerProject(projectId);
        if (project == null) {
            return policy.canCreateInstance(createFakeWikiPage(spaceId));
        } else {
            return project.can().createWikiPage(spaceId);
        }
    }

    /**
     * Builds an unsaved WikiPage as the system user, so creating the probe object does not depend
     * on the caller's rights. It gets the location and spaceId that the permission check looks at.
     */
    @NotNull
    private IWikiPage createFakeWikiPage(@NotNull String spaceId) {
        return trackerService.getDataService().getSecurityService().doAsSystemUser(new PrivilegedAction<IWikiPage>() {
            @Override
            public IWikiPage run() {
                final IWikiPage page = (IWikiPage) trackerService.getDataService().createInstance("WikiPage");
                page.setValue("location", Location.getLocation(spaceId));
                page.setValue("spaceId", spaceId);
                return page;
            }
        });
    }


    /**
     * Returns the license users file; a read error becomes a RuntimeException.
     */
    @Override
    public String getUsersFileContent() {
        try {
            return LicenseSecurityManager.getLicenseManager().loadUsersFileContent();
        } catch (IOException e) {
            throw new RuntimeException("Failed to get content of users file.", e);
        }
    }

    /**
     * Writing the users file needs global administration rights; without them the call throws
     * instead of returning false.
     */
    @Override
    public boolean updateUsersFile(String content) {
        if (canWriteConfiguration(null)) {
            return LicenseSecurityManager.getLicenseManager().updateUsersFile(content);
        }
        throw new RuntimeException("Permission denied.");

    }

    /**
     * A null project checks global rights; otherwise the project's context is checked.
     */
    @Override
    public boolean canWriteConfiguration(String projectId) {
        IContextId contextId = null;
        if (projectId != null) {
            contextId = trackerService.getTrackerProject(projectId).getContextId();
        }
        return administrationPolicy.canModify(contextId);
    }

    /**
     * Returns the users pool lock duration as reported by the license manager.
     */
    @Override
    public long getUsersFileLockDuration() {
        LicenseSecurityManager licenseManager = LicenseSecurityManager.getLicenseManager();
        IUsersPool pool = licenseManager.getUsersPool();
        return pool.getLockDuration();
    }

    /**
     * Lists every pool user with the user's main license first and then each add-on license, each
     * marked concurrent or named as the pool reports.
     */
    @Override
    public ArrayList<JSLicenseUser> getLicenseUsers() {
        LicenseSecurityManager licenseManager = LicenseSecurityManager.getLicenseManager();
        IUsersPool pool = licenseManager.getUsersPool();
        Collection<IUsersPool.IUser> users = pool.getUsers();
        ArrayList<JSLicenseUser> result = new ArrayList<JSLicenseUser>(users.size());        
        for (IUsersPool.IUser user: users) {        
            JSLicenseUser licenseUser = new JSLicenseUser();
            licenseUser.userId = user.getName();
            licenseUser.isLoggedIn = user.isLoggedIn();
            LicenseType userLicense = user.getUserLicense();
            licenseUser.licenses.add(new JSLicenseType(userLicense.getId(), user.isConcurrent(), userLicense.getName(), 0));
            List<AddonLicense> addonLicenses = pool.getAddonLicenses(user.getName());
            for (AddonLicense addon: addonLicenses) {
                licenseUser.licenses.add(new JSLicenseType(addon.getId(), user.isConcurrent(addon), addon.getName(), 0));
            }
            result.add(licenseUser);
        }
        return result;
    }

    /**
     * Builds the license usage table for either concurrent or named licenses: processStatistics
     * splits the statistics into top-level rows and child rows, and postProcessStatistics attaches
     * and sorts them.
     */
    @Override
    public List<JSLicenseUsageData> getLicenseUsage(boolean concurrent) {
        LicenseSecurityManager m = LicenseSecurityManager.getLicenseManager();
        Collection<? extends IUsersPool.ILicenseStatistics> statistics;
        if (concurrent) {
            statistics = m.getUsersPool().getConcurrentUserStatistics();
        }
        else {
            statistics = m.getUsersPool().getNamedUserStatistics();
        }
        List<JSLicenseUsage> rootLicenses = new ArrayList<JSLicenseUsage>();
        Map<String, List<JSLicenseUsage>> groupLicenses = new HashMap<String, List<JSLicenseUsage>>();
        processStatistics(concurrent, m, statistics, rootLicenses, groupLicenses);
        return postProcessStatistics(concurrent, m, rootLicenses, groupLicenses);
    }

    /**
     * Sorts the top-level rows and attaches children for concurrent licenses. A single child with
     * the row's own id only repeats the row and is dropped. With more children, the row's
     * available, configured and free counts become the sums of its children, and its peak comes
     * from the pool. Example: children with available 5 and 3 give available 8. Named licenses
     * never have children.
     */
    @NotNull
    private List<JSLicenseUsageData> postProcessStatistics(boolean concurrent, @NotNull LicenseSecurityManager m,
            @NotNull List<JSLicenseUsage> rootLicenses, @NotNull Map<String, List<JSLicenseUsage>> groupLicenses) {
        sortLicenses(rootLicenses);
        List<JSLicenseUsageData> result = new ArrayList<JSLicenseUsageData>();
        for (JSLicenseUsage licenseUsage: rootLicenses) {
            List<JSLicenseUsage> childs = null;
            if (concurrent) {
                childs = groupLicenses.get(licenseUsage.id);
                if (childs != null) {                    
                    if (childs.size() == 1 && StringUtils.areEqual(licenseUsage.id, childs.get(0).id)) {
                        //hide duplicate
                        childs.remove(0);
                    } else if (childs.size() >= 1) {
                        //show grouping data (if a license can be in more than 1 group
                        //the summary data is invalid)
                        licenseUsage.peak = m.getUsersPool().getConcurrentLicensePeak(licenseUsage.id);
                        licenseUsage.available = 0;
                        licenseUsage.configured = 0;
                        licenseUsage.free = 0;
                        for (JSLicenseUsage child: childs) {
                            licenseUsage.available += child.available;
                            licenseUsage.configured += child.configured;
                            licenseUsage.free += child.free;
                        }
                    }
                    sortLicenses(childs);
                }
            }
            result.add(new JSLicenseUsageData(licenseUsage, childs));
        }
        return result;
    }

    /**
     * Rows without the remain flag come first, then rows with it; within each group they are
     * ordered by license name. Example: [B remain, C, A] becomes [A, C, B remain].
     */
    private void sortLicenses(@NotNull List<JSLicenseUsage> licenses) {
        Collections.sort(licenses, new Comparator<JSLicenseUsage>() {
            @Override
            public int compare(JSLicenseUsage o1, JSLicenseUsage o2) {
                if (o1.remain == o2.remain) {
                    return o1.license.compareTo(o2.license);
                }
                if (o1.remain) {
                    return 1;
                }
                return -1;
            }
        });
    }

    /**
     * Converts each statistic into a row. Concurrent group and add-on licenses are filed only as
     * children under the id of the user license they belong to. Any other concurrent license gets
     * a top-level copy. When its capacity is not 0, the original is also filed as a remain child
     * under its own id, next to the group licenses. Named licenses take their available count from
     * the product license and are always top level.
     */
    private void processStatistics(boolean concurrent, @NotNull LicenseSecurityManager m,
            @NotNull Collection<? extends IUsersPool.ILicenseStatistics> statistics, @NotNull List<JSLicenseUsage> rootLicenses,
            @NotNull Map<String, List<JSLicenseUsage>> groupLicenses) {
        for (IUsersPool.ILicenseStatistics licenseStatistics: statistics) { 
            JSLicenseUsage licenseUsage = new JSLicenseUsage();
            LicenseType userLicense = licenseStatistics.getLicense();
            licenseUsage.id = userLicense.getId();
            licenseUsage.license = userLicense.getName();
            licenseUsage.free = licenseStatistics.getFreeSlots();
            licenseUsage.configured = licenseStatistics.getConfiguredSlots();
            ProductLicense productLicense = ObjectUtils.notNull(m.getProductLicense());
            if (concurrent) {                         
                IUsersPool.IConcurrentLicenseStatistics concurrentStatistics = (IUsersPool.IConcurrentLicenseStatistics) licenseStatistics;
                licenseUsage.peak = concurrentStatistics.getPeakSlots();
                licenseUsage.available = concurrentStatistics.getCapacity();
                if (userLicense.isGroupLicense()) {
                    licenseUsage.group = userLicense.getGroup();
                    if (userLicense instanceof GroupLicense) {
                        String id = ((GroupLicense) userLicense).getUserLicense().getId();
                        putIntoMap(groupLicenses, id, licenseUsage);
                    } else if (userLicense instanceof AddonLicense) {
                        String id = ((AddonLicense) userLicense).getLicenseId();
                        putIntoMap(groupLicenses, id, licenseUsage);
                    }
                    continue;
                }
                //append clone, add remain=true flag depending on
                //availability and group licenses
                rootLicenses.add(licenseUsage.myClone());
                if (licenseUsage.available != 0) {
                    licenseUsage.remain = true;
                    putIntoMap(groupLicenses, userLicense.getId(), licenseUsage);
                }
            } else {
                licenseUsage.available = productLicense.getNamedUsersForLicense(userLicense);
                rootLicenses.add(licenseUsage);
            }
        }
    }

    /**
     * Appends to the list stored under key, creating the list on first use.
     */
    private void putIntoMap(@NotNull Map<String, List<JSLicenseUsage>> targetMap, @NotNull String key, @NotNull JSLicenseUsage value) {
        List<JSLicenseUsage> list = targetMap.get(key);
        if (list == null) {
            list = new ArrayList<JSLicenseUsage>();
            targetMap.put(key, list);
        }
        list.add(value);
    }        

    /**
     * On a cluster the link is made absolute with the base.url property, so it leads to the same
     * activation page from any node; otherwise it stays relative.
     */
    @NotNull
    private String getActivationLink() {
        ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
        String activationLink = "/cydevia/activate/online";
        if (clusterService.isCluster()) {
            activationLink = clusterService.info().getMultiInstanceProperty("base.url") + activationLink;
        }
        return activationLink;
    }

    /**
     * For each selected module, collects the names of derived modules the user cannot modify, so
     * the client can warn before acting on the source; nodes that are not modules are skipped.
     */
    @Override
    public ArrayList<String> hasModifyPermissionForDerivedModules(IScope scope, ArrayList<WikiIndexDataNode> sourceModules) {
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        IProject p = trackerService.getProjectsService().getProject(scope.getProjectId());
        IPersistencePolicy policy = trackerService.getDataService().getPersistencePolicy();
        ArrayList<String> modules = new ArrayList<String>();
        for (WikiIndexDataNode sourceModule : sourceModules) {
            if (sourceModule.isModule) {
                IModule module = ModulesDataProvider.getModuleManager().getModule(p, Location.getLocation(sourceModule.space + "/" + sourceModule.id));
                for (Object obj : module.getDerivedModules()) {
                    IModule dm = (IModule) obj;
                    if (!policy.canModifyInstance(dm)) {
                        modules.add(dm.getModuleName());
                    }
                }
            }
        }
        return modules;
    }

    @Override
    public String ping() {
        return "pong";
    }

    /**
     * Resolves one page parameter from its macro text. The first key of the processed parameters
     * is the parameter reported. Value and allowed values are converted for the client, and
     * allowed values that raise a user-facing error are sent as null.
     */
    @Override
    public JSPageParameter getPageParameters(String macroText, String projectId, String requestValue) {
        PageParameters pageParameters = new PageParameters();
        pageParameters.processParameter(macroText, projectId, requestValue);
        JSPageParameter result = new JSPageParameter();
        String paramId = pageParameters.keySet().iterator().next();
        result.id = paramId;
        String type = pageParameters.getType(paramId);
        ParameterMacroConfiguration conf = pageParameters.getConfiguration(paramId);
        JSCurrentValue currentValue = pageParameters.getCurrentValue(conf.getId());
        result.isMulti = pageParameters.isMulti(paramId);
        result.value = transformValue(pageParameters.get(paramId), type, conf, pageParameters);
        try {
            result.allowedValues = transformValue(pageParameters.getAllowedValues(paramId), type, null, null);
        } catch (UserFriendlyRuntimeException e) {
            result.allowedValues = null;
        }
        result.hasEmptyAllowedValue = pageParameters.hasEmptyAllowedValue(paramId);
        result.currentValue = currentValue;
        result.type = type;
        return result;
    }

    /**
     * String, boolean and date values are wrapped directly. For other types, a list is converted
     * item by item, dropping items that convert to null, and a single value is converted on its
     * own.
     */
    private IJSUIValue transformValue(Object value, String type, ParameterMacroConfiguration conf, PageParameters pageParameters) {
        if ("string".equals(type) || "boolean".equals(type) || "date".equals(type)) {
            IJSUIValue wrapValue = JSUIObject.wrapValue(value);
            if (wrapValue instanceof JSUIObject.ArrayListWrapper) {
                //JSUIObject.wrapValue turns null into an array wrapper, replace it by an empty string array
                wrapValue = new JSUIObject.ArrayListStringWrapper(new ArrayList<String>());
            }
            return wrapValue;
        } else {
            if (value instanceof List) {
                List result = new ArrayList();
                List values = (List) value;
                for (Object listValue : values) {
                    Object transformSingleValue = transformSingleValue(listValue, conf, pageParameters);
                    if (transformSingleValue != null) {
                        result.add(transformSingleValue);
                    }
                }
                return new JSUIObject.ArrayListWrapper(result);
            } else {
                return transformSingleValue(value, conf, pageParameters);
            }
        }
    }

    /**
     * A value listed among the configuration's current values is replaced by the page's current
     * value. Persistent objects are converted, and unresolvable ones keep their id so the client
     * can still name them. Enum options become client options, and any other value gives null.
     */
    private IJSUIValue transformSingleValue(Object listValue, ParameterMacroConfiguration conf, PageParameters pageParameters) {
        if (conf != null && conf.currentValues.contains(listValue)) {
            return pageParameters.getCurrentValue(conf.getId());
        }
        if (listValue instanceof IPObject) {
            IPObject pObjectValue = (IPObject) listValue;
            IJSUIObject transformedInstance = PObjectDataProvider.transformInstance(pObjectValue, null, false, null, null, true, false, null);
            if (pObjectValue.isUnresolvable()) {
                transformedInstance.setValue("id", pObjectValue.getLocalId().getObjectName());
            }
            return transformedInstance;
        } else if (listValue instanceof IEnumOption) {
            IEnumOption enumValue = (IEnumOption) listValue;
            return AbstractTransformer.transformEnumValueToJS(enumValue);
        }
        return null;
    }

    /**
     * Applies the client's changes to the vault in one update. Removed items give keys to delete,
     * added items give new credentials, and an item flagged both ways ends up in both lists. A
     * null list changes nothing, and the reloaded vault is returned either way.
     */
    @Override
    public WikiResultData saveUserAccountVault(List<JSUserAccountVaultItem> items) {
        if (items != null) {
            Map<String, UserAccountVault.Credentials> addedRecords = new HashMap<String, UserAccountVault.Credentials>();
            List<String> removedKeys = new ArrayList<String>();
            for (JSUserAccountVaultItem item: items) {
                if (item.isRemoved()) {
                    removedKeys.add(item.getKey());
                }
                if (item.isAdded()) {
                    addedRecords.put(item.getKey(), new UserAccountVault.Credentials(item.getUser(), item.getPassword()));
                }
            }
            UserAccountVault.getInstance().update(addedRecords, removedKeys);
        }
        WikiResultData result = new WikiResultData();
        result.resultData = getUserAccountVaultMacroData();
        result.message = WikiDataService.CONFIGURATION_HAS_BEEN_SAVED;
        return result;
    }

    /**
     * Stores the whole language configuration object for the context under the languages
     * configuration id.
     */
    private void saveLanguageConfiguration(IContextId contextId, LanguagesConfiguration languageDefinitionProvider) {
        configService.saveConfiguration("com.cydevia.languages.config", contextId, languageDefinitionProvider);
    }
}
