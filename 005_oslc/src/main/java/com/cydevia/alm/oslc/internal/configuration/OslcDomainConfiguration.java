/*
 * Deserialized by XStream from a domain element: the prefix attribute is read as a plain string,
 * and the resourceType child elements are collected directly into the resource-type collection,
 * with no wrapper element. Prefix resolution is passed on to each resource type with the same
 * namespace list, so each one rewrites its own URI while the prefix field stays as read.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcDomainConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.oslc.configuration.IOslcResourceType;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

@XStreamAlias("domain")
public class OslcDomainConfiguration implements IOslcDomainConfiguration {

    @XStreamAsAttribute
    private String prefix;

    @XStreamImplicit(itemFieldName = "resourceType")
    private Collection<IOslcResourceType> resourceTypes;

    /**
     * Used by XStream to create Beans - do not remove!
     */
    private OslcDomainConfiguration() {
    }

    @Override
    @NotNull
    public String getPrefix()
    {
        return prefix;
    }

    @Override
    @NotNull
    public Collection<IOslcResourceType> getResourceTypes()
    {
        return resourceTypes;
    }

    @Override
    public void processNamespacesPrefixes( @NotNull Collection<IOslcNamespace> namespaces )
    {
        resourceTypes.forEach( resourceType -> resourceType.processNamespacesPrefixes( namespaces ) );
    }
}
