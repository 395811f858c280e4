/*
 * Parses an RDF root services document into a Jena model once, in the constructor, and answers
 * every later query by looking up fixed properties in that model. Single-valued lookups go through
 * getPropertyValue, which takes a matching statement from any subject and throws a localized
 * user-facing exception when none exists. initOAuthClient reads four of these values, so it fails
 * in the same way if any one is missing. Catalog discovery merges catalogs declared with an
 * accepted domain and resources linked by either rmServiceProviders property, and the set removes
 * duplicates.
 */
package com.cydevia.alm.oslc.internal.rootservices;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.cydevia.alm.oslc.internal.oauth.IOslcOAuthClient;
import com.cydevia.alm.oslc.internal.oauth.OslcOAuthClientImpl;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RootServicesConfigurationImpl implements IRootServicesConfiguration {

    /**
     * Builds a property in the jazz.net jfs namespace, which the consumer-key and OAuth properties
     * below share.
     */
    @NotNull private static Property createJsfProperty(@NotNull String propertyName) {
        return ResourceFactory.createProperty("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", propertyName);
    }

    private static final Property DOMAIN_PROPERTY = ResourceFactory.createProperty("http://open-services.net/ns/core#", "domain");
    /**
     * Used as the object of rdf:type in findCatalogUri, not as a predicate.
     */
    private static final Property CATALOG_PROPERTY = ResourceFactory.createProperty("http://open-services.net/ns/core#", "ServiceProviderCatalog");
    private static final Property REQUEST_CONSUMER_KEY_PROPERTY = createJsfProperty("oauthRequestConsumerKeyUrl");
    private static final Property APPROVE_CONSUMER_KEY_PROPERTY = createJsfProperty("oauthApprovalModuleUrl");
    private static final Property OAUTH_REALM_PROPERTY = createJsfProperty("oauthRealmName");
    private static final Property OAUTH_ACCESS_TOKEN_PROPERTY = createJsfProperty("oauthAccessTokenUrl");
    private static final Property OAUTH_USER_AUTH_PROPERTY = createJsfProperty("oauthUserAuthorizationUrl");
    private static final Property OAUTH_REQUEST_TOKEN_PROPERTY = createJsfProperty("oauthRequestTokenUrl");

    /**
     * Holds the whole parsed document; nothing here changes it after construction, so every getter
     * reads the same data.
     */
    @NotNull private final Model model;

    public RootServicesConfigurationImpl(@NotNull InputStream content) {
        model = ModelFactory.createDefaultModel();
        // The base URI resolves relative references in the document, so relative subject and
        // object URIs come back absolute. The stream is not closed here, so closing it stays with
        // the caller.
        model.read(content, "http://cydevia");
    }

    @Override
    @NotNull public IOslcOAuthClient initOAuthClient(@NotNull String consumerKey, @NotNull String secret, @NotNull String callback) {
        // Each getter throws if its property is missing, so no client is built from a partial
        // document. The argument order must match the OslcOAuthClientImpl constructor: request
        // token, user authorization and access token URLs, then key, secret, realm and callback.
        return new OslcOAuthClientImpl(getOAuthRequestTokenUrl(), getOAuthUserAuthUrl(), getOAuthAccessTokenUrl(), consumerKey, secret, getOAuthRealm(), callback);
    }

    @NotNull public String getOAuthRealm() {
        return getPropertyValue(OAUTH_REALM_PROPERTY);
    }

    @NotNull public String getOAuthAccessTokenUrl() {
        return getPropertyValue(OAUTH_ACCESS_TOKEN_PROPERTY);
    }

    @NotNull public String getOAuthUserAuthUrl() {
        return getPropertyValue(OAUTH_USER_AUTH_PROPERTY);
    }

    @NotNull public String getOAuthRequestTokenUrl() {
        return getPropertyValue(OAUTH_REQUEST_TOKEN_PROPERTY);
    }

    @Override
    @NotNull public String getRequestConsumerKeyUrl() {
        return getPropertyValue(REQUEST_CONSUMER_KEY_PROPERTY);
    }

    @Override
    @NotNull public String getConsumerApprovalUrl() {
        return getPropertyValue(APPROVE_CONSUMER_KEY_PROPERTY);
    }

    @NotNull private String getPropertyValue(@NotNull Property propertyDefinition) {
        // A null subject acts as a wildcard, so a statement with this predicate on any subject is
        // accepted; if several exist, only one of them is used.
        final Statement property = model.getProperty(null, propertyDefinition);
        if (property == null) {
            throw new UserFriendlyRuntimeException(Localization.getString("oslc.rootservices.missingProperty", new String[]{propertyDefinition.toString()}));
        }
        // A resource object yields its URI here, and a literal yields Jena's string form of that
        // literal.
        return property.getObject().toString();
    }

    @Override
    @NotNull public Collection<String> getCatalogUrls() {
        // Only catalogs declared for one of these three domain namespaces are accepted. They are
        // the same keys as CydeviaOSLCConstants.resourceTypeByDomain.
        Collection<String> catalogs = findCatalogUri(Arrays.asList(
                "http://open-services.net/ns/cm#",
                "http://open-services.net/ns/rm#",
                "http://www.plm.automation.siemens.com/ldf#")
        );
        // An empty result is treated as an error rather than returned, so callers never receive
        // zero catalogs.
        if (catalogs.size() == 0) {
            throw new UserFriendlyRuntimeException(Localization.getString("oslc.rootservices.missingCatalog"));
        }
        return catalogs;
    }

    @NotNull private Collection<String> findCatalogUri(@NotNull List<String> expectedDomains) {
        Set<String> catalogUrls = new HashSet<String>();
        // Matches subjects typed as ServiceProviderCatalog; the subject URI itself is taken as the
        // catalog URL.
        final StmtIterator statements = model.listStatements(null, RDF.type, CATALOG_PROPERTY);
        while (statements.hasNext()) {
            Statement statement = statements.next();
            final Statement domainProperty = statement.getSubject().getProperty(DOMAIN_PROPERTY);
            final RDFNode domainStatement = domainProperty != null ? domainProperty.getObject() : null;
            // A catalog with no domain, or with one outside the list, is skipped. The domain is
            // compared by its exact string form.
            if (domainStatement != null && expectedDomains.contains(domainStatement.toString())) {
                catalogUrls.add(statement.getSubject().getURI());
            }
        }
        // Resources linked through rmServiceProviders in either the xmlns/rm/1.0 or the ns/rm
        // namespace are added without any domain check. The set keeps one copy of a URL found by
        // more than one route.
        catalogUrls.addAll(getResourceURIsForProperty(model.getProperty("http://open-services.net/xmlns/rm/1.0/", "rmServiceProviders")));
        catalogUrls.addAll(getResourceURIsForProperty(model.getProperty("http://open-services.net/ns/rm#", "rmServiceProviders")));
        return catalogUrls;
    }

    @Override
    @NotNull public String getRootServicesURL() {
        // The root services URL is taken to be the subject that carries the OAuth request token
        // property. If several subjects carry it, the first one the iterator returns is used.
        final ResIterator iterator = model.listSubjectsWithProperty(OAUTH_REQUEST_TOKEN_PROPERTY);
        if (iterator.hasNext()) {
            return iterator.next().toString();
        } else {
            throw new UserFriendlyRuntimeException(Localization.getString("oslc.rootservices.missingProperty", new String[]{OAUTH_REQUEST_TOKEN_PROPERTY.toString()}));
        }
    }
    
    /**
     * Collects the object URIs of every statement with this predicate, from any subject; literal
     * objects are ignored.
     */
    @NotNull private List<String> getResourceURIsForProperty(@NotNull Property property) {
        List<String> uris = new ArrayList<String>();
        final StmtIterator statements = model.listStatements(null, property, (RDFNode)null);
        while (statements.hasNext()) {
            Statement statement = statements.next();
            if (statement.getObject() != null && statement.getObject().isResource()) {
                uris.add(statement.getObject().asResource().getURI());
            }
        }
        return uris;
    }

}
