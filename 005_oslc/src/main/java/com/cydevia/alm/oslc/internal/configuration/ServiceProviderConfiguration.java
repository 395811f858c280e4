/*
 * Holds the settings of one "ServiceProvider" element: a friend server name, a title, a services
 * URI and an optional list of domains. XStream reads it, or it is built through the public
 * constructor. The domains sit in a nested wrapper so that each one appears as a repeated "domain"
 * element, and getDomains unwraps them.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IServiceProviderConfiguration;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used for deserialising XML to a model object without explicitly creating a builder.
 * It should not be constructed by client directly, but rather instantiated by XStream.
 */
@XStreamAlias(value = "ServiceProvider")
public class ServiceProviderConfiguration implements IServiceProviderConfiguration {

    private String friendServerName;

    private String title;

    /**
     * BasicOslcConfigurationDataHandler.URIConverter turns the text into a URI.
     */
    @XStreamConverter(BasicOslcConfigurationDataHandler.URIConverter.class)
    private URI servicesUri;

    /**
     * Null when no domains were given, either in the XML or as a null constructor argument.
     */
    private @Nullable OslcServiceProviderDomains domains;

    // Should not be constructed by client directly
    private ServiceProviderConfiguration() {
    }

    public ServiceProviderConfiguration(@NotNull String friendServerName, @NotNull String title, @NotNull URI servicesUri,
            @Nullable Collection<String> domains) {
        this.friendServerName = friendServerName;
        this.title = title;
        this.servicesUri = servicesUri;
        // A null collection leaves domains null. An empty collection is still wrapped, so
        // getDomains then returns an empty collection rather than null.
        if (domains != null) {
            this.domains = new OslcServiceProviderDomains(domains);
        }
    }

    @Override
    public @NotNull String getTitle() {
        return title;
    }

    @Override
    public @NotNull URI getServicesUri() {
        return servicesUri;
    }

    @Override
    public @NotNull String getFriendServerName() {
        return friendServerName;
    }

    /**
     * Returns the wrapper's collection itself, or null when there is no wrapper.
     */
    @Override
    public @Nullable Collection<String> getDomains() {
        if (domains != null) {
            return domains.value();
        }
        return null;
    }

    /**
     * The wrapper's implicit collection lets XStream read the domains as a flat run of sibling
     * elements.
     */
    static class OslcServiceProviderDomains {

        /**
         * Each string maps to one "domain" element with no enclosing collection element.
         */
        @XStreamImplicit(itemFieldName = "domain")
        @NotNull
        Collection<String> value = new ArrayList<String>();

        // Should not be constructed by client directly
        private OslcServiceProviderDomains() {
        }

        /**
         * Stores the caller's collection itself, not a copy, so later changes to it show through
         * value().
         */
        public OslcServiceProviderDomains(@NotNull Collection<String> domain) {
            this.value = domain;
        }

        public @NotNull Collection<String> value() {
            return value;
        }
    }

}
