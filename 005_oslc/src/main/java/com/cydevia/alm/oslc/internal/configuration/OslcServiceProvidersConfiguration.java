/*
 * Holds the service provider configurations read from a ServiceProvidersConfigurations element.
 * XStream fills the field through the private no-arg constructor, while the public constructor
 * builds one directly. The getter returns the stored collection itself, so changes made through it
 * change this configuration.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcServiceProvidersConfiguration;
import com.cydevia.alm.oslc.configuration.IServiceProviderConfiguration;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * The OSLC service providers configuration class definition.
 */
@XStreamAlias( "ServiceProvidersConfigurations" )
public class OslcServiceProvidersConfiguration implements IOslcServiceProvidersConfiguration {

    /**
     * The entries are wrapped in a ServiceProviders element.
     */
    @XStreamAlias(value = "ServiceProviders")
    private Collection<IServiceProviderConfiguration> serviceProvidersConfigurations;
    
    /**
     * Used by XStream to create Beans - do not remove!
     */
    @SuppressWarnings("unused")
    private OslcServiceProvidersConfiguration() {
        
    }

    public OslcServiceProvidersConfiguration( @NotNull Collection<IServiceProviderConfiguration> serviceProvidersConfigurations )
    {
        this.serviceProvidersConfigurations = serviceProvidersConfigurations;
    }

    @Override
    @NotNull
    public Collection<IServiceProviderConfiguration> getServiceProvidersConfigurations()
    {
        return serviceProvidersConfigurations;
    }
}
