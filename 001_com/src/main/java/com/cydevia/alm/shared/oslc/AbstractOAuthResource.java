/*
 * Fetches a remote resource by URI on the server side and keeps either the converted client-side
 * resource or, when the server demands OAuth authorization, the URL the user must visit first.
 * initialize asks the transaction's OSLC service for the resource at resourceUri with the class
 * from getServerSideType, then passes the result through convertToClientType. A missing
 * friend-server configuration goes to an overridable handler.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.oslc.internal.OslcService;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;

import org.eclipse.lyo.client.oslc.OAuthRedirectException;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractOAuthResource<T> implements CanBeInitializedOnServer {
    private static final long serialVersionUID = 1L;

    /**
     * Set only when the lookup raised OAuthRedirectException, so a non-null value tells callers
     * that authorization at this URL is needed before the resource can be read.
     */
    @Nullable
    protected String oAuthAuthorizeUrl = null;

    protected T resource;
    private String resourceUri;

    /**
     * Leaves resourceUri null, so setUri must run before getUri or initialize is used.
     */
    protected AbstractOAuthResource() {
        // GWT
    }

    public AbstractOAuthResource(@NotNull String resourceUri) {
        this.resourceUri = resourceUri;
    }

    @Nullable
    public String getOAuthAuthorizeUrl() {
        return oAuthAuthorizeUrl;
    }

    public void setUri(@NotNull String uri) {
        this.resourceUri = uri;
    }

    @NotNull
    public String getUri() {
        return resourceUri;
    }

    protected void updateResult(@NotNull AbstractOAuthResource<T> result) {
    }

    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // On either exception resource keeps its previous value, which is null unless it was set
        // earlier; a null server result is also passed on to convertToClientType.
        try {
            final AbstractResource result = transaction.oslc().getResource(this.resourceUri, getServerSideType());
            this.resource = convertToClientType(result);
        } catch (final OAuthRedirectException oauthE) {
            oAuthAuthorizeUrl = oauthE.getRedirectURL();
        } catch (OslcService.FriendServerNotDefinedException e) {
            handleFriendServerConfigurationMissing();
        }
    }

    /**
     * Default handling turns the missing configuration into a localized error for the user;
     * subclasses may override it to react differently.
     */
    @GwtIncompatible
    protected void handleFriendServerConfigurationMissing() {
        throw new UserFriendlyRuntimeException(Localization.getString("oslc.config.missingFriendServer"));
    }

    @Nullable
    public T getResource() {
        return resource;
    }

    @GwtIncompatible
    @NotNull
    protected abstract Class<? extends AbstractResource> getServerSideType();

    @GwtIncompatible
    @Nullable
    protected abstract T convertToClientType(@Nullable AbstractResource serverResource);

}
