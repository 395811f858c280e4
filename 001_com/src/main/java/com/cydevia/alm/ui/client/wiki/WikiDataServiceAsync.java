/*
 * Gives client code the callback form of WikiDataService. GWT.create on the service interface
 * yields a proxy that implements this one. Each method sends its arguments to the matching server
 * method and returns at once. The result, or the server's exception, later reaches the trailing
 * AsyncCallback through onSuccess or onFailure, so code that needs the value must run inside that
 * callback. Independent calls may complete in any order, and void results arrive as Void with a
 * null value.
 */
package com.cydevia.alm.ui.client.wiki;

import com.google.gwt.user.client.rpc.AsyncCallback;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GWT pairs this interface with WikiDataService by name and package. Every method must mirror one
 * there, with the same name and parameter types plus a final AsyncCallback, or the GWT compiler
 * rejects the pair.
 */
public interface WikiDataServiceAsync {

    /**
     * The first String is named cookie here but spaceId on the service. Values pass by position,
     * so whatever is given first is read as spaceId.
     */
    void getWikiData(String cookie, PortalSiteContext siteContext, LinkedHashMap<String, String> fields, AsyncCallback<WikiData> callback);

    /**
     * The names here run context, filename, spaceId, while the service declares spaceId, pageName,
     * context. The server therefore reads the first value as spaceId and the third as context.
     */
    void saveFormFilter(String context, String filename, String spaceId, String columnsString, AsyncCallback<WikiResultData> callback);

    void saveXML(WikiXMLEditorMacroData wikiXMLEditorMacroData, AsyncCallback<WikiResultData> callback);

    void removeConfiguration(LinkedHashMap<String, String> fields, PortalSiteContext siteContext, AsyncCallback<WikiConfigurationMacroData> callback);

    /**
     * Same positional mapping as saveFormFilter: the third value reaches the server as context.
     */
    void saveReadOnlyFields(String context, String filename, String spaceId, String readonly, AsyncCallback<WikiResultData> callback);

    void saveNotifications(String spaceId, String action, AsyncCallback<NotificationsMacroData> callback);

    void saveNotificationSettings(String settings, AsyncCallback<WikiResultData> callback);

    void savePlanning(String spaceId, String settings, AsyncCallback<WikiResultData> callback);

    void saveLinking(String spaceId, String settings, AsyncCallback<WikiResultData> callback);

    void saveSchedule(String settings, AsyncCallback<WikiResultData> callback);

    /**
     * The value named context here arrives as the server's spaceId.
     */
    void removeConfigLocation(String context, String filename, String locationId, AsyncCallback<String> callback);

    /**
     * Same positional mapping as saveFormFilter: the first value is read as spaceId and the third
     * as context.
     */
    void saveCalculatedFieldsDetail(String context, String filename, String spaceId, String fieldsOption, AsyncCallback<WikiResultData> callback);

    void saveAutocreate(String settings, AsyncCallback<WikiResultData> callback);

    /**
     * The server receives these two values as spaceId and then filename, in this order.
     */
    void removeRepoFile(String filename, String repositoryId, AsyncCallback<String> callback);

    void saveLdapSync(String settings, AsyncCallback<WikiResultData> callback);

    void synchronizeUsers(boolean askFirst, boolean removeMissing, AsyncCallback<WikiLdapSyncReport> callback);

    /**
     * The first value arrives as the server's spaceId.
     */
    void startRecalculatingFields(String context, String filename, AsyncCallback<String> callback);

    void startStopScheduler(boolean start, AsyncCallback<WikiResultData> callback);

    void saveAutoAssign(String ruleId, int ruleIndex, String rules, AsyncCallback<WikiAutoAssignData> callback);

    void loadWikiIndexData(PortalSiteContext siteContext, String query, AsyncCallback<WikiIndexData> callback);

    /**
     * The callback's element type must match the service's ArrayList declaration exactly for the
     * pair to compile.
     */
    void getAvailableSpaces(IScope scope, AsyncCallback<ArrayList<SharedModelEntityItem<SpaceReference>>> callback);

    /**
     * The server's primitive boolean is boxed to Boolean for this callback.
     */
    void pageExist(String filename, String spaceId, String templateId, AsyncCallback<Boolean> stringAsyncCallback);

    void spaceExists(String spaceId, String filename, AsyncCallback<Boolean> stringAsyncCallback);

    void deleteWikiIndexData(ArrayList<WikiIndexDataNode> wikiIndexData, AsyncCallback<PostCommitActionResultShared<String>> stringAsyncCallback);

    void createSpace(@NotNull String contextStr, @NotNull String spaceId, @Nullable String spaceTitle, AsyncCallback<Boolean> callback);

    void deleteSpace(String conextStr, String spaceId, AsyncCallback<Boolean> callback);

    void createPageFromTemplate(@Nullable String spaceId, @NotNull String templateId, @NotNull String fileName, @Nullable String parentSpaceId, @Nullable String spaceTitle,
                                @NotNull String fileTitle, @NotNull String pageType, AsyncCallback<Void> callback);

    void createPageFromDefaultTemplate(@Nullable String spaceId, @NotNull String fileName, @NotNull String fileContext, @Nullable String spaceTitle, AsyncCallback<Void> callback);

    void getUsersFileContent(AsyncCallback<String> stringAsyncCallback);

    void updateUsersFile(String content, AsyncCallback<Boolean> stringAsyncCallback);

    void canWriteConfiguration(String spaceId, AsyncCallback<Boolean> asyncCallback);

    /**
     * Long wraps the service's primitive long result.
     */
    void getUsersFileLockDuration(AsyncCallback<Long> longAsyncCallback);

    void getLicenseUsers(AsyncCallback<ArrayList<JSLicenseUser>> asyncCallback);

    /**
     * Declared with the List interface, so GWT must be able to serialize whichever List
     * implementation the server returns.
     */
    void getLicenseUsage(boolean includeMissingUsers, AsyncCallback<List<JSLicenseUsageData>> asyncCallback);

    void ping(AsyncCallback<String> callback);

    void saveRepository(RepositoryInfo inputRepository, String oldRepositoryId, AsyncCallback<WikiResultData> callback);

    /**
     * The server receives these values as id and parentId, in this order.
     */
    void removeRepository(String spaceId, String filename, AsyncCallback<RepositoriesData> asyncCallback);

    void moveRepository(String id, String parentId, boolean up, AsyncCallback<RepositoriesData> asyncCallback);

    void hasModifyPermissionForDerivedModules(IScope scope, ArrayList<WikiIndexDataNode> wikiIndexData, AsyncCallback<ArrayList<String>> asyncCallback);

    void getPageParameters(String cookie, String spaceId, String pageName, AsyncCallback<JSPageParameter> asyncCallback);

    void saveUserAccountVault(List<JSUserAccountVaultItem> userAccountVaultItemList, AsyncCallback<WikiResultData> callback);

    /**
     * The callback receives a freshly deserialized LanguageInfo, not the instance passed in, so
     * changes made on the server are visible only in that result.
     */
    void saveLanguage(PortalSiteContext siteContext, LanguageInfo language, AsyncCallback<LanguageInfo> callback);
}
