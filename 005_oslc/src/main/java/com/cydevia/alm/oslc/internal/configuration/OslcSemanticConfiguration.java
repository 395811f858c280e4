/*
 * Holds the OSLC semantic model: declared namespaces, domains, and links that each have a forward
 * name, an optional reverse name, and from and to types. Once prefixes are resolved, the link
 * queries compare role strings with link names flattened as namespace URI followed directly by
 * local part, with no separator. For example, namespace ns# with local part parent flattens to
 * ns#parent.
 */
package com.cydevia.alm.oslc.internal.configuration;

import com.cydevia.alm.oslc.configuration.IOslcDomainConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.oslc.configuration.IOslcSemanticConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcSemanticLinkConfiguration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Collection;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * The OSLC semantic configuration class definition.
 */
@XStreamAlias( "oslc-semantics" )
public class OslcSemanticConfiguration implements IOslcSemanticConfiguration {
   
    /**
     * Namespaces are only the input of processNamespacesPrefixes; they are not rewritten
     * themselves.
     */
    @XStreamAlias(value = "namespaces")
    private Collection<IOslcNamespace> namespaces;
   
    @XStreamAlias(value = "domains")
    private Collection<IOslcDomainConfiguration> domains;
    
    @XStreamAlias(value = "linking")
    private Collection<IOslcSemanticLinkConfiguration> links;
    
    @SuppressWarnings("unused")
    private OslcSemanticConfiguration(){
    }

    public OslcSemanticConfiguration( @NotNull Collection<IOslcNamespace> namespaces,
            @NotNull Collection<IOslcDomainConfiguration> domains,
            @NotNull Collection<IOslcSemanticLinkConfiguration> links )
    {
        this.namespaces = namespaces;
        this.domains = domains;
        this.links = links;
    }
    
    @Override
    @NotNull
    public Collection<IOslcNamespace> getNamespaces()
    {
        return namespaces;
    }
    
    @Override
    @NotNull
    public Collection<IOslcDomainConfiguration> getDomains()
    {
        return domains;
    }

    @Override
    @NotNull
    public Collection<IOslcSemanticLinkConfiguration> getLinks()
    {
        return links;
    }
    
    @Override
    public void processNamespacesPrefixes( @NotNull Collection<IOslcNamespace> namespaces )
    {
        Stream.concat( domains.stream(), links.stream() ).forEach(
                obj -> obj.processNamespacesPrefixes( namespaces ) );
    }

    @Override
    @NotNull
    public QName getBackLinkRoleUriReference( @NotNull String role )
    {
        // For each link in order, the forward name is checked before the reverse name, so the
        // first link matching either side decides. A forward match returns the reverse name, or
        // the forward name when no reverse is set. A reverse match returns the forward name. With
        // no match, a localized exception naming the role is thrown.
        for ( IOslcSemanticLinkConfiguration link : links) {
            if ( role.equals(
                    link.getName().getNamespaceURI() + link.getName().getLocalPart() ) )
            {
                if ( link.getReverse() != null )
                {
                    return ObjectUtils.notNull( link.getReverse() );
                }
                return link.getName();
            }

            if ( link.getReverse() != null
                    && role.equals( ObjectUtils.notNull( link.getReverse() )
                            .getNamespaceURI()
                            + ObjectUtils.notNull( link.getReverse() )
                                    .getLocalPart() ) )
            {
                return link.getName();
            }
        }
        
        throw new UserFriendlyRuntimeException(
                    Localization.getString( "oslc.backlink.roleConfigNotDefined",
                            new String[] { role } ) );
    }

    @Override
    public boolean isBackLink( @NotNull String role, @NotNull QName sourceType )
    {
        // A role matching a reverse name that differs from its forward name is
        // always a back link.

        // Otherwise a role matching a forward name is a back link when the link
        // is not symmetric and the source type is the link's target type.

        for ( IOslcSemanticLinkConfiguration link : links)
        {
            QName foward = link.getName();
            QName reverse = link.getReverse();

            // All reverse names are checked in a first full pass before any forward name, so a
            // reverse match on a later link wins over a forward match on an earlier one. A reverse
            // equal to its own forward name is skipped here.
            if ( reverse != null )
            {
                String reverseFullyQualifiedName = reverse.getNamespaceURI()
                + reverse.getLocalPart();
                if ( role.equals( reverseFullyQualifiedName ) && !reverseFullyQualifiedName
                        .equals( foward.getNamespaceURI() + foward.getLocalPart() ) )
                {
                    return Boolean.TRUE;
                }
            }
        }

        for ( IOslcSemanticLinkConfiguration link : links)
        {
            QName foward = link.getName();
            if ( role.equals( foward.getNamespaceURI() + foward.getLocalPart() ) )
            {
                // For an asymmetric link from type A to type B, a forward role with source type B
                // is a back link and one with source type A is not. A link whose ends share a type
                // never counts here.
                boolean isSymmetric = link.getFrom().getType().equals(link.getTo().getType());

                if ( !isSymmetric && link.getTo().getType().equals(sourceType) )
                    return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    @Override
    @NotNull
    public String getReverseNameForLinkName( @NotNull String fullyQualifiedOSLCLinkRole )
    {
        // Returns the flattened reverse name of the first link whose flattened forward name equals
        // the input. When that link has no reverse, or no link matches, the input is returned
        // unchanged, never null.
        for ( IOslcSemanticLinkConfiguration link : links)
        {
            String fullyQualifiedForwardName = ( link.getName().getNamespaceURI()
                    + link.getName().getLocalPart() );

            if ( fullyQualifiedOSLCLinkRole.equals( fullyQualifiedForwardName ) )
            {
                QName reverse = link.getReverse();
                if ( reverse != null )
                {
                    return reverse.getNamespaceURI() + reverse.getLocalPart();
                }
                return fullyQualifiedOSLCLinkRole;
            }
        }
        return fullyQualifiedOSLCLinkRole;
    }
}
