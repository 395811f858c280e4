/*
 * Holds one resource type URI of a domain, read from the uri attribute.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.oslc.configuration.IOslcResourceType;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

public class OslcResourceType implements IOslcResourceType {
    
    @XStreamAsAttribute
    @XStreamConverter( OslcSemanticConfigDataHandler.StringToQNameConverter.class )
    private QName uri;
    
    /**
     * Used by XStream to create Beans - do not remove!
     */
    @SuppressWarnings("unused")
    private OslcResourceType() {
    }

    @Override
    @NotNull
    public QName getUri()
    {
        return uri;
    }

    @Override
    public void processNamespacesPrefixes( @NotNull Collection<IOslcNamespace> namespaces )
    {
        // The converter stores the raw attribute text as the local part, with an empty namespace
        // URI. This call replaces the field with the QName that processNamespacePrefixes builds
        // from it and the namespace list, so getUri reflects resolved names only after loading.
        uri = processNamespacePrefixes( namespaces, uri );
    }

}
