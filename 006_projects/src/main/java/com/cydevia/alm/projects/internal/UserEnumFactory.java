/*
 * Builds user enumerations. The enumeration's argument is read as a role, and each matching user
 * becomes an option labelled with the user's name. getObjects calls getUsers, which asks the
 * security service for the user ids of that role. Each id is resolved through the project service,
 * unresolvable users are dropped, and the rest are sorted by name. A single option id is resolved
 * directly through getObject. convert adds a tooltip and extended properties to each option.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.spi.InternalObjectEnumeration;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserEnumFactory extends AbstractObjectEnumFactory {
    @NotNull
    private final ISecurityService securityService;
    @NotNull
    private final IProjectService projectService;

    public UserEnumFactory(@NotNull final ISecurityService securityService, @NotNull final IProjectService projectService) {
        super();
        this.securityService = securityService;
        this.projectService = projectService;
    }

    @Override
    public IEnumeration getEnumeration(final String enumId, final IContextId contextId) {
        return new InternalObjectEnumeration<IUser>(enumId, contextId, IUser.class) {
            @Override
            @NotNull
            protected List<IUser> getObjects() {
                // argument and limit are inherited from the enumeration base class: the argument
                // becomes the role, and the limit caps how many ids are examined.
                return getUsers(argument, contextId, limit);
            }

            @Override
            @NotNull
            protected String getObjectId(@NotNull final IUser object) {
                return object.getId();
            }

            @Override
            @NotNull
            protected IEnumOption convert(@NotNull final IUser user) {
                String tooltip;
                // A missing or blank description gives the bare id as tooltip. Otherwise the id
                // and the plain-text description are filled into a localized template.
                if (user.getDescription() == null || user.getDescription().getContent().trim().isEmpty()) {
                    tooltip = user.getId();
                } else {
                    tooltip = Localization.getString("field.User.name.tooltip", new String[]{user.getId(),
                            user.getDescription().convertToPlainText().getContent()});
                }
                final Properties properties = getExtendedProperties(user, null, null);
                if (null != tooltip) {
                    properties.setProperty("description", tooltip);
                }
                // The option id is the user id, while the label shown is the user's name.
                return new EnumOption(enumId, user.getId(), user.getName(), 0, false, properties);
            }

            @Override
            @Nullable
            protected IUser getObject(@NotNull final String optionId) {
                return projectService.getUser(optionId);
            }
        };
    }

    /**
     * Empty when the system property com.cydevia.disableInsecureEnumerations is true. A null role
     * means the global role "user"; roles starting with "project_" are resolved in the given
     * context, others globally.
     */
    protected List<IUser> getUsers(@Nullable final String role, @NotNull final IContextId contextId, final int limit) {
        final List<IUser> users = new ArrayList<IUser>();
        // The system property is read on every call, so changing it takes effect without a
        // restart.
        if (Boolean.getBoolean("com.cydevia.disableInsecureEnumerations")) {
            return users;
        }
        final Collection<String> userIds = role == null || !role.startsWith("project_")
                ? securityService.getUsersForGlobalRole(role == null ? "user" : role)
                : securityService.getUsersForContextRole(role, contextId);
        int items = 0;
        for (String userId : userIds) {
            // A limit of -1 or less means no cap. The counter also counts unresolvable users, so a
            // limit of 5 examines at most 5 ids and may return fewer than 5 users.
            if (limit > -1 && items >= limit) {
                break;
            }
            final IUser user = projectService.getUser(userId);
            if (!user.isUnresolvable()) {
                users.add(user);
            }
            items++;
        }
        // The sort runs after the cap. With a limit, the result is therefore the first ids in the
        // security service's order, sorted by name, and not the alphabetically first users.
        Collections.sort(users, new Comparator<IUser>() {
            public int compare(final IUser o1, final IUser o2) {
                if (isNullOrUnresolvable(o1)) {
                    return -1;
                } else if (isNullOrUnresolvable(o2)) {
                    return 1;
                } else {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            }
        });
        return users;
    }

    @Override
    public String getOptionalFieldName() {
        // The optional field is labelled as a role, matching how getUsers reads the enumeration
        // argument.
        return Localization.getString("definition.role");
    }

    @Override
    public String getName() {
        return Localization.getString("definition.user");
    }

}
