package com.cydevia.alm.ui.server.wiki;
import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.IRichPageManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.LanguagesConfiguration;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.wiki.JSCurrentValue;
import com.cydevia.alm.ui.shared.wiki.JSPageParameter;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.license.JSLicenseUsage;
import com.cydevia.alm.ui.shared.wiki.license.JSLicenseUsageData;
import com.cydevia.alm.ui.shared.wiki.license.JSLicenseUser;
import com.cydevia.alm.ui.shared.wiki.useraccountvault.JSUserAccountVaultItem;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.AddonLicense;
import com.cydevia.platform.internal.GroupLicense;
import com.cydevia.platform.internal.IUsersPool;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.LicenseType;
import com.cydevia.platform.internal.ProductLicense;
import com.cydevia.platform.internal.security.UserAccountVault;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSLicenseType;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiDataServiceImpl extends RPCServlet implements WikiDataService {

    public interface WikiStorageAccessor {

        String loadPageContent(final String sourceProject, final String sourceSpace, final String sourcePage);

        void savePageContent(final String targetProject, final String targetSpace, final String targetPage, @Nullable final String targetTitle, final String templateContent);

        void updateWikiPageTitle(@Nullable final String projectId, @Nullable final String spaceId, @NotNull final String pageId, @Nullable final String title);

    }

    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static IRepositoryConfigService configService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
    private static IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
    private IAdministrationPolicy administrationPolicy = (IAdministrationPolicy) PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);
    public static WikiStorageAccessor wikiStorageAccessor;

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

    private void deleteSpaceFolders(@Nullable String projectId, @NotNull String spaceId) {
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

    private void deleteRichPages(@Nullable String projectId, @NotNull String spaceId) {
        IRichPageManager richPageManager = trackerService.getRichPageManager();
        Collection<IRichPage> richPages = richPageManager.getRichPages().project(projectId).space(spaceId);
        for (IRichPage richPage : richPages) {
            richPage.delete();
        }
    }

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

    @Override
    public void createPageFromDefaultTemplate(@Nullable final String targetProject, @NotNull final String targetSpace,
            @NotNull final String targetPage, @Nullable final String targetTitle) {

        if (!canCreatePage(targetProject, targetSpace)) {
            throw new UserFriendlyRuntimeException(Localization.getString("form.documentsAndWiki.message.noPermissionToCreateNewWikiPage"));
        }
        wikiStorageAccessor.savePageContent(targetProject, targetSpace, targetPage, targetTitle,
                "THIS PAGE HAS NO CONTENT YET.\n\nYOU CAN CREATE AND SAVE CONTENT NOW USING THIS EDITOR");

    }

    private boolean canCreatePage(@Nullable String projectId, @NotNull String spaceId) {
        IPersistencePolicy policy = trackerService.getDataService().getPersistencePolicy();
        ITrackerProject project = projectId == null ? null : trackerService.getTrackerProject(projectId);
        if (project == null) {
            return policy.canCreateInstance(createFakeWikiPage(spaceId));
        } else {
            return project.can().createWikiPage(spaceId);
        }
    }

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


    @Override
    public String getUsersFileContent() {
        try {
            return LicenseSecurityManager.getLicenseManager().loadUsersFileContent();
        } catch (IOException e) {
            throw new RuntimeException("Failed to get content of users file.", e);
        }
    }

    @Override
    public boolean updateUsersFile(String content) {
        if (canWriteConfiguration(null)) {
            return LicenseSecurityManager.getLicenseManager().updateUsersFile(content);
        }
        throw new RuntimeException("Permission denied.");

    }

    @Override
    public boolean canWriteConfiguration(String projectId) {
        IContextId contextId = null;
        if (projectId != null) {
            contextId = trackerService.getTrackerProject(projectId).getContextId();
        }
        return administrationPolicy.canModify(contextId);
    }

    @Override
    public long getUsersFileLockDuration() {
        LicenseSecurityManager licenseManager = LicenseSecurityManager.getLicenseManager();
        IUsersPool pool = licenseManager.getUsersPool();
        return pool.getLockDuration();
    }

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

    private void putIntoMap(@NotNull Map<String, List<JSLicenseUsage>> targetMap, @NotNull String key, @NotNull JSLicenseUsage value) {
        List<JSLicenseUsage> list = targetMap.get(key);
        if (list == null) {
            list = new ArrayList<JSLicenseUsage>();
            targetMap.put(key, list);
        }
        list.add(value);
    }        

    @NotNull
    private String getActivationLink() {
        ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
        String activationLink = "/cydevia/activate/online";
        if (clusterService.isCluster()) {
            activationLink = clusterService.info().getMultiInstanceProperty("base.url") + activationLink;
        }
        return activationLink;
    }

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

    private void saveLanguageConfiguration(IContextId contextId, LanguagesConfiguration languageDefinitionProvider) {
        configService.saveConfiguration("com.cydevia.languages.config", contextId, languageDefinitionProvider);
    }


}
