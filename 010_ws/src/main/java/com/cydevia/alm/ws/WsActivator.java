package com.cydevia.alm.ws;

import com.cydevia.alm.ws.providers.WSDDAsUserProvider;
import com.cydevia.alm.ws.providers.WSDDTransactionAsUserProvider;

import javax.xml.namespace.QName;

import org.apache.axis.deployment.wsdd.WSDDProvider;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Sets the Cydevia AXIS server factory and registers the ProviderAs... WSDD providers.
 */
public class WsActivator extends Plugin {

    @Override
    public void start(BundleContext context) throws Exception {
        // Must be set before AXIS creates a server, so that WsFactory wraps the configuration with
        // the Cydevia types.
        System.setProperty("axis.ServerFactory", WsFactory.class.getName());

        registerProvider(new WSDDTransactionAsUserProvider());
        registerProvider(new WSDDAsUserProvider());

    }

    private static void registerProvider(WSDDProvider provider) {
        final String providerName = provider.getName();
        // The providers are registered under the AXIS java providers namespace, using each
        // provider's own name as the local part.
        final QName q = new QName("http://xml.apache.org/axis/wsdd/providers/java", providerName);
        WSDDProvider.registerProvider(q, provider);
    }

}
