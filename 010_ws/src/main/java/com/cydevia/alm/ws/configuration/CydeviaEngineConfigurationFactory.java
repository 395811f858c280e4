/*
 * Gives AXIS its engine configurations and wraps the server configuration of a standard AXIS
 * factory in CydeviaEngineConfiguration, which adds the Cydevia type mappings. newFactory picks
 * the servlet delegate for a ServletConfig and the default delegate for null.
 */
package com.cydevia.alm.ws.configuration;

import javax.servlet.ServletConfig;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.EngineConfigurationFactory;
import org.apache.axis.configuration.EngineConfigurationFactoryDefault;
import org.apache.axis.configuration.EngineConfigurationFactoryServlet;

/**
 * The factory method responsible for returning {@link CydeviaEngineConfiguration}. This factory
 * class is needed for returning as its parameters are not accessible elsewhere.
 * 
 * 
 */
public class CydeviaEngineConfigurationFactory implements EngineConfigurationFactory {

    private EngineConfigurationFactory delegate;

    /**
     * Cached wrapper, created on the first getServerEngineConfig call and returned on every later
     * call.
     */
    private EngineConfiguration instance;

    private CydeviaEngineConfigurationFactory(Object param) {
        delegate = EngineConfigurationFactoryServlet.newFactory(param);
    }

    private CydeviaEngineConfigurationFactory() {
        delegate = EngineConfigurationFactoryDefault.newFactory(null);
    }

    /**
     * <code>
     * EngineConfiguration getClientEngineConfig()</code>
     */
    public EngineConfiguration getClientEngineConfig() {
        return delegate.getClientEngineConfig();
    }

    /**
     * <code>public synchronized EngineConfiguration getServerEngineConfig()</code>
     */
    synchronized public EngineConfiguration getServerEngineConfig() {
        // Synchronized lazy initialisation, so callers that arrive at the same time share one
        // wrapper; the client configuration above is passed through unwrapped.
        if (instance == null) {
            instance = new CydeviaEngineConfiguration(delegate.getServerEngineConfig());
        }
        return instance;
    }

    public static EngineConfigurationFactory newFactory(Object param) {
        if (param instanceof ServletConfig) {
            return new CydeviaEngineConfigurationFactory(param);
        }
        if (param == null) {
            return new CydeviaEngineConfigurationFactory();
        }
        // Any other parameter type gives null, meaning this factory does not handle it.
        return null;
    }

}
