/*
 * Exposes the roles of a context as an enumeration whose options are the role names themselves.
 * getEnumeration returns an anonymous enumeration bound to the given enum id and context. Every
 * lookup calls getRoles, which asks the security service for the context's roles afresh and sorts
 * them case-insensitively. wrapRole then turns each name into an option. Nothing is cached between
 * calls, so a role added or removed shows up on the next lookup.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoleEnumFactory extends AbstractObjectEnumFactory {

    /**
     * Source of the role names, queried on every option lookup.
     */
    private final ISecurityService securityService;

    public RoleEnumFactory(final ISecurityService securityService) {
        this.securityService = securityService;

    }

    @Override
    public String getName() {
        return com.cydevia.platform.i18n.Localization.getString("definition.role");
    }

    @Override
    public String getOptionalFieldName() {
        return null;
    }

    @Override
    public IEnumeration getEnumeration(final String enumId, final IContextId contextId) {
        return new IEnumeration() {

            @Override
            public IEnumOption wrapOption(final String optionId, final IPObject pobject) {
                return wrapOption(optionId);
            }

            @Override
            public IEnumOption wrapOption(final String optionId, final Object controlValue) {
                return wrapOption(optionId);
            }

            @Override
            public IEnumOption wrapOption(final String optionId) {
                // An id that is not among the current roles is still wrapped, as a phantom option,
                // rather than returned as null.
                if (getRoles(contextId).contains(optionId)) {
                    return wrapRole(enumId, optionId);
                } else {
                    return createPhantomOption(enumId, optionId);
                }
            }

            @Override
            public IEnumOption getDefaultOption(final Object controlValue) {
                return null;
            }

            @Override
            public String getControlKey() {
                return null;
            }

            @Override
            public List getAvailableOptions(final Object controlValue, final IEnumOption currentValue) {
                // Example: roles [user, Admin, guest] and a current value with id old give options
                // Admin, guest, user, old, because the current value is appended after the sorted
                // roles.
                final List<String> roles = getRoles(contextId);
                final List<IEnumOption> options = new ArrayList<IEnumOption>();
                for (String role : roles) {
                    options.add(wrapRole(enumId, role));
                }
                // keep the current value available even if its role no longer exists
                if (currentValue != null) {
                    if (!roles.contains(currentValue.getId())) {
                        options.add(currentValue);
                    }
                }
                return options;
            }

            @Override
            public List getAvailableOptions(final Object controlValue) {
                // With a null current value nothing is appended, so this list and getAllOptions
                // hold exactly the context's current roles in sorted order.
                return getAvailableOptions(controlValue, null);
            }

            @Override
            public List getAllOptions() {
                return getAvailableOptions(null);
            }

        };
    }

    private IEnumOption wrapRole(final String enumId, final String role) {
        // The id and the display name are both the raw role name.
        return new EnumOption(enumId, role, role, 0, false);
    }

    private List<String> getRoles(final IContextId contextId) {
        // The roles are copied into a new list, so the sort below does not reorder the collection
        // the security service returned.
        final ArrayList<String> result = new ArrayList<String>(securityService.getContextRoles(contextId));
        Collections.sort(result, new Comparator<String>() {

            @Override
            public int compare(final String o1, final String o2) {

                // Ignoring case keeps Admin and admin next to each other, so [user, Admin, guest]
                // sorts to [Admin, guest, user].
                return o1.compareToIgnoreCase(o2);
            }
        });
        return result;
    }

}
