/*
 * Entry point for OSLC operations against configured friend servers. It loads and saves the global
 * friend-server settings, the semantic and mapping settings, and the per-project service-provider
 * settings through the repository configuration service, and returns empty defaults when nothing
 * is stored. Resource reads, backlink creation and removal, and request-token calls first pick the
 * friend server whose root-services URL best matches the target URL. They then build an OSLC
 * client from a freshly fetched root-services document and act as the current user. Consumer keys
 * are requested by posting a JSON registration to the URL that the root-services document names.
 */
package com.cydevia.alm.oslc.internal;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.configuration.IFriendServerConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcMappingConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcSemanticConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcServiceProvidersConfiguration;
import com.cydevia.alm.oslc.internal.configuration.OslcConfiguration;
import com.cydevia.alm.oslc.internal.configuration.OslcMappingConfiguration;
import com.cydevia.alm.oslc.internal.configuration.OslcSemanticConfiguration;
import com.cydevia.alm.oslc.internal.configuration.OslcServiceProvidersConfiguration;
import com.cydevia.alm.oslc.internal.oauth.OslcOAuthClientCache;
import com.cydevia.alm.oslc.internal.rootservices.IRootServicesConfiguration;
import com.cydevia.alm.oslc.internal.rootservices.RootServicesConfigurationImpl;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientResponse;
import org.eclipse.lyo.client.oslc.OAuthRedirectException;
import org.eclipse.lyo.client.oslc.OslcClient;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

public class OslcService implements IOslcService {
    @NotNull
    private static final Logger log = Logger.getLogger(OslcService.class); // NOSONAR
    /**
     * Injected collaborators: configuration storage, the current user, a shared OAuth client cache
     * passed to every client built here, and project and context lookups.
     */
    private @NotNull IRepositoryConfigService configService;
    private @NotNull ISecurityService securityService;
    private @NotNull OslcOAuthClientCache oslcOAuthClientCache;
    private @NotNull IProjectService projectService;
    private @NotNull IContextService contextService;

    @Inject
    public OslcService(@NotNull IRepositoryConfigService configService, @NotNull ISecurityService securityService,
            @NotNull OslcOAuthClientCache oslcOAuthClientCache, @NotNull IProjectService projectService,
            @NotNull IContextService contextService) {
        this.configService = configService;
        this.securityService = securityService;
        this.oslcOAuthClientCache = oslcOAuthClientCache;
        this.projectService = projectService;
        this.contextService = contextService;
    }

    /**
     * Returns null when the context does not exist, so callers never ask the configuration service
     * about unknown contexts; the stored data itself may also be null, and callers treat both
     * cases the same way.
     */
    @Nullable
    private Object readConfigurationDataIfExists(@NotNull String configurationId, @NotNull IContextId contextId) {
        return contextService.contextExists(contextId) ? configService.getReadConfiguration(configurationId, contextId).getData() : null;
    }

    @Override
    public @NotNull OslcConfiguration loadConfiguration() {
        // Friend-server settings live only in the global default context; with none stored, an
        // empty list comes back, so every lookup by URL yields null and the callers throw
        // FriendServerNotDefinedException.
        Object data = readConfigurationDataIfExists("com.cydevia.alm.oslc.configuration", ContextId.getGlobalContextId("default"));
        if (data == null) {
            return new OslcConfiguration(new ArrayList<>());
        }
        return (OslcConfiguration) data;
    }

    @Override
    public @NotNull IOslcSemanticConfiguration loadOslcSemanticConfiguration() {
        // Missing semantic settings are not fatal: a warning is logged and an object with three
        // empty lists is returned instead.
        Object data = readConfigurationDataIfExists("com.cydevia.alm.oslc.configuration.oslcsemantic", ContextId.getGlobalContextId("default"));
        if (data == null) {
            log.warn("Configuration file oslc-semantics.xml is missing.");
            return new OslcSemanticConfiguration(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }
        return (OslcSemanticConfiguration) data;
    }

    @Override
    public void saveConfiguration(@NotNull IOslcConfiguration configuration) {
        // Writes to the same configuration id and global context that loadConfiguration reads
        // from.
        configService.saveConfiguration("com.cydevia.alm.oslc.configuration", ContextId.getGlobalContextId("default"), configuration);
    }

    @Override
    @SneakyThrows
    public @NotNull IRootServicesConfiguration getRootServicesConfiguration(@NotNull URI rootServicesUrl) {
        // Each call creates a new client and issues a plain GET with no extra headers;
        // @SneakyThrows lets the client's checked exceptions pass up unchecked.
        OslcClient rootServicesClient = new OslcClient();
        ClientResponse response = rootServicesClient.getResource(rootServicesUrl.toString(), Collections.emptyMap());
        // Only 2xx responses are parsed; any other status becomes a localized error that names the
        // requested URL.
        if (response.getStatusType().getFamily() == Response.Status.Family.SUCCESSFUL) {
            return new RootServicesConfigurationImpl(response.getEntity(InputStream.class));
        } else {
            throw new UserFriendlyRuntimeException(Localization.getString("navigation.topic.administration.oslc.friends.openRootServicesUrlErrorMessage",
                    new String[] { rootServicesUrl.toASCIIString() }));
        }
    }

    private @NotNull IOslcClient getOslcClient(@NotNull IFriendServerConfiguration friendServerConfiguration) {
        // Every call re-fetches the root-services document over the network, so createBacklink and
        // removeBacklink, which build two clients, fetch it twice.
        return new OslcClientImpl(Configuration.getInstance().getBaseURL(), friendServerConfiguration, oslcOAuthClientCache, getRootServicesConfiguration(friendServerConfiguration.getRootServicesUrl()));
    }

    @Override
    public @Nullable <T extends AbstractResource> T getResource(@NotNull String uri, @NotNull Class<T> resourceType) throws OAuthRedirectException, FriendServerNotDefinedException {
        // The friend server is chosen by matching the resource URL against root-services URLs, so
        // a resource on an unconfigured host fails here, before any network call.
        IFriendServerConfiguration friendServerConfiguration = loadConfiguration().getFriendServerConfigurationByResourceUrl(uri);
        if (friendServerConfiguration == null) {
            throw new FriendServerNotDefinedException();
        }
        return getOslcClient(friendServerConfiguration).getResource(securityService.getCurrentUser(), uri, resourceType);
    }

    @Override
    public void saveServiceProvidersConfiguration(@NotNull String projectId, @NotNull IOslcServiceProvidersConfiguration configuration) {
        // Service-provider settings are stored per project, in that project's own context.
        configService.saveConfiguration("com.cydevia.alm.oslc.configuration.serviceproviders", projectService.getProject(projectId).getContextId(), configuration);
    }

    @Override
    public @NotNull IOslcServiceProvidersConfiguration loadServiceProvidersConfiguration(@NotNull String projectId) {
        // An unresolvable project, a missing context or absent data all produce the same empty
        // configuration.
        Object data = !projectService.getProject(projectId).isUnresolvable()
                ? readConfigurationDataIfExists("com.cydevia.alm.oslc.configuration.serviceproviders", projectService.getProject(projectId).getContextId()) :
                null;
        if (data == null) {
            return new OslcServiceProvidersConfiguration(new ArrayList<>());
        }
        return (OslcServiceProvidersConfiguration) data;
    }

    /**
     * Checked exception whose localized message reports that no friend server is configured for
     * the requested URL.
     */
    public static class FriendServerNotDefinedException extends Exception {
        private static final long serialVersionUID = 1L;

        public FriendServerNotDefinedException() {
            super(Localization.getString("oslc.config.missingFriendServer"));
        }
    }

    @Override
    public @NotNull String requestConsumerKey(@NotNull URI rootServicesUrl, @NotNull String secret) {
        IRootServicesConfiguration rootServicesConfiguration = getRootServicesConfiguration(rootServicesUrl);

        String consumerKeyUrl = rootServicesConfiguration.getRequestConsumerKeyUrl();

        // Registration body sent as JSON: this server's base URL as the name, the caller's secret
        // as a plain string, and the boolean flag set to true.
        Map<String, Object> paramsMap = new HashMap<>(3);
        paramsMap.put("name", Configuration.getInstance().getBaseURL().toString());
        paramsMap.put("secretType", "string");
        paramsMap.put("secret", secret);
        paramsMap.put("trusted", true);
        JSONObject params = new JSONObject(paramsMap);

        OslcClient newClient = new OslcClient();
        ClientResponse response;
        // Transport failures are rethrown unchecked with the target URL and the original message,
        // keeping the cause.
        try {
            response = newClient.createResource(consumerKeyUrl, params.toJSONString(), "application/json");
        } catch (Exception e) {
            String format = "Failed to request consumer key: url= %s, error = %s";
            throw new RuntimeException(String.format(format, consumerKeyUrl, e.getMessage()), e);
        }

        Response.StatusType status = response.getStatusType();
        if (status.getFamily() != Response.Status.Family.SUCCESSFUL) {
            String format = "Failed to request consumer key: url= %s, response code = %s";
            throw new RuntimeException(String.format(format, consumerKeyUrl, status.getStatusCode()));
        }

        String responseString = response.getEntity(String.class);
        // Drops the first eight characters and keeps everything up to the last double quote; for a
        // body such as {"key":"abc"}, index 8 is 'a' and the last quote sits at 11, which yields
        // abc. A body with no double quote makes lastIndexOf return -1, and substring then throws.
        String consumerKey = responseString.substring(8, responseString.lastIndexOf("\""));

        // An empty key is reported together with the whole response object rather than returned.
        if (ObjectUtils.notNull(consumerKey).isEmpty()) {
            String format = "Failed to request consumer key: response=%s";
            throw new RuntimeException(String.format(format, response));
        }
        return consumerKey;
    }

    @Override
    public void createBacklink(@NotNull BackLinkData data, @NotNull URI cydeviaItemUrl, @NotNull String cydeviaItemLabel)
            throws FriendServerNotDefinedException, URISyntaxException, OAuthException, IOException {
        IFriendServerConfiguration friendServerConfiguration = loadConfiguration().getFriendServerConfigurationByResourceUrl(data.getOslcItemURL());
        if (friendServerConfiguration == null) {
            throw new FriendServerNotDefinedException();
        }

        // The model is initialized for the current user before the backlink call; the backlink
        // runs on a second, separately built client with the semantic settings loaded just before
        // it.
        getOslcClient(friendServerConfiguration).initializeModel(securityService.getCurrentUser(), data);

        IOslcSemanticConfiguration backLinkConfiguration = loadOslcSemanticConfiguration();
        getOslcClient(friendServerConfiguration).createBacklink(securityService.getCurrentUser(), data, cydeviaItemUrl, cydeviaItemLabel,
                backLinkConfiguration);
    }

    @Override
    public @NotNull IOslcMappingConfiguration loadOslcMappingConfiguration(@NotNull IContextId contextId) {
        // Unlike the other settings, mapping settings are read from whichever context the caller
        // passes; if nothing is stored, a warning is logged and an empty mapping is returned.
        Object data = readConfigurationDataIfExists("com.cydevia.alm.oslc.configuration.mapping", contextId);
        if (data == null) {
            log.warn("Configuration file oslc-mapping.xml is missing.");
            return new OslcMappingConfiguration(new ArrayList<>(), new ArrayList<>());
        }
        return (OslcMappingConfiguration) data;
    }

    @Override
    public @NotNull String getRequestToken(@NotNull String url) throws FriendServerNotDefinedException, IOException,
            URISyntaxException {
        IFriendServerConfiguration friendServerConfiguration = loadConfiguration().getFriendServerConfigurationByResourceUrl(url);
        if (friendServerConfiguration == null) {
            throw new FriendServerNotDefinedException();
        }

        // Any URL served by a configured friend server selects that server; the token is requested
        // for the current user.
        return getOslcClient(friendServerConfiguration).getRequestToken(securityService.getCurrentUser());
    }

    @Override
    public void removeBacklink(@NotNull BackLinkData data, @NotNull URI cydeviaItemUrl) throws FriendServerNotDefinedException, URISyntaxException,
            OAuthException, IOException {

        // Follows the same steps as createBacklink (server lookup, model initialization, semantic
        // settings), but passes no item label.
        IFriendServerConfiguration friendServerConfiguration = loadConfiguration().getFriendServerConfigurationByResourceUrl(data.getOslcItemURL());

        if (friendServerConfiguration == null) {
            throw new FriendServerNotDefinedException();
        }

        getOslcClient(friendServerConfiguration).initializeModel(securityService.getCurrentUser(), data);

        IOslcSemanticConfiguration backLinkConfiguration = loadOslcSemanticConfiguration();
        getOslcClient(friendServerConfiguration).removeBacklink(securityService.getCurrentUser(), data, cydeviaItemUrl, backLinkConfiguration);
    }
}
