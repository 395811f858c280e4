/*
 * Keeps the links of a tracker work item and the link-valued extended properties of an OSLC
 * resource in step, with each property keyed by a QName. syncToWorkItem reads the resource's
 * received links per property and compares them by URI with the OSLC links already stored on the
 * work item. It then adds the missing links and, where allowed, removes the stale ones.
 * syncToResource goes the other way: it copies the stored OSLC links and the work item's links to
 * other work items into the resource. Work-item link roles become OSLC property names through the
 * project's mapping configuration and the semantic link configurations loaded at construction,
 * with a fixed fallback name when no configuration fits.
 */
package com.cydevia.alm.oslc.provider;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.configuration.IOslcLinkRoleMapping;
import com.cydevia.alm.oslc.configuration.IOslcMappingConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.oslc.configuration.IOslcSemanticLinkConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcTypeMapping;
import com.cydevia.alm.oslc.internal.IOslcService;
import com.cydevia.alm.tracker.model.ILinkedOslcResourceStruct;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IEnumOption;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RelationMapper implements IRelationMapper {

    /**
     * Gives a Link an identity based only on its value (URI), ignoring its label, so links held in
     * hash sets can be diffed by URI. A link whose label changed but whose URI did not counts as
     * unchanged and yields no diff, and two null values count as equal.
     */
    private static class LinkWrapper {

        @NotNull
        private final Link link;

        /**
         * @param link
         */
        public LinkWrapper(@NotNull Link link) {
            this.link = link;
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + ( ( link.getValue() == null ) ? 0 : link.getValue().hashCode() );
            return result;
        }

        @Override
        public boolean equals( Object obj ) {
            if ( this == obj ) {
                return true;
            }
            if ( obj == null ) {
                return false;
            }
            if ( getClass() != obj.getClass() ) {
                return false;
            }
            LinkWrapper other = (LinkWrapper) obj;
            if ( link.getValue() == null ) {
                if ( other.link.getValue() != null ) {
                    return false;
                }
            } else if ( !link.getValue().equals( other.link.getValue() ) ) {
                return false;
            }
            return true;
        }

    }

    /**
     * Holds the set differences between a work item's stored links and the received links,
     * compared through LinkWrapper. Example: stored {A, B} and received {B, C} give added {C} and
     * removed {A}; repeated URIs collapse because both sides are sets.
     */
    private static final class LinkDiff {

        @NotNull
        private final Collection<LinkWrapper> added;

        @NotNull
        private final Collection<LinkWrapper> removed;

        @SuppressWarnings( "null" )
        public LinkDiff( @NotNull Collection<Link> workItemLinks, @NotNull Collection<Link> receivedLinks ) {
            Collection<LinkWrapper> wrappedWorkItemLinks = wrap( workItemLinks );
            Collection<LinkWrapper> wrappedResourceLinks = wrap( receivedLinks );

            this.added = new HashSet<>( wrappedResourceLinks );
            this.added.removeAll( wrappedWorkItemLinks );
            // Reuses the set that wrap just created, so removing from it leaves the caller's
            // collection untouched.
            this.removed = wrappedWorkItemLinks;
            this.removed.removeAll( wrappedResourceLinks );
        }

        public boolean isEmpty() {
            if ( this.added.isEmpty() && this.removed.isEmpty() ) {
                return true;
            }

            return false;
        }

        @NotNull
        private Collection<LinkWrapper> wrap( @Nullable Collection<Link> links ) {
            Collection<LinkWrapper> wrapedLinks = new HashSet<>();
            if ( links == null ) {
                return wrapedLinks;
            }

            for ( Link link : links ) {
                wrapedLinks.add( new LinkWrapper( link ) );
            }

            return wrapedLinks;
        }

    }

    @NotNull
    private final IOslcService oslcService;

    /**
     * Loaded once in the constructor and read by lookupOslcLinkRole, so this instance does not see
     * later changes to the semantic configuration.
     */
    @NotNull
    private Collection<IOslcSemanticLinkConfiguration> oslcSemanticConfigurations;

    @SuppressWarnings( "null" )
    @Inject
    public RelationMapper( @NotNull IOslcService oslcService ) {
        this.oslcService = oslcService;

        oslcSemanticConfigurations = oslcService.loadOslcSemanticConfiguration().getLinks();
    }

    final static Logger log = Logger.getLogger( RelationMapper.class );

    @Override
    @SuppressWarnings( "null" )
    public void syncToWorkItem( @NotNull AbstractResource resource, @NotNull IWorkItem to, @NotNull Collection<IOslcNamespace> namespaces ) {
        syncToWorkItem( resource, to, Collections.emptySet(), namespaces );
    }

    @Override
    public void syncToWorkItem( @NotNull AbstractResource resource, @NotNull IWorkItem to, @NotNull Set<QName> propertiesToUpdate, @NotNull Collection<IOslcNamespace> namespaces ) {
        // The properties walked are the union of those received and those already stored, so a
        // stored property missing from the resource gets a diff with nothing received, and all its
        // links go when removal is allowed.
        Map<QName, Collection<Link>> oslcLinks = loadOslcLinks( to, namespaces );

        Set<QName> properties = new HashSet<>();
        properties.addAll( resource.getExtendedProperties().keySet() );
        // This is checked against the received property count before the stored properties are
        // merged in at the next step, so stored properties never affect the decision.
        boolean isRemoveOperationSafe = true;

        if ( ( propertiesToUpdate.size() == 0 ) && ( properties.size() == 1 ) ) {
            // a single received property without an explicit update set: links are only added, never removed
            isRemoveOperationSafe = false;
        }

        properties.addAll( oslcLinks.keySet() );
        // Drops the fallback names of work-item-to-work-item links, the same names
        // lookupOslcLinkRole falls back to, so those links are never stored as OSLC resources on
        // the work item.
        properties.removeAll( getQNamesOfDirectAndBacklinksOfWorkItem( to ) );
        // Work-item links exported under semantic names are dropped from the received links below.
        Map<QName, Collection<Link>> workItemLinks = loadWorkItemLinks( to );

        for ( QName property : properties ) {
            List<Link> receivedLinks = new ArrayList<>();

            // A Link[], a single Link, or a collection whose elements are all Links is accepted;
            // any other value counts as no links received. An empty collection also gives no
            // links.
            Object value = resource.getExtendedProperties().get( property );
            if ( value != null ) {
                if ( value instanceof Link[] ) {
                    receivedLinks.addAll( Arrays.asList( (Link[]) value ) );
                } else if ( value instanceof Link ) {
                    receivedLinks.add( (Link) value );
                } else if ( isCollectionOfLinks( value ) ) {
                    @SuppressWarnings( "unchecked" )
                    Collection<Link> linkColl = (Collection<Link>) value;
                    receivedLinks.addAll( linkColl );
                }
            }
            final Collection<Link> exportedLinks = workItemLinks.getOrDefault( property, Collections.emptyList() );
            // Only exported links under this same property filter the received ones, and the match
            // is by equal URI.
            receivedLinks.removeIf( link -> exportedLinks.stream().anyMatch( exported -> exported.getValue().equals( link.getValue() ) ) );

            if ( ( propertiesToUpdate.size() != 0 ) && !propertiesToUpdate.contains( property ) ) {
                // only update properties marked for update
                continue;
            }

            // oslcLinks.get may return null here, which wrap turns into an empty stored set.
            LinkDiff linkDiff = new LinkDiff( oslcLinks.get( property ), receivedLinks );
            if ( !linkDiff.isEmpty() ) {

                // Rebuilds the role id by joining the namespace URI and the local part, the
                // inverse of the split in stringToQName; for example, QName("ns#", "rel") becomes
                // "ns#rel".
                IEnumOption roleOption = wrapRole( to, property.getNamespaceURI() + property.getLocalPart() );
                if ( isRemoveOperationSafe ) {
                    for ( LinkWrapper link : linkDiff.removed ) {
                        to.removeLinkedOslcResource( link.link.getValue(), roleOption );
                    }
                }
                // Additions run after any removals, with the same role option, and take their
                // label from the received Link.
                for ( LinkWrapper link : linkDiff.added ) {
                    to.addLinkedOslcResource( link.link.getValue(), roleOption, link.link.getLabel() );
                }
            }
        }
    }

    private boolean isCollectionOfLinks( @NotNull Object value ) {
        // A value that is not a Collection returns false; an empty collection returns true because
        // the loop finds no element to reject.
        if ( !( value instanceof Collection<?> ) ) {
            return false;
        }

        @SuppressWarnings( "unchecked" )
        Collection<Object> valueColl = (Collection<Object>) value;
        for ( Object item : valueColl ) {
            if ( !( item instanceof Link ) ) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private Map<QName, Collection<Link>> loadOslcLinks( @NotNull IWorkItem workItem, @NotNull Collection<IOslcNamespace> namespaces ) {
        Map<QName, Collection<Link>> linksByRole = new HashMap<>();
        Collection<ILinkedOslcResourceStruct> linkedOslcResources = workItem.getLinkedOslcResourcesStructs();
        for ( ILinkedOslcResourceStruct link : linkedOslcResources ) {
            addLinkByRole( linksByRole, link.getURI(), link.getLabel(), link.getLinkRole().getId(), namespaces );
        }

        return linksByRole;
    }

    private void addLinkByRole( @NotNull Map<QName, Collection<Link>> linksByRole, @NotNull URI uri, @Nullable String label, @NotNull String role, @NotNull Collection<IOslcNamespace> namespaces ) {
        QName property = stringToQName( namespaces, role );
        Collection<Link> linksForRole = linksByRole.get( property );
        if ( linksForRole == null ) {
            linksForRole = new ArrayList<>();
            linksByRole.put( property, linksForRole );
        }
        linksForRole.add( new Link( uri, label ) );
    }

    @NotNull
    private QName stringToQName( @NotNull Collection<IOslcNamespace> oslcNamespaces, @NotNull String property ) {
        // find property
        for ( IOslcNamespace namespace : oslcNamespaces ) {
            if ( property.startsWith( namespace.getUrl() ) ) {
                // TODO what if qname localpart contains "#"?
                return new QName( namespace.getUrl(), property.replaceFirst( "^" + namespace.getUrl(), "" ) );
            }
        }
        return new QName( property );
    }

    @NotNull
    private IEnumOption wrapRole( @NotNull IWorkItem workItem, @NotNull String role ) {
        return workItem.getProject().getOSLCItemLinkRoleEnum().wrapOption( role );
    }

    @Override
    public void syncToResource( @NotNull IWorkItem from, @NotNull AbstractResource to, @NotNull Collection<IOslcNamespace> namespaces ) {
        Set<Map.Entry<QName, Collection<Link>>> allLinks = new HashSet<>();
        allLinks.addAll( loadOslcLinks( from, namespaces ).entrySet() );
        allLinks.addAll( loadWorkItemLinks( from ).entrySet() );

        for ( Map.Entry<QName, Collection<Link>> linksByType : allLinks ) {
            @SuppressWarnings( "unchecked" )
            Collection<Link> list = (Collection<Link>) to.getExtendedProperties().get( linksByType.getKey() );
            if ( list == null ) {
                to.getExtendedProperties().put( linksByType.getKey(), linksByType.getValue() );
            } else {
                list.addAll( linksByType.getValue() );
            }
        }

    }

    @NotNull
    private Map<QName, Collection<Link>> loadWorkItemLinks( @NotNull IWorkItem workItem ) {
        Map<QName, Collection<Link>> linksByRole = new HashMap<>();

        IOslcMappingConfiguration oslcMappingConfiguration = oslcService.loadOslcMappingConfiguration( workItem.getProject().getContextId() );
        ITypeOpt workItemType = workItem.getType();
        QName oslcFromType = getOSLCTypeForWorkItemType( workItemType, oslcMappingConfiguration );

        Collection<ILinkedWorkItemStruct> linkedItems = workItem.getLinkedWorkItemsStructsDirect();
        for ( ILinkedWorkItemStruct link : linkedItems ) {
            QName role = lookupOslcLinkRole( link, oslcMappingConfiguration, oslcFromType, false );
            Collection<Link> linksForRole = linksByRole.get( role );
            if ( linksForRole == null ) {
                linksForRole = new ArrayList<>();
                linksByRole.put( role, linksForRole );
            }
            URI uri = IOslcService.getWorkItemOslcUri( link.getLinkedItem().getProjectId(), link.getLinkedItem().getId() );
            linksForRole.add( new Link( uri, link.getLinkedItem().getId() ) );
        }

        linkedItems = workItem.getLinkedWorkItemsStructsBack();
        for ( ILinkedWorkItemStruct link : linkedItems ) {
            QName role = lookupOslcLinkRole( link, oslcMappingConfiguration, oslcFromType, true );
            Collection<Link> linksForRole = linksByRole.get( role );
            if ( linksForRole == null ) {
                linksForRole = new ArrayList<>();
                linksByRole.put( role, linksForRole );
            }
            URI uri = IOslcService.getWorkItemOslcUri( link.getLinkedItem().getProjectId(), link.getLinkedItem().getId() );
            linksForRole.add( new Link( uri, link.getLinkedItem().getId() ) );
        }

        return linksByRole;
    }

    @Nullable
    private QName getOSLCTypeForWorkItemType( @Nullable ITypeOpt workItemType, @NotNull IOslcMappingConfiguration oslcMappingConfiguration ) {
        if ( workItemType == null ) {
            return null;
        }

        Collection<IOslcTypeMapping> typeMappingsByCydeviaType = oslcMappingConfiguration.getTypeMappingsByCydeviaType( workItemType.getId() );
        if ( typeMappingsByCydeviaType.isEmpty() ) {
            return null;
        } else {
            return typeMappingsByCydeviaType.iterator().next().getOslcType();
        }
    }

    @NotNull
    private QName lookupOslcLinkRole( @NotNull ILinkedWorkItemStruct link, @NotNull IOslcMappingConfiguration oslcMappingConfiguration, @Nullable QName oslcFromType, boolean backlink ) {
        Collection<IOslcLinkRoleMapping> oslcLinkRoles = oslcMappingConfiguration.getLinkRolesByRoleId( link.getLinkRole().getId() );
        ITypeOpt linkedItemType = link.getLinkedItem().getType();
        QName oslcToType = getOSLCTypeForWorkItemType( linkedItemType, oslcMappingConfiguration );

        final String linksPropertyPrefix = backlink ? "backlink." : "link.";

        QName fallbackResult = new QName( "http://cydevia.plm.automation.siemens.com/oslc#", linksPropertyPrefix + link.getLinkRole().getId(), "oslc_pol" );

        final List<QName> linkRoleNames = oslcLinkRoles.stream()
                .map( oslcLinkRole -> oslcLinkRole.getOslcLinkProperty() )
                .collect( Collectors.toList() );

        // filter applicable link roles
        final List<IOslcSemanticLinkConfiguration> semanticConfigurationsForLinkRoleNames = oslcSemanticConfigurations.stream()
                .filter( oslcSemanticConfiguration -> linkRoleNames.contains( oslcSemanticConfiguration.getName() ) )
                .collect( Collectors.toList() );

        return semanticConfigurationsForLinkRoleNames.stream()
                // filter out only subset with correct link from - to types of given work item
                .filter( oslcSemanticConfiguration -> {
                            QName fromType = backlink ? oslcSemanticConfiguration.getTo().getType() : oslcSemanticConfiguration.getFrom().getType();
                            QName toType = backlink ? oslcSemanticConfiguration.getFrom().getType() : oslcSemanticConfiguration.getTo().getType();

                            // A null oslcFromType or oslcToType never equals a configured type, so
                            // an unmapped source or target always ends in the fallback name.
                            if ( fromType.equals( oslcFromType ) && toType.equals( oslcToType ) ) {
                                return true;
                            }
                            return false;
                        }
                )
                // map to appropriate link role name
                .map( oslcSemanticConfiguration -> {
                    QName name = oslcSemanticConfiguration.getName();
                    QName reverse = oslcSemanticConfiguration.getReverse();
                    QName reverseOrDefault = ( reverse != null ) ? reverse : name;

                    return backlink ? reverseOrDefault : name;
                } )
                .findFirst()
                .orElse( fallbackResult );
    }

    @NotNull
    private Collection<QName> getQNamesOfDirectAndBacklinksOfWorkItem( @NotNull IWorkItem workItem ) {
        Collection<QName> result = new ArrayList<>();
        Collection<ILinkedWorkItemStruct> linkedItems = workItem.getLinkedWorkItemsStructsDirect();

        for ( ILinkedWorkItemStruct link : linkedItems ) {
            QName role = new QName( "http://cydevia.plm.automation.siemens.com/oslc#", "link." + link.getLinkRole().getId(), "oslc_pol" );
            result.add( role );
        }

        linkedItems = workItem.getLinkedWorkItemsStructsBack();

        for ( ILinkedWorkItemStruct link : linkedItems ) {
            QName role = new QName( "http://cydevia.plm.automation.siemens.com/oslc#", "backlink." + link.getLinkRole().getId(), "oslc_pol" );
            result.add( role );
        }

        return result;
    }

}
