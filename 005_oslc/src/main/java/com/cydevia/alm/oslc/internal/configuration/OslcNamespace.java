/*
 * Pairs a namespace prefix with its URL, both read from attributes of a namespace element.
 * Instances make up the namespace lists passed to every processNamespacesPrefixes call while
 * configurations load.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.jetbrains.annotations.NotNull;

@XStreamAlias(value = "namespace")
public class OslcNamespace implements IOslcNamespace {
    
    @XStreamAsAttribute
    private String prefix;
    
    @XStreamAsAttribute
    private String url;

    
    /**
     * Used by XStream to create Beans - do not remove!
     */
    @SuppressWarnings("unused")
    private OslcNamespace(){
    }
    
    public OslcNamespace( @NotNull String prefix, @NotNull String url )
    {
        this.prefix = prefix;
        this.url = url;
    }
    
    @Override
    @NotNull
    public String getPrefix()
    {
        return this.prefix;
    }

    @Override
    @NotNull
    public String getUrl()
    {
        return this.url;
    }
}
