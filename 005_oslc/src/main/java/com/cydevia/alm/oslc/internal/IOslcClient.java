/*
 * Client operations against a friend server chosen by name. It can fetch a resource as a Lyo
 * resource type and create or remove a back link described by BackLinkData on the remote side. It
 * can also load a back link's model and obtain an OAuth request token.
 */
package com.cydevia.alm.oslc.internal;

import com.cydevia.alm.oslc.configuration.IOslcSemanticConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.oauth.OAuthException;

import org.eclipse.lyo.client.oslc.OAuthRedirectException;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IOslcClient {

	/**
	 * Declared nullable. OAuthRedirectException, from the Lyo client, signals that OAuth
	 * authorization is needed before the resource can be read.
	 */
	@Nullable
	public <T extends AbstractResource> T getResource(@NotNull String friendServerName, @NotNull String url,
			@NotNull Class<T> type) throws OAuthRedirectException;

	public void createBacklink(@NotNull String friendServerName, @NotNull BackLinkData data, @NotNull URI originResourceUri, @NotNull String originProjectId, @NotNull IOslcSemanticConfiguration semanticConfiguration) 
			throws URISyntaxException, OAuthException, IOException;

	public void removeBacklink(@NotNull String friendServerName, @NotNull BackLinkData backlink, @NotNull URI originUri, 
			@NotNull IOslcSemanticConfiguration semanticConfiguration)
			throws URISyntaxException, OAuthException, IOException;

	/**
	 * Returns nothing; the BackLinkData passed in offers setters for a model and an ETag.
	 */
	public void initializeModel(@NotNull String friendServerName, @NotNull BackLinkData backlink)
			throws URISyntaxException, OAuthException, IOException;

	@NotNull
	public String getRequestToken(@NotNull String friendServerName) throws IOException, URISyntaxException;
	
}
