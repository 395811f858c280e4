/*
 * The constructor gathers the state that later calls share. That state is the project's OSLC
 * mapping configuration, the global semantic configuration, the link roles available for the work
 * item's type, and every OSLC link role option. For module work items, the module structure role
 * is dropped from the link roles. transformAvailableRolesToJS is the main entry: it builds the
 * role lists through its static overload, then adds the roles usable on OSLC links and the
 * project's service providers. getCydeviaRolesForOslcLinks joins the role mappings with semantic
 * links by property name and by the work item's OSLC type. It turns each match into a role paired
 * with an OSLC role option.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.oslc.configuration.IOslcMappingConfiguration;
import com.cydevia.alm.oslc.configuration.IOslcNamespace;
import com.cydevia.alm.oslc.configuration.IOslcSemanticConfiguration;
import com.cydevia.alm.oslc.configuration.IServiceProviderConfiguration;
import com.cydevia.alm.oslc.internal.IOslcService;
import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfiguration;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.linking.LinkRoleItem;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.RolesAllowedValues;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the client-side link role data for one work item, including Cydevia roles mapped to OSLC
 * links and the configured service providers.
 */
public class WorkItemLinkRolesTransformer {

    /**
     * Holds the roles available for the work item type, possibly as a copy without the module
     * structure role. getCydeviaRoleOptByRoleId searches it by id.
     */
    @NotNull
    private Collection<ILinkRoleOpt> allLinkRoles;

    /**
     * getOslcRoleOptByRoleId searches this by id to give OSLC roles a label and icon.
     */
    @NotNull
    private Collection<IEnumOption> allOslcLinkRoles;

    @NotNull
    private IWorkItem workItem;

    @NotNull
    private IOslcService oslcService;

    /**
     * Loaded for the work item project's context id.
     */
    @NotNull
    private IOslcMappingConfiguration oslcMappingConfiguration;

    @NotNull
    private IOslcSemanticConfiguration oslcSemanticConfiguration;

    public WorkItemLinkRolesTransformer(@NotNull IOslcService oslcService, @NotNull IWorkItem workItem) {
        this.oslcService = oslcService;
        this.workItem = workItem;
        oslcMappingConfiguration = oslcService.loadOslcMappingConfiguration(workItem.getProject().getContextId());
        oslcSemanticConfiguration = oslcService.loadOslcSemanticConfiguration();
        ITypeOpt wiType = workItem.getType();
        allLinkRoles = workItem.getProject().getWorkItemLinkRoleEnum().getAvailableOptions(wiType);
        // The available options are copied into a new list before the removal, so only this
        // transformer's list loses the module structure role.
        if (workItem.getModule() != null && ModulesDataProvider.isModuleWorkItem(workItem)) {
            allLinkRoles = new ArrayList<>(allLinkRoles);
            allLinkRoles.remove(ModulesDataProvider.getContainigModuleStructureRole(workItem));
        }
        allOslcLinkRoles = workItem.getProject().getOSLCItemLinkRoleEnum().getAllOptions();
    }

    @NotNull
    public IAllowedValues transformAvailableRolesToJS() {
        // The type is checked explicitly so the error names the work item. The later notNull calls
        // on the type, including in getCydeviaRolesForOslcLinks, rely on it being set.
        if (workItem.getType() == null) {
            throw new NullPointerException("WorkItem: " + workItem.getId() + " does not have a defined type.");
        }
        String workItemTypeId = ObjectUtils.notNull(workItem.getType()).getId();
        ITrackerProject project = workItem.getProject();
        // Raw Collection casts adapt the field and the project's type options to the static
        // overload's generic parameters.
        RolesAllowedValues rolesAllowedValues = transformAvailableRolesToJS(
                (Collection) allLinkRoles,
                workItemTypeId,
                (Collection) project.getWorkItemTypeEnum().getAllOptions(),
                project.getId());
        rolesAllowedValues.setCydeviaRolesForOslcLinks(getCydeviaRolesForOslcLinks());
        rolesAllowedValues.setServiceProviders(transformServiceProvidersToJS(
                oslcService.loadServiceProvidersConfiguration(project.getId()).getServiceProvidersConfigurations()));
        return rolesAllowedValues;
    }

    /**
     * For each role, a clone of its JS value gets allowedToTypes and allowedFromTypes computed for
     * wiType. Every role goes into all. A role is left out of list only when both sets are
     * non-null and empty. Example: empty to-types with from-types {"task"} is kept; both empty is
     * dropped from list but still in all.
     */
    @NotNull
    public static RolesAllowedValues transformAvailableRolesToJS(@NotNull Collection<ILinkRoleOpt> valueList, @NotNull String wiType, @Nullable Collection<ITypeOpt> types, @NotNull String projectId) {
        ArrayList<JSLinkRoleOpt> list = new ArrayList<>();
        ArrayList<JSLinkRoleOpt> all = new ArrayList<>();
        for (Object element : valueList) {
            ILinkRoleOpt enumOption = (ILinkRoleOpt) element;
            JSLinkRoleOpt jsValue = (JSLinkRoleOpt) AbstractTransformer.transformEnumValueToJS(enumOption);
            // The allowed type sets are written on a clone, not on the object
            // transformEnumValueToJS returned.
            jsValue = (JSLinkRoleOpt) jsValue.myClone();

            Set<String> toTypes = enumOption.isAllowedToTypes(wiType);
            // When isAllowedToTypes answers null, allowedToTypes keeps whatever the clone already
            // had.
            if (toTypes != null) {
                jsValue.allowedToTypes = new LinkedHashSet<String>(toTypes);
            }

            jsValue.allowedFromTypes = getAllowedFromTypes(enumOption, wiType, types);

            if (jsValue.allowedToTypes == null || !jsValue.allowedToTypes.isEmpty() || jsValue.allowedFromTypes == null || !jsValue.allowedFromTypes.isEmpty()) {
                list.add(jsValue);
            }
            all.add(jsValue);

        }
        return new RolesAllowedValues(list, all, projectId );
    }

    @Nullable
    private static LinkedHashSet<String> getAllowedFromTypes(@NotNull ILinkRoleOpt linkRole, @NotNull String workItemTypeId, @Nullable Collection<ITypeOpt> workItemTypes) {
        // A null type collection yields null rather than an empty set, which the caller's list
        // filter treats as a reason to keep the role.
        if (workItemTypes == null) {
            return null;
        }
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        // Keeps, in the order of workItemTypes, each type id for which isAllowed(typeId,
        // workItemTypeId) holds.
        for (ITypeOpt type : workItemTypes) {
            String typeId = type.getId();
            if (linkRole.isAllowed(typeId, workItemTypeId)) {
                result.add(typeId);
            }
        }
        return result;
    }

    @NotNull
    private StrictList<ServiceProviderConfiguration> transformServiceProvidersToJS(Collection<IServiceProviderConfiguration> serverTypeList) {
        StrictList<ServiceProviderConfiguration> result = new StrictListImpl<>();
        for(IServiceProviderConfiguration serverType : serverTypeList) {
            // A provider without domains gets null, not an empty list.
            StrictList<String> domains = null;
            Collection<String> oslcServiceProviderDomains = serverType.getDomains();
            if(oslcServiceProviderDomains != null) {
                domains = new StrictListImpl<>(oslcServiceProviderDomains);
            }
            // The services URI is sent as its ASCII string form.
            result.add(new ServiceProviderConfiguration(serverType.getFriendServerName(), serverType.getTitle(), serverType.getServicesUri().toASCIIString(), domains));
        }
        return result;
    }

    @NotNull
    public StrictList<LinkRoleItem> getCydeviaRolesForOslcLinks() {
        // The work item's type is mapped to its OSLC type. Links are kept only when their from or
        // to type equals it. The mapping lookup's result is used without a null check.
        QName sourceType = oslcMappingConfiguration.getTypeMappingByCydeviaType(ObjectUtils.notNull(workItem.getType()).getId()).getOslcType();
        // Each role mapping yields four streams of candidate items. The first is forward links
        // named by the mapping whose source type matches. The second is same-named links without a
        // reverse whose target matches, as backlinks. The third is same-named links whose reverse
        // has no mapped role, as backlinks named by the reverse. The fourth is links whose reverse
        // is the mapped property, as backlinks. Type mismatches and unknown roles give null,
        // filtered out after the flatMap.
        return new StrictListImpl<>(oslcMappingConfiguration.getLinkRoleMappings().stream()
                .flatMap(mapping -> Stream.concat(
                        oslcSemanticConfiguration.getLinks().stream()
                                .filter(link -> mapping.getOslcLinkProperty().equals(link.getName()))
                                .map(link -> {
                                    // Forward case: the work item must be the link's source, and
                                    // the linked type is the link's target type.
                                    if (!link.getFrom().getType().equals(sourceType)) {
                                        return null;
                                    }
                                    return createLinkRoleItem(mapping.getLinkRole(), link.getName(), link.getTo().getType(), false);
                                }),
                        Stream.concat(
                                oslcSemanticConfiguration.getLinks().stream()
                                        .filter(link -> mapping.getOslcLinkProperty().equals(link.getName()) && link.getReverse() == null)
                                        .map(link -> {
                                            // Backlink case: the work item must be the link's
                                            // target, and the item offers the link's source type.
                                            if (!link.getTo().getType().equals(sourceType)) {
                                                return null;
                                            }
                                            return createLinkRoleItem(mapping.getLinkRole(), link.getName(), link.getFrom().getType(), true);
                                        }),
                                Stream.concat(
                                        oslcSemanticConfiguration.getLinks().stream()
                                                .filter(link -> mapping.getOslcLinkProperty().equals(link.getName()) &&
                                                        link.getReverse() != null &&
                                                        oslcMappingConfiguration.getCydeviaRoleLinkByOslcRoleLink(ObjectUtils.notNull(link.getReverse())) == null)
                                                .map(link -> {
                                                    if (!link.getTo().getType().equals(sourceType)) {
                                                        return null;
                                                    }
                                                    return createLinkRoleItem(mapping.getLinkRole(), ObjectUtils.notNull(link.getReverse()), link.getFrom().getType(), true);
                                                }),
                                        oslcSemanticConfiguration.getLinks().stream()
                                                .filter(link -> mapping.getOslcLinkProperty().equals(link.getReverse()))
                                                .map(link -> {
                                                    // Here the mapped property is the link's reverse, so
                                                    // the item is named by that reverse.
                                                    if (!link.getTo().getType().equals(sourceType)) {
                                                        return null;
                                                    }
                                                    return createLinkRoleItem(mapping.getLinkRole(), ObjectUtils.notNull(link.getReverse()), link.getFrom().getType(), true);
                                                })))))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    @Nullable
    private LinkRoleItem createLinkRoleItem(@NotNull String roleId, @NotNull QName linkName, @NotNull QName typeAvailableForLink, boolean isBacklink) {
        JSLinkRoleOpt cydeviaRoleOpt = getCydeviaRoleOptByRoleId(roleId);
        if (cydeviaRoleOpt != null) {
            JSLinkRoleOpt oslcRoleOpt = oslcRoleToJSLinkRoleOpt(linkName, typeAvailableForLink);
            // The OSLC role is attached to the cloned role option, so each LinkRoleItem carries
            // its own pairing.
            cydeviaRoleOpt.setOslcLinkRoleOpt(oslcRoleOpt);
            return new LinkRoleItem(cydeviaRoleOpt, isBacklink);
        }
        return null;
    }

    @NotNull
    private JSLinkRoleOpt oslcRoleToJSLinkRoleOpt(@NotNull QName oslcRole, @NotNull QName typeAvailableForLink) {
        // The OSLC role id is the namespace URI followed directly by the local part; for example,
        // namespace "ns/" and local part "next" give "ns/next".
        JSLinkRoleOpt oslcRoleOpt = getOslcRoleOptByRoleId(oslcRole.getNamespaceURI() + oslcRole.getLocalPart());
        // allowedToTypes holds just the one linked type id, built the same way.
        oslcRoleOpt.allowedToTypes = new LinkedHashSet<>(Arrays.asList(typeAvailableForLink).stream()
                .map(type -> type.getNamespaceURI() + type.getLocalPart())
                .collect(Collectors.toSet()));
        // Domains are taken from the semantic configuration for that one type.
        oslcRoleOpt.setAllowedOslcDomains(getDomainsAvailableForLink(Arrays.asList(typeAvailableForLink)));
        return oslcRoleOpt;
    }

    @NotNull
    private JSLinkRoleOpt getOslcRoleOptByRoleId(@NotNull String roleId) {
        // An id with no matching OSLC option still gets a role, using the id as its label and no
        // icon.
        IEnumOption oslcLinkRoleEnumOpt = allOslcLinkRoles.stream().filter(role -> role.getId().equals(roleId)).findFirst().orElse(null);
        if (oslcLinkRoleEnumOpt == null) {
            return new JSLinkRoleOpt(roleId, roleId, null);
        }
        JSEnumOption oslcJsLinkEnumOpt = AbstractTransformer.transformEnumValueToJS(oslcLinkRoleEnumOpt);
        return new JSLinkRoleOpt(oslcLinkRoleEnumOpt.getId(), oslcJsLinkEnumOpt.getLabel(), oslcJsLinkEnumOpt.getIconUrl());
    }

    @Nullable
    private JSLinkRoleOpt getCydeviaRoleOptByRoleId(@NotNull String roleId) {
        ILinkRoleOpt linkRoleOpt = allLinkRoles.stream().filter(role -> role.getId().equals(roleId)).findFirst().orElse(null);
        if (linkRoleOpt != null) {
            // Cloned so the OSLC role set later by createLinkRoleItem does not land on the value
            // transformEnumValueToJS returned.
            JSEnumOption jsRole = (JSEnumOption) AbstractTransformer.transformEnumValueToJS(linkRoleOpt).myClone();
            if (jsRole instanceof JSLinkRoleOpt) {
                return (JSLinkRoleOpt) jsRole;
            }
        }
        return null;
    }

    @NotNull
    private LinkedHashSet<String> getDomainsAvailableForLink(@NotNull Collection<QName> typesAvailableForLink) {
        return new LinkedHashSet<>(typesAvailableForLink.stream()
                .flatMap(type ->
                        oslcSemanticConfiguration.getDomains().stream()
                                .filter(domain -> domain.getResourceTypes().stream()
                                        .anyMatch(resType -> resType.getUri().equals(type)))
                )
                .map(domain -> oslcSemanticConfiguration.getNamespaces().stream()
                        .filter(namespace -> namespace.getPrefix().equals(domain.getPrefix())).findFirst().map(IOslcNamespace::getUrl).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()));
    }
}
