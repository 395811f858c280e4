/*
 * Deserialises the oslc-semantics configuration with XStream and then resolves the namespace
 * prefixes in its domains and links, using the namespaces declared in that same document. The
 * nested converter turns the attribute text of QName-typed fields into QNames, which the later
 * prefix step rewrites.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcDomainConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.oslc.configuration.IOslcResourceType;
import com.cydevia.alm.oslc.configuration.IOslcType;
import com.cydevia.platform.repository.internal.config.AbstractXStreamDataHandler;
import com.cydevia.subterra.base.location.ILocation;
import com.thoughtworks.xstream.converters.basic.StringConverter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * Data handler used to load the semantic OSLC configuration and resolve its
 * namespace prefixes.
 */
public class OslcSemanticConfigDataHandler extends AbstractXStreamDataHandler {
    
    /**
     * new QName(String) puts the whole text into the local part with an empty namespace URI, so
     * nothing is split here. A null string makes the constructor throw.
     */
    public static class StringToQNameConverter extends StringConverter {
        @Override
        public Object fromString( String str )
        {
            return new QName( str );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void processAnnotations() 
    {
        // Collection fields become ArrayList and each interface-typed field gets its concrete
        // class, because the XML carries no class names.
        xstream.addDefaultImplementation( ArrayList.class, Collection.class );
        xstream.addDefaultImplementation( OslcType.class, IOslcType.class );
        xstream.addDefaultImplementation( OslcDomainConfiguration.class, IOslcDomainConfiguration.class );
        xstream.addDefaultImplementation( OslcResourceType.class, IOslcResourceType.class );
        xstream.addDefaultImplementation( OslcNamespace.class, IOslcNamespace.class );
        
        xstream.processAnnotations( OslcNamespace.class );
        xstream.processAnnotations( OslcType.class );
        xstream.processAnnotations( OslcDomainConfiguration.class );
        xstream.processAnnotations( OslcResourceType.class );
        xstream.processAnnotations( OslcSemanticLinkConfiguration.class );
        xstream.processAnnotations( OslcSemanticConfiguration.class );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object processData(InputStream content, ILocation location)
            throws Exception {
        OslcSemanticConfiguration oslcSemanticConfiguration = (OslcSemanticConfiguration) super.processData(content, location);
        
        // The namespace list passed in is the one declared in this same document; no other source
        // of namespaces is consulted here.
        oslcSemanticConfiguration.processNamespacesPrefixes( oslcSemanticConfiguration.getNamespaces() );
        
        return oslcSemanticConfiguration;
    }
   
}
