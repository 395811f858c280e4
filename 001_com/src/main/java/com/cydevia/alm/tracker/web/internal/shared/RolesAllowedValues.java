/*
 * Supplies the link-role choices for a picker and answers OSLC questions about them. get() gives
 * the picker the filtered role list. The query methods scan cydeviaRolesForOslcLinks and match
 * entries by role id. getAllowedServiceProvidersForRole then filters the optional serviceProviders
 * by the domains those matches allow. The OSLC role list must be set, by the three-argument
 * constructor or by the setter, before any query runs; serviceProviders may stay null, which only
 * makes provider results empty.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfiguration;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.linking.LinkRoleItem;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.js.internal.editors.JSLinkRoleComboItem;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allowed values for a link-role picker: get() offers only the filtered roles, while the full list
 * stays reachable through getAllRoles(). The OSLC queries below read cydeviaRolesForOslcLinks and
 * the optional service providers.
 */
public class RolesAllowedValues implements IAllowedValues {
    /**
     * Held by reference: get() and getFilteredRoles() return this same list, so a change made
     * through one is seen through the other.
     */
    private ArrayList<JSLinkRoleOpt> filteredRoles;
    private ArrayList<JSLinkRoleOpt> allRoles;
    private String projectId;

    public StrictList<LinkRoleItem> cydeviaRolesForOslcLinks;
    @Nullable
    private StrictList<ServiceProviderConfiguration> serviceProviders;

    public RolesAllowedValues() {
    }

    public RolesAllowedValues(ArrayList<JSLinkRoleOpt> filteredRoles, ArrayList<JSLinkRoleOpt> allRoles, String projectId) {
        this.filteredRoles = filteredRoles;
        this.allRoles = allRoles;
        this.projectId = projectId;
        // Only this constructor creates an empty OSLC role list; after the no-arg constructor the
        // field stays null until setCydeviaRolesForOslcLinks is called, and the OSLC queries
        // would throw.
        this.cydeviaRolesForOslcLinks = new StrictListImpl<>();
    }

    @Override
    public ArrayList<IJSUIValue> get() {
        // The double cast returns the same filteredRoles list under the interface's element type
        // without copying it, and no element is checked here.
        return (ArrayList<IJSUIValue>) (ArrayList<?>) filteredRoles;
    }

    public ArrayList<JSLinkRoleOpt> getAllRoles() {
        return allRoles;
    }

    public ArrayList<JSLinkRoleOpt> getFilteredRoles() {
        return filteredRoles;
    }

    @Override
    public boolean isLazyLoaded() {
        return false;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * @return true if oslc role with given id avaliable for selected cydevia role item (and vise versa),
     * false otherwise
     */
    public boolean isOslcRolesAvailableForCydeviaRole(@Nullable JComboBox.ComboBoxItem<JSLinkRoleComboItem> selectedRoleItem) {
        // A role matches only when both its id and its direction match: an entry for role X as a
        // backlink does not satisfy a selection of X as a forward link. No selection, or an empty
        // OSLC role list, gives false.
        if(selectedRoleItem == null) {
            return false;
        }

        for (LinkRoleItem linkRoleItem : cydeviaRolesForOslcLinks) {
            if(linkRoleItem.getRole().getId().equals(selectedRoleItem.getData().role.getId()) &&
                    linkRoleItem.isBacklink() == selectedRoleItem.getData().backLink) {
                return true;
            }
        }

        return false;
    }

    @NotNull
    public StrictList<LinkRoleItem> getAvailableOslcRolesForTypes(@Nullable Collection<String> resourceTypes) {
        Set<LinkRoleItem> result = new LinkedHashSet<>();
        // A null type filter means no filtering, and the stored list itself is returned rather
        // than a copy, so a caller who changes it changes this object's state.
        if(resourceTypes == null) {
            return cydeviaRolesForOslcLinks;
        }

        // An entry is kept when its OSLC role option allows any of the given types, and the
        // LinkedHashSet drops the repeats this causes while keeping the list's order. Example: A
        // allows [req, test] and B allows [req]; types [req, test] give [A, B]. An empty type
        // collection gives an empty list.
        for (LinkRoleItem linkRoleItem : cydeviaRolesForOslcLinks) {
            for (String resourceType : resourceTypes) {
                final JSLinkRoleOpt linkRoleOpt = linkRoleItem.getRole().getOslcLinkRoleOpt();
                if (linkRoleOpt != null && linkRoleOpt.allowedToTypes != null && ObjectUtils.notNull(linkRoleOpt).allowedToTypes.contains(resourceType)) {
                    result.add(linkRoleItem);
                }
            }
        }

        return new StrictListImpl<>(result);
    }

    @NotNull
    public StrictList<String> getAllowedOslcDomainsForRole(@NotNull JSLinkRoleOpt roleOpt) {
        Set<String> result = new LinkedHashSet<>();
        // Every entry with the role's id contributes, backlink and forward alike, so the result is
        // the union of their domains in order of first appearance, without duplicates; no match
        // gives an empty list.
        for (LinkRoleItem linkRoleItem : cydeviaRolesForOslcLinks) {
            if(linkRoleItem.getRole().getId().equals(roleOpt.getId())) {
                final JSLinkRoleOpt oslcRoleOpt = linkRoleItem.getRole().getOslcLinkRoleOpt();
                if (oslcRoleOpt != null) {
                    result.addAll(oslcRoleOpt.getAllowedOslcDomains());
                }
            }
        }

        return new StrictListImpl<>(result);
    }

    @NotNull
    public StrictList<String> getAllowedOslcTypesForRole(@NotNull JSLinkRoleOpt roleOpt) {
        Set<String> result = new LinkedHashSet<>();
        // The same union as the domain query, taken over allowedToTypes; entries without an OSLC
        // option or without types add nothing.
        for (LinkRoleItem linkRoleItem : cydeviaRolesForOslcLinks) {
            if(linkRoleItem.getRole().getId().equals(roleOpt.getId())) {
                final JSLinkRoleOpt oslcRoleOpt = linkRoleItem.getRole().getOslcLinkRoleOpt();
                if (oslcRoleOpt != null && oslcRoleOpt.allowedToTypes != null) {
                    result.addAll(oslcRoleOpt.allowedToTypes);
                }
            }
        }

        return new StrictListImpl<>(result);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RolesAllowedValues other = (RolesAllowedValues) obj;
        // Only the two role lists are compared; projectId, the OSLC role list and the service
        // providers do not affect equality.
        return JSSharedUtil.areEqual(filteredRoles, other.filteredRoles)
                && JSSharedUtil.areEqual(allRoles, other.allRoles);
    }

    @NotNull
    public StrictList<LinkRoleItem> getCydeviaRolesForOslcLinks() {
        return cydeviaRolesForOslcLinks;
    }

    public void setCydeviaRolesForOslcLinks(@NotNull StrictList<LinkRoleItem> cydeviaRolesForOslcLinks) {
        this.cydeviaRolesForOslcLinks = cydeviaRolesForOslcLinks;
    }

    public void setServiceProviders(@Nullable StrictList<ServiceProviderConfiguration> serviceProviders) {
        this.serviceProviders = serviceProviders;
    }

    @NotNull
    public StrictList<ServiceProviderConfiguration> getAllowedServiceProvidersForRole(@NotNull JSLinkRoleOpt roleOpt) {
        final StrictList<ServiceProviderConfiguration> result = new StrictListImpl<>();
        // Providers keep their configured order, and a null provider list gives an empty result
        // even when the role has domains.
        StrictList<String> allowedOslcDomains = getAllowedOslcDomainsForRole(roleOpt);
        if(serviceProviders != null) {
            for (ServiceProviderConfiguration serviceProvider : serviceProviders) {
                if(isServiceProviderAllowed(allowedOslcDomains, serviceProvider)) {
                    result.add(serviceProvider);
                }
            }
        }

        return result;
    }

    private static boolean isServiceProviderAllowed(@NotNull StrictList<String> allowedOslcDomains, @NotNull ServiceProviderConfiguration serviceProviderConfiguration) {
        StrictList<String> domains = serviceProviderConfiguration.getDomains();
        // A provider that declares no domains is allowed for every role. Otherwise one shared
        // domain is enough: role domains [rm, qm] admit a provider with [cm, qm] and reject one
        // with only [cm]. A role with no domains rejects every provider that declares some.
        if(domains == null || domains.isEmpty()) {
            return true;
        }

        for (String oslcDomain : ObjectUtils.notNull(serviceProviderConfiguration.getDomains())) {
            if(ObjectUtils.notNull(allowedOslcDomains).contains(oslcDomain)) {
                return true;
            }
        }

        return false;

    }

    public boolean hasServiceProviders() {
        // True only for a non-null, non-empty list; it does not mean that any provider passes a
        // given role's domain filter.
        if(serviceProviders != null && !serviceProviders.isEmpty()) {
            return true;
        }

        return false;
    }

}
