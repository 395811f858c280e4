/*
 * Central OSLC entry point. It loads and saves the global, per-project service provider, semantic
 * and context-specific mapping configurations. It reads remote resources and root services,
 * requests consumer keys and request tokens, and creates or removes back links. The methods that
 * reach a remote server without taking a server name declare
 * OslcService.FriendServerNotDefinedException.
 */
package com.cydevia.alm.oslc.internal;

import com.cydevia.alm.oslc.configuration.IOslcConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcMappingConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcSemanticConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcServiceProvidersConfiguration;
import com.cydevia.alm.oslc.internal.rootservices.IRootServicesConfiguration;
import com.cydevia.alm.oslc.provider.OslcUris;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.oauth.OAuthException;

import org.eclipse.lyo.client.oslc.OAuthRedirectException;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IOslcService {

	void saveConfiguration(@NotNull IOslcConfiguration oslcConfiguration);

	@NotNull
	IOslcConfiguration loadConfiguration();

	@Nullable
	<T extends AbstractResource> T getResource(@NotNull String resourceFullUrl, @NotNull Class<T> type)
			throws OAuthRedirectException, OslcService.FriendServerNotDefinedException;

	@NotNull
	IOslcServiceProvidersConfiguration loadServiceProvidersConfiguration(@NotNull String projectId);

	void saveServiceProvidersConfiguration(@NotNull String projectId,
			@NotNull IOslcServiceProvidersConfiguration configuration);

	@NotNull
	IRootServicesConfiguration getRootServicesConfiguration(@NotNull URI URI);

	@NotNull
	String requestConsumerKey(@NotNull URI rootServicesUri, @NotNull String title);

	/**
	 * Resolves a relative path against the OSLC base URI. For example, a base ending in oslc/ with
	 * project P and id 7 gives …oslc/projects/P/workitems/7. If the base has no trailing slash,
	 * its last segment is replaced instead. The ids are inserted unencoded, so characters that are
	 * illegal in a URI make resolve throw IllegalArgumentException.
	 */
	@NotNull
	public static URI getWorkItemOslcUri(@NotNull String projectId, @NotNull String id) {
		return OslcUris.getInstance().getOslcBaseURI().resolve(String.format("projects/%s/workitems/%s", projectId, id));
	}

	/**
	 * Same resolution as above for a project's service provider, giving …oslc/projects/P.
	 */
	@NotNull
	public static URI getServiceProviderUri(@NotNull String projectId) {
		return OslcUris.getInstance().getOslcBaseURI().resolve(String.format("projects/%s", projectId));
	}

	@NotNull
	IOslcSemanticConfiguration loadOslcSemanticConfiguration();

	@NotNull
	IOslcMappingConfiguration loadOslcMappingConfiguration(@NotNull IContextId context);

	@NotNull
	String getRequestToken(@NotNull String friendServerName) throws OslcService.FriendServerNotDefinedException, IOException, URISyntaxException;

	/**
	 * originUri is the local item's OSLC URI, as BackLinkService builds it with
	 * getWorkItemOslcUri.
	 */
	void createBacklink(@NotNull BackLinkData data, @NotNull URI originUri, @NotNull String projectId)
			throws OslcService.FriendServerNotDefinedException, URISyntaxException, OAuthException, IOException;

	void removeBacklink(@NotNull BackLinkData data, @NotNull URI originUri)
			throws OslcService.FriendServerNotDefinedException, URISyntaxException, OAuthException, IOException;
}
