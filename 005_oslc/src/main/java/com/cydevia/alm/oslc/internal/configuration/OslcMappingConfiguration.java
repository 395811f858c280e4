/*
 * Holds an oslc-mappings element made of a list of type mappings and a list of link-role mappings,
 * each under its own wrapper element. Every lookup is a linear scan over one list. Cydevia ids are
 * compared with String.equals, and OSLC names with QName.equals, which checks namespace URI and
 * local part but not prefix. That is why the loading handler resolves prefixes before any lookup
 * runs. Multi-result lookups return a fresh list in file order, and single-result lookups take the
 * first match.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcLinkRoleMapping;
import com.cydevia.alm.oslc.configuration.IOslcMappingConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcTypeMapping;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XStreamAlias(value = "oslc-mappings")
public class OslcMappingConfiguration implements IOslcMappingConfiguration {

    @XStreamAlias(value = "type-mappings")
    private Collection<IOslcTypeMapping> typeMappings;

    @XStreamAlias(value = "link-role-mappings")
    private Collection<IOslcLinkRoleMapping> linkRoleMappings;

    @SuppressWarnings("unused")
    private OslcMappingConfiguration() {
    }

    public OslcMappingConfiguration( @NotNull Collection<IOslcTypeMapping> typeMappings,
            @NotNull Collection<IOslcLinkRoleMapping> linkRoleMappings )
    {
        this.typeMappings = typeMappings;
        this.linkRoleMappings = linkRoleMappings;
    }

    @Override
    @NotNull
    public Collection<IOslcTypeMapping> getTypeMappings()
    {
        return typeMappings;
    }

    /**
     * The result is a new list, so callers may change it without touching the configuration. An
     * OSLC type with no mapping gives an empty list, not null.
     */
    @Override
    @NotNull
    public Collection<IOslcTypeMapping> getTypeMappingsByOslcType( @NotNull QName type )
    {
        Collection<IOslcTypeMapping> configurations = getTypeMappings();

        Collection<IOslcTypeMapping> result = new ArrayList<IOslcTypeMapping>();
        for ( IOslcTypeMapping config : configurations )
        {
            if ( type.equals( config.getOslcType() ) )
            {
                result.add( config );
            }
        }

        return result;
    }

    @Override
    @NotNull
    public Collection<IOslcLinkRoleMapping> getLinkRoleMappings()
    {
        return linkRoleMappings;
    }

    /**
     * The role id must match exactly, case included. Several mappings may share one role, so all
     * of them are returned in file order.
     */
    @Override
    @NotNull
    public Collection<IOslcLinkRoleMapping> getLinkRolesByRoleId( @NotNull String role )
    {
        Collection<IOslcLinkRoleMapping> result = new ArrayList<IOslcLinkRoleMapping>();

        Collection<IOslcLinkRoleMapping> configurations = this.getLinkRoleMappings();

        for ( IOslcLinkRoleMapping config : configurations )
        {
            if ( role.equals( config.getLinkRole() ) )
            {
                result.add( config );
            }
        }

        return result;
    }

    @Override
    @NotNull
    public IOslcTypeMapping getTypeMappingByCydeviaType( @NotNull String typeId )
    {
        // First match in file order wins if a Cydevia type is mapped more than once.
        Collection<IOslcTypeMapping> configurations = getTypeMappings();
        for ( IOslcTypeMapping config : configurations )
        {
            if ( typeId.equals( config.getCydeviaType() ) )
            {
                return config;
            }
        }
        // When no mapping names the type, a mapping is built on the spot that pairs it with the
        // OSLC core BaseResource type and a null third argument, so callers always get a mapping.
        // It is created on each call and never added to the list.
        return new OslcTypeMapping( typeId, new QName( "http://open-services.net/ns/core#", "BaseResource" ), null );
    }

    @Override
    @NotNull
    public Collection<IOslcTypeMapping> getTypeMappingsByCydeviaType( @NotNull String typeId )
    {
        Collection<IOslcTypeMapping> configurations = getTypeMappings();

        Collection<IOslcTypeMapping> result = new ArrayList<IOslcTypeMapping>();
        for ( IOslcTypeMapping config : configurations )
        {
            if ( typeId.equals( config.getCydeviaType() ) )
            {
                result.add( config );
            }
        }

        return result;
    }

    @Override
    @NotNull
    public Collection<IOslcLinkRoleMapping> getCydeviaRoleLinksByOslcRoleLinks( @NotNull Collection<QName> oslcRoleLinks )
    {
        // A mapping is kept when its OSLC property occurs anywhere in the given collection. Each
        // mapping appears at most once even if the input repeats a name, and the output follows
        // configuration order.
        return linkRoleMappings.stream()
                .filter( linkRoleMapping -> oslcRoleLinks.contains( linkRoleMapping.getOslcLinkProperty() ) )
                .collect( Collectors.toList() );
    }

    @Override
    @Nullable
    public String getCydeviaRoleLinkByOslcRoleLink( @NotNull QName oslcRoleLink )
    {
        // Returns the role of the first mapping whose OSLC property equals the given QName, or
        // null when none matches.
        IOslcLinkRoleMapping lrm = linkRoleMappings.stream()
                .filter( linkRoleMapping -> linkRoleMapping.getOslcLinkProperty()
                        .equals( oslcRoleLink ) )
                .findFirst().orElse( null );

        return lrm != null ? lrm.getLinkRole() : null;
    }
}
