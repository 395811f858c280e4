/*
 * Loads the OSLC mapping configuration through the XStream-based base handler and then resolves
 * the namespace prefixes in its QNames. The namespaces come from the separately stored semantic
 * configuration, which is fetched from the repository config service on every processData call. So
 * the service must be set by the public constructor or the setter before data is processed; the
 * private no-arg constructor leaves it null.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcLinkRoleMapping;
import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.oslc.configuration.IOslcSemanticConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcTypeMapping;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.AbstractXStreamDataHandler;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class OslcMappingConfigurationDataHandler extends AbstractXStreamDataHandler {
    
    private IRepositoryConfigService configService;
    
    @SuppressWarnings("unused")
    private OslcMappingConfigurationDataHandler() {
    }

    public OslcMappingConfigurationDataHandler( @NotNull IRepositoryConfigService configService )
    {
        this.configService = configService;
    }

    public void setConfigService( @NotNull IRepositoryConfigService configService )
    {
        this.configService = configService;
    }
    
    @NotNull
    private IOslcSemanticConfiguration loadOslcSemanticConfiguration() {
        // The semantic configuration is always read from the global context named default; the
        // location being processed plays no part in it.
        IContextId contextId = ContextId.getGlobalContextId( "default" );
        IConfig config = this.configService.getReadConfiguration( "com.cydevia.alm.oslc.configuration.oslcsemantic", contextId );
        OslcSemanticConfiguration oslcSemanticConfiguration;
        // Missing semantic data is replaced by an empty configuration, so mapping QNames are
        // processed against an empty namespace list instead of the load failing. Stored data must
        // be an OslcSemanticConfiguration, or the cast below throws.
        if ( config.getData() == null )
        {
            oslcSemanticConfiguration =  new OslcSemanticConfiguration( new ArrayList<>(), new ArrayList<>(),
                            new ArrayList<>() );
        }
        else 
        {
            oslcSemanticConfiguration = (OslcSemanticConfiguration) config.getData();
        }
        
        return oslcSemanticConfiguration;
    }

    /**
     * The XML carries no class names, so Collection fields are bound to ArrayList and each
     * interface to its implementation before the annotated classes are registered.
     */
    public void processAnnotations() {
        xstream.addDefaultImplementation( ArrayList.class, Collection.class );
        xstream.addDefaultImplementation( OslcTypeMapping.class, IOslcTypeMapping.class );
        xstream.addDefaultImplementation( OslcLinkRoleMapping.class, IOslcLinkRoleMapping.class );
        xstream.addDefaultImplementation( OslcNamespace.class, IOslcNamespace.class );
        
        xstream.processAnnotations( OslcMappingConfiguration.class );
        xstream.processAnnotations( OslcTypeMapping.class );
        xstream.processAnnotations( OslcLinkRoleMapping.class );
        xstream.processAnnotations( OslcNamespace.class );
    }
    
    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        // The semantic configuration is fetched before the mapping file is deserialised. Type
        // mappings and link-role mappings are then processed in one combined stream against that
        // same namespace list.
        IOslcSemanticConfiguration semanticConfiguration = loadOslcSemanticConfiguration();
        
        OslcMappingConfiguration oslcMappingConfiguration = (OslcMappingConfiguration) super.processData( content,
                location );
        
        Stream.concat( oslcMappingConfiguration.getTypeMappings().stream(),
                oslcMappingConfiguration.getLinkRoleMappings().stream() )
                .forEach(
                        obj -> obj.processNamespacesPrefixes( semanticConfiguration.getNamespaces() ) );
        
        return oslcMappingConfiguration;

    }
}
