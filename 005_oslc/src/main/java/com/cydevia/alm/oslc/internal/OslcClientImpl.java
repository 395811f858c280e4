/*
 * Fetches and updates remote OSLC resources for a local user through per-user OAuth clients, and
 * maintains backlinks from those resources to local items. Each operation gets a client from the
 * shared cache, keyed by user id and the configured consumer key. If none is cached, it builds one
 * with a callback URL and caches it. Fetches of resources and models lock on that client object.
 * Non-2xx responses and OAuth failures become runtime exceptions through one shared path that also
 * evicts the cached client, so the next call builds a new one. Backlink edits need initializeModel
 * first: it stores the fetched model and ETag in the BackLinkData, which createBacklink and
 * removeBacklink edit in memory and write back with that ETag.
 */
package com.cydevia.alm.oslc.internal;

import com.cydevia.alm.oslc.configuration.IFriendServerConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcSemanticConfiguration;
import com.cydevia.alm.oslc.internal.model.BaseResource;
import com.cydevia.alm.oslc.internal.oauth.IOslcOAuthClient;
import com.cydevia.alm.oslc.internal.oauth.OslcOAuthClientCache;
import com.cydevia.alm.oslc.internal.rootservices.IRootServicesConfiguration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;

import net.oauth.OAuthException;
import net.oauth.OAuthProblemException;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientResponse;
import org.eclipse.lyo.client.oslc.OAuthRedirectException;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcClientImpl implements IOslcClient {
    private static final @NotNull Logger log = Logger.getLogger(OslcClientImpl.class);

    /**
     * Relative path resolved against the base URL in getOslcClient to form the OAuth callback,
     * with userId and providerId query parameters appended.
     */
    private static final @NotNull String CALLBACK = "cydevia/oslc/oauthcallback";

    private final @NotNull URL cydeviaBaseUrl;
    private final @NotNull OslcOAuthClientCache oslcOAuthClientCache;
    private final @NotNull IFriendServerConfiguration friendServerConfiguration;
    private final @NotNull IRootServicesConfiguration rootServicesConfiguration;
    /**
     * Checked only after a 2xx status; the value authrequired means the server still wants a login
     * even though the request succeeded.
     */
    public static @NotNull final String AUTH_MESSAGE_HEADER = "X-com-ibm-team-repository-web-auth-msg";

    public OslcClientImpl(final @NotNull URL cydeviaBaseUrl, final @NotNull IFriendServerConfiguration friendServerConfiguration,
            final @NotNull OslcOAuthClientCache oslcOAuthClientCache, final @NotNull IRootServicesConfiguration rootServicesConfiguration) {
        this.cydeviaBaseUrl = cydeviaBaseUrl;
        this.friendServerConfiguration = friendServerConfiguration;
        this.oslcOAuthClientCache = oslcOAuthClientCache;
        this.rootServicesConfiguration = rootServicesConfiguration;
    }
    
    @Override
    public @Nullable <T extends AbstractResource> T getResource(final @NotNull String userId, final @NotNull String uri, final @NotNull Class<T> resourceType) throws OAuthRedirectException {
        T resource = null;
        final String friendId = friendServerConfiguration.getConsumerKey();
        try {
            resource = attempToFetchResource(userId, friendId, uri, resourceType);
        } catch (OAuthRedirectException oauthE) {
            throw oauthE;
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        } catch (OAuthException ex) {
            String oAuthProblem = null;
            if (ex instanceof OAuthProblemException) {
                oAuthProblem = ((OAuthProblemException) ex).getProblem();
            }
            // The problem code of an OAuthProblemException is preferred over the message because
            // it is the string the message mapper looks up.
            throw handleOAuthProblem(userId, friendId, oAuthProblem != null ? oAuthProblem : ex.getMessage());
        } catch (IOException ex) {
            throw new UserFriendlyRuntimeException(ex.getMessage(), ex);
        }
        
        // Runs only on the success path; a null resource passes through it untouched.
        patchTeamcenterResourceTypes(resource);
        
        return resource;
    }

    // For Teamcenter, ensure that the Item class is present on the types of any resource which derives from it
    private <T extends AbstractResource> void patchTeamcenterResourceTypes(final @Nullable T resource) {
        // A resource qualifies when any type URI starts with the namespace prefix tested here;
        // null types are skipped. For example, types [prefix#Part] gain prefix#Item, while a list
        // already holding it is left as is, so no duplicate is added.
        if ((resource != null) && (resource.getTypes() != null)
                && resource.getTypes().stream().anyMatch(type -> type.toASCIIString().startsWith("http://www.plm.automation.siemens.com/ldf#"))) {
            final URI itemResourceType = URI.create("http://www.plm.automation.siemens.com/ldf#Item");
            if (!resource.getTypes().contains(itemResourceType)) {
                resource.getTypes().add(itemResourceType);
            }
        }
    }

    /**
     * Performs one GET while holding the client's monitor, so concurrent fetches for the same user
     * and consumer key do not interleave on the shared OAuth client. A non-2xx status is turned
     * into an exception by handleRequestFailure. The finally block consumes the response content
     * on every exit once a response exists, including after getEntity has read the result.
     */
    private @Nullable <T extends AbstractResource> T attempToFetchResource(final @NotNull String userId, final @NotNull String friendId,
            final @NotNull String uri, final @NotNull Class<T> resourceType) throws OAuthException, IOException, URISyntaxException {
        ClientResponse res = null;
        final IOslcOAuthClient client = getOslcClient(userId, friendId);
        // The lock is the cached instance itself, so it only serializes callers that received the
        // same instance from the cache.
        synchronized (client) {
            try {
                res = client.getResource(uri, getMediaType(resourceType));
                if (res == null) {
                    return null;
                }
                if (res.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    throw handleRequestFailure(userId, friendId, uri, res);
                }
                if ((res.getHeaders() != null) && res.getHeaders().containsKey(AUTH_MESSAGE_HEADER)
                        && ("authrequired".equals(res.getHeaders().getFirst(AUTH_MESSAGE_HEADER)))) {
                    // Eviction comes before the throw so the next call builds a new client instead
                    // of reusing the one the server rejected.
                    oslcOAuthClientCache.removeOslcClientMapping(userId, friendId);
                    throw new UserFriendlyRuntimeException(Localization.getString("oslc.oauth.oauthRequired"));
                }
                return res.getEntity(resourceType);
            } catch (OAuthException e) {
                throw e;
            } catch (IOException ex) {
                throw ex;
            } catch (URISyntaxException ex) {
                throw ex;
            } finally {
                if (res != null) {
                    res.consumeContent();
                }
            }
        }
    }

    /**
     * Builds, without throwing, the exception for a non-2xx response; callers throw it. A 401
     * hands the oauth_problem value from WWW-Authenticate to handleOAuthProblem, which also evicts
     * the cached client. A 404 yields a localized not-found message. Any other status is logged
     * and wrapped together with the response body.
     */
    private @NotNull RuntimeException handleRequestFailure(final @NotNull String userId, final @NotNull String friendId,
            final @NotNull String uri, final @NotNull ClientResponse res) {
        if (res.getStatusCode() == 401) { // unauthorized
            String header = res.getHeaders().getFirst("WWW-Authenticate");
            if (header != null && header.contains("oauth_problem")) {
                // Example: OAuth realm="x", oauth_problem="token_rejected" is cut to
                // oauth_problem="token_rejected", then to "token_rejected", then its quotes are
                // stripped to token_rejected. A header without oauth_problem is passed on whole.
                header = header.substring(header.indexOf("oauth_problem"));
                header = header.substring(header.indexOf("\"")).replace("\"", "");
            }
            return handleOAuthProblem(userId, friendId, ObjectUtils.notNull(header));
        } else if (res.getStatusCode() == 404) {
            return new UserFriendlyRuntimeException(Localization.getString("oslc.backlink.resourceNotFound"));
        } else {
            // The body is read as text so both the log and the exception carry the server's
            // explanation.
            final String message = res.getEntity(String.class);
            log.error("Unexpected response status " + res.getStatusCode() + " while fetching OAuth protected resource " + uri + System.getProperty("line.separator") + message);
            return new RuntimeException("Unexpected response status " + res.getStatusCode() + System.getProperty("line.separator") + message);
        }
    }

    /**
     * Always evicts the cached client for the user and friend id first, so the next request
     * creates a new client. It then returns a user-friendly exception when the mapper knows the
     * problem string, and otherwise a plain runtime exception carrying it.
     */
    private @NotNull RuntimeException handleOAuthProblem(final @NotNull String userId, final @NotNull String friendId, final @NotNull String oAuthProblem) {
        String message;
        oslcOAuthClientCache.removeOslcClientMapping(userId, friendId);
        message = IOslcOAuthClient.OAuthMessageMapper.getCydeviaOAuthMessage(oAuthProblem);
        if (message != null) {
            return new UserFriendlyRuntimeException(message);
        }
        return new RuntimeException(oAuthProblem);
    }
    
    /**
     * Returns the cached client for this pair, or creates one through the root services
     * configuration with the configured consumer key and secret and caches it. The callback
     * follows standard URL resolution: a base path ending in a slash gets the callback appended,
     * while without the slash its last segment is replaced. User u1 and friend k give the query
     * userId=u1&providerId=k.
     */
    private @NotNull IOslcOAuthClient getOslcClient(final @NotNull String user, final @NotNull String friendId) throws MalformedURLException {
        IOslcOAuthClient client = oslcOAuthClientCache.getOslcClient(user, friendId);
        if (client == null) {
            final String callbackUrl = new URL(cydeviaBaseUrl, CALLBACK + "?userId=" + user + "&providerId=" + friendId).toString();
            client = rootServicesConfiguration.initOAuthClient(friendServerConfiguration.getConsumerKey(), friendServerConfiguration.getOAuthSecret(), callbackUrl);
            oslcOAuthClientCache.addOslcClientMapping(user, friendId, client);
        }
        return client;
    }

    /**
     * Only Compact asks for the compact media type; every other class, including BaseResource and
     * String, asks for RDF/XML.
     */
    private @NotNull String getMediaType(final @NotNull Class resourceType) {
        if (resourceType.equals(Compact.class)) {
            return "application/x-oslc-compact+xml";
        }
        return "application/rdf+xml";
    }

    @Override
    public void createBacklink(final @NotNull String userId, final @NotNull BackLinkData backlinkData, final @NotNull URI cydeviaItemUrl,
            final @NotNull String cydeviaItemLabel, final @NotNull IOslcSemanticConfiguration oslcSemanticConfiguration) throws URISyntaxException, OAuthException, IOException {
        addBackLink(backlinkData, cydeviaItemUrl, cydeviaItemLabel, oslcSemanticConfiguration);
        updateModel(userId, backlinkData);
    }

    @Override
    public void removeBacklink(final @NotNull String userId, final @NotNull BackLinkData backlinkData, final @NotNull URI cydeviaItemUrl,
            final @NotNull IOslcSemanticConfiguration oslcSemanticConfiguration) throws URISyntaxException, OAuthException, IOException {
        removeBackLink(backlinkData, cydeviaItemUrl);
        updateModel(userId, backlinkData);
    }

    // retrieve the resource to get its model and ETag for later update operations
    @Override
    public void initializeModel(final @NotNull String userId, final @NotNull BackLinkData backlinkData)
            throws URISyntaxException, OAuthException, IOException {
        // Uses the same cache key as getResource, so it shares the client and its monitor with
        // resource fetches.
        final IOslcOAuthClient client = getOslcClient(userId, friendServerConfiguration.getConsumerKey());
        ClientResponse response = null;

        try {
            synchronized (client) { // synchronize for a user (and provider inside)
                try {
                    // String maps to RDF/XML here, the format BaseResource is then read from.
                    response = client.getResource(backlinkData.getOslcItemURL(), getMediaType(String.class));
                    // A null response leaves the BackLinkData unchanged; unless a model was stored
                    // earlier, a later create or remove then fails on the missing model.
                    if (response != null) {
                        if (response.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL) {
                            throw handleRequestFailure(userId, friendServerConfiguration.getConsumerKey(), backlinkData.getOslcItemURL(), response);
                        }
                        
                        final BaseResource model = response.getEntity(BaseResource.class);
                        backlinkData.setModel(model);

                        // Without an ETag header, whatever ETag the BackLinkData already held is
                        // kept.
                        if (response.getHeaders().containsKey("ETag")) {
                            final String eTag = response.getHeaders().getFirst("ETag");
                            backlinkData.setETag(eTag);
                        }
                    }
                } finally {
                    if (response != null) {
                        response.consumeContent(); // make sure the entity content is released
                    }
                }
            } // sync
        } catch (OAuthRedirectException oauthE1) {
            // The redirect is handled first so it reaches the caller unchanged, without going
            // through handleOAuthProblem and evicting the client.
            throw oauthE1;            
        } catch (OAuthException ex) {
            String oAuthProblem = ex.getMessage();
            if (ex instanceof OAuthProblemException) {
                oAuthProblem = ((OAuthProblemException) ex).getProblem();
            }
            throw handleOAuthProblem(userId, friendServerConfiguration.getConsumerKey(), oAuthProblem);
        }
    }

    /**
     * Sends the stored model back as RDF/XML in both directions, passing the ETag captured by
     * initializeModel. A null response counts as success. OAuth failures are mapped the same way
     * as in initializeModel.
     */
    private void updateModel(final @NotNull String userId, final @NotNull BackLinkData backlinkData) throws URISyntaxException, OAuthException, IOException {
        final IOslcOAuthClient client = getOslcClient(userId, friendServerConfiguration.getConsumerKey());
        ClientResponse response = null;
        try {
            final BaseResource model = backlinkData.getModel();
            response = client.updateResource(backlinkData.getOslcItemURL(), model, "application/rdf+xml", "application/rdf+xml", backlinkData.getETag());
            if ((response != null) && (response.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL)) {
                throw handleRequestFailure(userId, friendServerConfiguration.getConsumerKey(), backlinkData.getOslcItemURL(), response);
            }
        } catch (OAuthRedirectException oauthE) {
            throw oauthE;            
        } catch (OAuthException ex) {
            String oAuthProblem = ex.getMessage();
            if (ex instanceof OAuthProblemException) {
                oAuthProblem = ((OAuthProblemException) ex).getProblem();
            }
            throw handleOAuthProblem(userId, friendServerConfiguration.getConsumerKey(), oAuthProblem);
        } finally {
            if (response != null) {
                response.consumeContent();
            }
        }
    }

    /**
     * Normalizes the role's property to one mutable List of links. An existing Link array, single
     * Link or all-Link collection is copied into a new list that replaces the old value, and the
     * new link is appended. For example, a property holding one Link A becomes [A, new]. Any other
     * existing value is dropped and replaced by a list with only the new link.
     */
    private @Nullable QName addBackLink(final @NotNull BackLinkData backlinkData, final @NotNull URI cydeviaItemUrl, final @NotNull String cydeviaItemLabel,
            final @NotNull IOslcSemanticConfiguration oslcSemanticConfiguration) {
        final BaseResource model = backlinkData.getModel();
        if (model == null) {
            throw new RuntimeException(Localization.getString("oslc.changerequest.resourceNull"));
        }
        final QName property = oslcSemanticConfiguration.getBackLinkRoleUriReference(backlinkData.getRole());
        final Link link = new Link(cydeviaItemUrl, cydeviaItemLabel);
        final List<Link> list = new ArrayList<>();
        if (model.getExtendedProperties().get(property) != null) {
            final Object value = model.getExtendedProperties().get(property);
            if (value instanceof Link[]) {
                list.addAll(Arrays.asList((Link[])value));
            }
            else if (value instanceof Link) {
                list.add((Link) value);
            }
            else if (isCollectionOfLinks(value)) {
                list.addAll((Collection<Link>) value);
            }
        }
        // The list is stored before the append; since the map holds this same list object, the
        // appended link still ends up in the model.
        model.getExtendedProperties().put(property, list); // convert existing references to a List
        list.add(link);
        
        return property;
    }
    
    /**
     * An empty collection passes the check, so addBackLink carries it over as an empty list and
     * removeBackLink scans it without effect.
     */
    private boolean isCollectionOfLinks(final @NotNull Object value) {
        if (!(value instanceof Collection)) {
            return false;
        }
        for (final Object object : (Collection<Object>) value) {
            if (!(object instanceof Link)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Scans every extended property, not only the role's. A single matching Link removes its whole
     * entry, while matching entries are removed from link collections, which may leave a
     * collection empty. Link arrays are not matched. Returns the last property changed, or null
     * when nothing matched.
     */
    private @Nullable QName removeBackLink(final @NotNull BackLinkData backlinkData, final @NotNull URI cydeviaItemUrl) {
        final BaseResource model = backlinkData.getModel();
        QName propertyToUpdate = null;

        if (model == null) {
            throw new RuntimeException(Localization.getString("oslc.changerequest.resourceNull"));
        }
        // remove a matching single link with its whole property, or matching links from a collection
        final Iterator<Map.Entry<QName, Object>> entryIterator = model.getExtendedProperties().entrySet().iterator();
        // Removal goes through the iterators, so the map and its collections can change during the
        // scan without a ConcurrentModificationException.
        while (entryIterator.hasNext()) {
            final Map.Entry<QName, Object> entry = entryIterator.next();
            final Object value = entry.getValue();
            if (value instanceof Link) {
                // if there is link with matching cydeviaItemUrl then remove whole property
                if (cydeviaItemUrl.equals(((Link) value).getValue())) {
                    propertyToUpdate = entry.getKey();
                    entryIterator.remove();
                }
            } else if (isCollectionOfLinks(value)) { // remove just links from collection
                final Iterator<Link> iterator = ((Collection<Link>) value).iterator();
                while (iterator.hasNext()) {
                    final Link link = iterator.next();
                    if (link.getValue().equals(cydeviaItemUrl)) {
                        propertyToUpdate = entry.getKey();
                        // Needs a collection that supports removal; the ArrayList built by
                        // addBackLink does.
                        iterator.remove();
                    }
                }
            }
        }
        return propertyToUpdate;
    }
    
    @Override
    public @NotNull String getRequestToken(final @NotNull String userId) throws IOException, URISyntaxException {
        final IOslcOAuthClient client = getOslcClient(userId, friendServerConfiguration.getConsumerKey());
        try {
            return client.getRequestToken();
        } catch (OAuthException ex) {
            String oAuthProblem = ex.getMessage();
            if (ex instanceof OAuthProblemException) {
                oAuthProblem = ((OAuthProblemException) ex).getProblem();
            }
            throw handleOAuthProblem(userId, friendServerConfiguration.getConsumerKey(), oAuthProblem);
        } catch (IOException | URISyntaxException iox) {
            throw iox;
        }
    }
}
