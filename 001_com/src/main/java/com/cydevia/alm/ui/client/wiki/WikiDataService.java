/*
 * Declares the synchronous side of a GWT RPC service for wiki macros. The server implements these
 * methods. Client code reaches them only through the paired WikiDataServiceAsync proxy, whose
 * methods mirror these by name and parameter types and add a trailing callback. Each call
 * serializes its arguments, runs on the server and returns one value. The calls cover saving and
 * removing macro configuration, creating and deleting spaces and pages, loading the wiki index,
 * editing the users file, license reports, LDAP sync and repository management.
 */
package com.cydevia.alm.ui.client.wiki;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.postcommit.PostCommitActionResultShared;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.ui.shared.wiki.JSPageParameter;
import com.cydevia.alm.ui.shared.wiki.WikiConfigurationMacroData;
import com.cydevia.alm.ui.shared.wiki.WikiData;
import com.cydevia.alm.ui.shared.wiki.WikiIndexData;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.WikiXMLEditorMacroData;
import com.cydevia.alm.ui.shared.wiki.autoassign.WikiAutoAssignData;
import com.cydevia.alm.ui.shared.wiki.languages.LanguageInfo;
import com.cydevia.alm.ui.shared.wiki.ldap.WikiLdapSyncReport;
import com.cydevia.alm.ui.shared.wiki.license.JSLicenseUsageData;
import com.cydevia.alm.ui.shared.wiki.license.JSLicenseUser;
import com.cydevia.alm.ui.shared.wiki.notifications.NotificationsMacroData;
import com.cydevia.alm.ui.shared.wiki.repositories.RepositoriesData;
import com.cydevia.alm.ui.shared.wiki.repositories.RepositoryInfo;
import com.cydevia.alm.ui.shared.wiki.useraccountvault.JSUserAccountVaultItem;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GWT resolves this path against the module's base URL to reach the servlet, so the server-side
 * mapping must use the same name or every call fails.
 */
@RemoteServiceRelativePath("WikiDataService")
public interface WikiDataService extends RemoteService {

    /**
     * Interface constants are implicitly static and final. Localization.getString therefore runs
     * once, when the interface is initialised, and later locale changes do not alter this text.
     */
    String CONFIGURATION_REMOVED = Localization.getString("form.documentsAndWiki.message.configurationRemovedSuccessfully");

    /**
     * Resolved once, in the same way as the constant above.
     */
    String CONFIGURATION_HAS_BEEN_SAVED = Localization.getString("form.documentsAndWiki.message.configurationSaved");

    /**
     * Declared as LinkedHashMap rather than Map, so GWT generates a serializer for that one class,
     * and the field entries keep their insertion order across the wire.
     */
    WikiData getWikiData(String spaceId, PortalSiteContext siteContext, LinkedHashMap<String, String> fields);

    /**
     * The four Strings are matched by position. An async caller's first argument arrives here as
     * spaceId, whatever name that caller gives it.
     */
    WikiResultData saveFormFilter(String spaceId, String pageName, String context, String columnsString);

    WikiResultData saveReadOnlyFields(String spaceId, String pageName, String context, String readonlyString);

    NotificationsMacroData saveNotifications(String spaceId, String action);

    WikiResultData saveNotificationSettings(String settings);

    WikiResultData saveXML(WikiXMLEditorMacroData data);

    WikiConfigurationMacroData removeConfiguration(LinkedHashMap<String, String> fields, PortalSiteContext siteContext);

    WikiResultData savePlanning(String spaceId, String settings);

    WikiResultData saveLinking(String spaceId, String settings);

    WikiResultData saveSchedule(String settings);

    String removeConfigLocation(String spaceId, String filename, String locationId);

    WikiResultData saveCalculatedFieldsDetail(String spaceId, String filename, String context, String fieldsOption);

    WikiResultData saveAutocreate(String settings);

    String removeRepoFile(String spaceId, String filename);

    WikiResultData saveLdapSync(String settings);

    WikiLdapSyncReport synchronizeUsers(boolean askFirst, boolean removeMissing);

    String startRecalculatingFields(String spaceId, String filename);

    WikiResultData startStopScheduler(boolean start);

    WikiResultData saveRepository(RepositoryInfo inputRepository, String oldRepositoryId);

    RepositoriesData removeRepository(String id, String parentId);

    RepositoriesData moveRepository(String id, String parentId, boolean up);

    WikiAutoAssignData saveAutoAssign(String ruleId, int ruleIndex, String rules);

    boolean canWriteConfiguration(String spaceId);

    /**
     * The explicit public modifier changes nothing in an interface. The ArrayList result reaches
     * the async side through AsyncCallback<ArrayList<String>>.
     */
    public ArrayList<String> hasModifyPermissionForDerivedModules(IScope scope, ArrayList<WikiIndexDataNode> wikiIndexData);

    WikiIndexData loadWikiIndexData(PortalSiteContext siteContext, String query);

    @NotNull
    ArrayList<SharedModelEntityItem<SpaceReference>> getAvailableSpaces(@NotNull IScope scope);

    boolean pageExist(String filename, String spaceId, String templateId);

    boolean spaceExists(String spaceId, String filename);

    PostCommitActionResultShared<String> deleteWikiIndexData(ArrayList<WikiIndexDataNode> wikiIndexData);

    boolean deleteSpace(String conextStr, String spaceId);

    boolean createSpace(@NotNull String contextStr, @NotNull String spaceId, @Nullable String spaceTitle);

    /**
     * Returns nothing. A normal return reaches the async caller as onSuccess(null) through
     * AsyncCallback<Void>, and a thrown exception reaches onFailure.
     */
    void createPageFromTemplate(@Nullable String spaceId, @NotNull String templateId, @NotNull String fileName, @Nullable String parentSpaceId, @Nullable String spaceTitle,
                                @NotNull String fileTitle, @Nullable String pageType);

    void createPageFromDefaultTemplate(@Nullable String spaceId, @NotNull String fileName, @NotNull String fileContext, @Nullable String spaceTitle);

    String getUsersFileContent();

    boolean updateUsersFile(String content);

    /**
     * The primitive long comes back boxed as Long on the async side. The boolean results here
     * likewise arrive as Boolean.
     */
    long getUsersFileLockDuration();

    ArrayList<JSLicenseUser> getLicenseUsers();

    List<JSLicenseUsageData> getLicenseUsage(boolean includeMissingUsers);

    String ping();

    public JSPageParameter getPageParameters(String cookie, String spaceId, String pageName);

    WikiResultData saveUserAccountVault(List<JSUserAccountVaultItem> userAccountVaultItemList);

    /**
     * Takes and returns a LanguageInfo. The caller receives a freshly deserialized object that
     * reflects the server's changes, not the instance it sent.
     */
    LanguageInfo saveLanguage(PortalSiteContext siteContext, LanguageInfo language);
}
