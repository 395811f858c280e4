/*
 * Base deployment provider that builds the provider named by a service's wrapped.provider
 * parameter and lets subclasses wrap it.
 */
package com.cydevia.alm.ws.providers;

import javax.xml.namespace.QName;

import org.apache.axis.ConfigurationException;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.Handler;
import org.apache.axis.deployment.wsdd.WSDDProvider;
import org.apache.axis.deployment.wsdd.WSDDService;
import org.apache.axis.providers.BasicProvider;

public abstract class WSDDWrappedProvider extends WSDDProvider {
	public abstract String getName();

	/**
	 * Final so every subclass keeps this lookup and only changes wrapProvider.
	 */
	public final Handler newProviderInstance(WSDDService wsddService, EngineConfiguration registry) throws Exception {
		String wrappedProviderName=wsddService.getParameter("wrapped.provider");
		if(wrappedProviderName==null){
			throw new ConfigurationException("Missing parameter 'wrapped.provider'");
		}
		// The parameter is parsed with QName.valueOf, so a namespaced name takes the form
		// {namespace}local; the created provider must be a BasicProvider.
		BasicProvider baseProvider = (BasicProvider) getInstance(QName.valueOf(wrappedProviderName), wsddService, registry);
		return wrapProvider(baseProvider);
	}
	
	protected abstract BasicProvider wrapProvider(BasicProvider baseProvider);
}
