/*
 * Lists the providers and resources this OSLC web application serves: the Jena and JSON4J message
 * body providers for RDF and JSON, the OAuth and consumer services, and the catalog and service
 * provider resources. The set is filled once and passed to the OslcWinkApplication constructor.
 */
package com.cydevia.alm.oslc.servlet;

import com.cydevia.alm.oslc.internal.oauth.provider.CydeviaOAuthService;
import com.cydevia.alm.oslc.provider.ServiceProviderCatalogResource;
import com.cydevia.alm.oslc.provider.ServiceProviderResource;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.lyo.oslc4j.application.OslcWinkApplication;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;
import org.eclipse.lyo.oslc4j.provider.jena.JenaProvidersRegistry;
import org.eclipse.lyo.oslc4j.provider.json4j.Json4JProvidersRegistry;
import org.eclipse.lyo.server.oauth.webapp.services.ConsumersService;

public class Application extends OslcWinkApplication {
	/**
	 * Static and filled in the static block, so every Application instance passes the same set.
	 */
	private static final Set<Class<?>> RESOURCE_CLASSES = new HashSet<Class<?>>();

	static {
		RESOURCE_CLASSES.addAll(JenaProvidersRegistry.getProviders());
		RESOURCE_CLASSES.addAll(Json4JProvidersRegistry.getProviders());

		RESOURCE_CLASSES.add(CydeviaOAuthService.class);
		RESOURCE_CLASSES.add(ConsumersService.class);

		RESOURCE_CLASSES.add(ServiceProviderCatalogResource.class);
		RESOURCE_CLASSES.add(ServiceProviderResource.class);
	}

	public Application() throws OslcCoreApplicationException, URISyntaxException {
		super(RESOURCE_CLASSES, "notUsedYet");
	}

}
