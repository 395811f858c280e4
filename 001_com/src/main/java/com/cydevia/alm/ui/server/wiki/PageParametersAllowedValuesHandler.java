/*
 * Builds and caches, per parameter id, the list of values a page parameter may take, chosen by the
 * type string in its ParameterMacroConfiguration. getAllowedValues checks the cache first. On a
 * miss it dispatches to a per-type handler. Each handler either converts the explicitly configured
 * allowed values through PageParameters.handleValue, or queries the tracker service for projects,
 * users, time points or enumeration options. Queried object lists get the parameter's current
 * value appended when it is absent, and entries the persistence policy says cannot be read are
 * then removed. The configuration map is the one held by the PageParameters passed in, so both
 * share it.
 */
package com.cydevia.alm.ui.server.wiki;

import com.cydevia.alm.tracker.ITimePointsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.internal.EnumType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles allowed values.
 *
 */
class PageParametersAllowedValuesHandler {

    /**
     * Source of configuration, current parameter values, value conversion and the tracker service
     * used by every handler.
     */
    @NotNull
    private PageParameters         pageParameters;

    /**
     * Lazy cache keyed by parameter id. Entries are written only by the handlers and never removed
     * in this class, so each id is normally computed once per handler instance.
     */
    @NotNull
    private Map<String, List<Object>> allowedValues = new HashMap<String, List<Object>>();

    @NotNull
    private Map<String, ParameterMacroConfiguration> configurationMap;

    public PageParametersAllowedValuesHandler(@NotNull PageParameters pageParameters) {
        this.pageParameters = pageParameters;
        // Keeps a reference to the map rather than a copy, so configurations added later through
        // PageParameters are seen here.
        this.configurationMap = pageParameters.configurationMap;
    }

    /**
     * Return allowed values for provided parameter id.
     *
     * @param id parameter id
     * @return allowed values or null if id not exists.
     */
    @Nullable
    public List<Object> getAllowedValues(@NotNull String id) {
        List<Object> list = this.allowedValues.get(id);
        if (list == null) {
            ParameterMacroConfiguration conf = this.configurationMap.get(id);
            // An unknown id returns null and caches nothing, so a later call with the same id
            // looks it up again.
            if (conf == null) {
                return null;
            }
            String type = conf.getType();
            String sortBy = conf.getSortBy();

            if ("string".equals(type)) {
                // String parameters store the configured list unconverted and unfiltered. If it is
                // null, the cache entry is null and the next call recomputes it.
                this.allowedValues.put(id, (List) conf.getAllowedValues());
            }
            else if ("date".equals(type)) {
                handleDate(id, conf);
            }
            else if ("timePoint".equals(type)) {
                handleTimePoint(id, conf, sortBy);
            }
            else if ("user".equals(type)) {
                handleUser(id, conf);
            }
            else if ("enum".equals(type)) {
                handleEnum(id, conf);
            }
            else if ("project".equals(type)) {
                handleProject(id, conf, sortBy);
            }
        }
        // A type with no branch here, such as "boolean", stores nothing, so this returns null.
        return this.allowedValues.get(id);
    }

    private void handleProject(@NotNull String id, @NotNull ParameterMacroConfiguration conf, @Nullable String sortBy) {
        // Explicit allowed values take precedence over the query. They are neither augmented with
        // the current value nor passed through processPermissions.
        List<Object> customAllowedValues = getCustomAllowedValues(conf);
        if (customAllowedValues != null) {
            this.allowedValues.put(id, customAllowedValues);
            return;
        }
        else {
            try {
                // Without an explicit sortBy, projects come back ordered by "name".
                IPObjectList projects = getTrackerService().getProjectsService().searchProjects(conf.getQuery(), sortBy == null ? "name" : sortBy);
                // Copied into a mutable list because addValueIfNeeded and processPermissions both
                // modify it in place.
                List<Object> projectsList = new ArrayList<Object>(projects);
                addValueIfNeeded(id, projectsList);
                this.allowedValues.put(id, processPermissions(projectsList));
            }
            catch (Exception e) {
                // Any exception in the block is reported as a query parse failure naming the
                // parameter id and query, including one raised by the permission checks.
                throw new UserFriendlyRuntimeException(Localization.getString("macro.parameter.failedToParseQuery", conf.getId(), conf.getQuery()));
            }
        }
    }

    private void handleEnum(@NotNull String id, @NotNull ParameterMacroConfiguration conf) {
        // With no enum id configured, options are built from the separated allowed values. Each
        // key becomes an option id and each value its display name. No permission filtering or
        // current-value addition happens.
        if (conf.getEnum() == null) {
            // All are static values
            ArrayList<Object> enumerations = new ArrayList<Object>();

            for (Map.Entry<String, String> entry : conf.getAllowedValuesSeparated().entrySet()) {
                enumerations.add(createEnumOption(entry.getKey(), entry.getValue()));
            }
            this.allowedValues.put(id, enumerations);
            return;
        }

        List<Object> customAllowedValues = getCustomAllowedValues(conf);
        if (customAllowedValues != null) {
            this.allowedValues.put(id, customAllowedValues);
            return;
        }
        else {
            IContextId contextId = PObjectDataProvider.scopeToContextId(conf.getScope());
            String enumValue = conf.getEnum();
            String controlValue = this.pageParameters.getControlValue(conf, contextId);
            if (controlValue != null) {
                // When a control value exists, the enum id is cut to the text after its first "-",
                // so "a-b" becomes "b". With no "-", indexOf gives -1 and the whole id is kept.
                enumValue = enumValue.substring(enumValue.indexOf("-") + 1);
            }

            IEnumeration enumeration = getTrackerService().getDataService().getEnumerationForEnumId(new EnumType(enumValue), contextId);
            // Options are requested for the control value, which may be null. The result is stored
            // without permission filtering.
            ArrayList<Object> enumerations = new ArrayList<Object>(enumeration.getAvailableOptions(controlValue));
            this.allowedValues.put(id, enumerations);
        }
    }

    private void handleUser(@NotNull String id, @NotNull ParameterMacroConfiguration conf) {
        List<Object> customAllowedValues = getCustomAllowedValues(conf);
        if (customAllowedValues != null) {
            this.allowedValues.put(id, customAllowedValues);
            return;
        }

        IContextId contextId = PObjectDataProvider.scopeToContextId(conf.getScope());
        String role = conf.getRole();
        Collection<String> globalRoles = getTrackerService().getDataService().getSecurityService().getGlobalRoles();
        // A configured role must exist among the context roles or the global roles. Otherwise a
        // user-facing error naming the parameter and role is thrown.
        if (role != null) {
            Collection<String> contextRoles = getTrackerService().getDataService().getSecurityService().getContextRoles(contextId);
            if (contextRoles.contains(role) || globalRoles.contains(role)) {
                ArrayList<Object> users = new ArrayList<Object>();
                // User ids that do not resolve to a tracker user are skipped.
                Collection<String> userIds = getTrackerService().getDataService().getSecurityService().getUsersForContextRole(role, contextId);
                for (String userId : userIds) {
                    ITrackerUser trackerUser = getTrackerService().getTrackerUser(userId);
                    if (trackerUser != null) {
                        users.add(trackerUser);
                    }
                }
                // The current value is added before sorting, so it lands in name order with the
                // rest.
                addValueIfNeeded(id, users);
                sortUsers(users);
                this.allowedValues.put(id, processPermissions(users));
            }
            else {
                throw new UserFriendlyRuntimeException(Localization.getString("macro.parameter.invalidUserRole", conf.getId(), role));
            }
        }
        else {
            // Without a role, the "default" global context collects users of every global role,
            // and any other context collects users holding any role there. The contains check
            // keeps each user once even when they hold several roles.
            ArrayList<Object> users = new ArrayList<Object>();
            IContextId globalContextId = ContextId.getGlobalContextId("default");
            if (contextId.equals(globalContextId)) {
                for (String globalRole : globalRoles) {
                    Collection<String> usersForGlobalRole = getTrackerService().getDataService().getSecurityService().getUsersForGlobalRole(globalRole);
                    for (String userId : usersForGlobalRole) {
                        ITrackerUser trackerUser = getTrackerService().getTrackerUser(userId);
                        if (trackerUser != null && !users.contains(trackerUser)) {
                            users.add(trackerUser);
                        }
                    }
                }
            }
            else {
                Collection<String> userIds = getTrackerService().getDataService().getSecurityService().getUsersWithContextRole(contextId);
                for (String userId : userIds) {
                    ITrackerUser trackerUser = getTrackerService().getTrackerUser(userId);
                    if (trackerUser != null && !users.contains(trackerUser)) {
                        users.add(trackerUser);
                    }
                }
            }
            addValueIfNeeded(id, users);
            sortUsers(users);
            this.allowedValues.put(id, processPermissions(users));
        }
    }

    private void handleTimePoint(@NotNull String id, @NotNull ParameterMacroConfiguration conf, @Nullable String sortBy) {
        ITimePointsManager timePointsManager = getTrackerService().getTimePointsManager();

        List<Object> customAllowedValues = getCustomAllowedValues(conf);
        if (customAllowedValues != null) {
            this.allowedValues.put(id, customAllowedValues);
            return;
        }
        else {
            try {
                IContextId contextId = PObjectDataProvider.scopeToContextId(conf.getScope());
                // The default sort is "~time" when no sortBy is configured.
                IPObjectList timePoints = timePointsManager.getTimePoints(contextId, conf.getQuery(), sortBy == null ? "~time" : sortBy, true, false, true);
                List<Object> timePointsList = new ArrayList<Object>(timePoints);
                addValueIfNeeded(id, timePointsList);
                this.allowedValues.put(id, processPermissions(timePointsList));
            }
            catch (Exception e) {
                // As for projects, every failure is reported as a query parse failure for this
                // parameter.
                throw new UserFriendlyRuntimeException(Localization.getString("macro.parameter.failedToParseQuery", conf.getId(), conf.getQuery()));
            }
        }
    }

    private void handleDate(@NotNull String id, @NotNull ParameterMacroConfiguration conf) {
        // Stores the JSDate objects returned by parseDate. When no allowed values are configured,
        // an empty list is cached.
        List dateAllowed = new ArrayList();
        if (conf.getAllowedValues() != null) {
            for (String dateString : conf.getAllowedValues()) {
                dateAllowed.add(JSDate.parseDate(dateString));
            }
        }
        this.allowedValues.put(id, dateAllowed);
    }

    /**
     * Return custom configured allowed values or null if custom allowed values not available.
     *
     * @param conf parameter configuration
     * @return allowed values.
     */
    private List<Object> getCustomAllowedValues(@NotNull ParameterMacroConfiguration conf) {
        // A null or empty configured list yields null, which tells callers to fall back to
        // querying. Otherwise each string is converted through pageParameters.handleValue, and
        // null results are dropped. If every entry converts to null, the result is an empty list,
        // which still suppresses the query.
        if (conf.getAllowedValues() != null && !conf.getAllowedValues().isEmpty()) {
            List<Object> allowedValues = new ArrayList<Object>();
            if (conf.getAllowedValues() != null) {
                for (String allowedValue : conf.getAllowedValues()) {
                    Object handleValue = this.pageParameters.handleValue(conf, allowedValue);
                    if (handleValue != null) {
                        allowedValues.add(handleValue);
                    }
                }
                return allowedValues;
            }
            return allowedValues;
        }
        return null;
    }

    /**
     * Removes unreadable entries in place through the iterator, which avoids a
     * ConcurrentModificationException. Every element is cast to IPObject, so the list, including
     * any appended current value, must hold only persistent objects.
     */
    private List<Object> processPermissions(@NotNull List<Object> pObjectList) {
        Iterator iterator = pObjectList.iterator();
        while (iterator.hasNext()) {
            IPObject ipObject = (IPObject) iterator.next();
            if (!canRead(ipObject)) {
                iterator.remove();
            }
        }
        return pObjectList;
    }

    private void addValueIfNeeded(@NotNull String id, @Nullable Collection pObjectList) {
        // The parameter's current value may be a single object or a List. Each element is added
        // separately, so a selection the query excluded still appears, subject to the later
        // permission filter.
        Object value = this.pageParameters.get(id);
        if (value instanceof List) {
            for (Object valueList : (List) value) {
                addSingleValueIfNeeded(pObjectList, valueList);
            }
        }
        else {
            addSingleValueIfNeeded(pObjectList, value);
        }
    }

    private void addSingleValueIfNeeded(@Nullable Collection pObjectList, @Nullable Object value) {
        // Duplicates are detected through contains, and so through the elements' equals.
        if (value != null && pObjectList != null && !pObjectList.contains(value)) {
            pObjectList.add(value);
        }
    }

    private void sortUsers(@NotNull ArrayList<Object> users) {
        // Orders users by display name, or by local object name for unresolvable users.
        // String.compareTo is case-sensitive, so "Zoe" sorts before "bob".
        Collections.sort(users, new Comparator<Object>() {
            @Override
            public int compare(Object user1, Object user2) {
                String name1 = "";
                String name2 = "";
                ITrackerUser trUser1 = (ITrackerUser) user1;
                ITrackerUser trUser2 = (ITrackerUser) user2;
                if (trUser1.isUnresolvable()) {
                    name1 = trUser1.getLocalId().getObjectName();
                }
                else {
                    name1 = trUser1.getName();
                }
                if (trUser2.isUnresolvable()) {
                    name2 = trUser2.getLocalId().getObjectName();
                }
                else {
                    name2 = trUser2.getName();
                }
                return name1.compareTo(name2);
            }
        });
    }

    @NotNull
    private EnumOption createEnumOption(String id, String name) {
        // Builds a standalone option carrying only the given id and display name.
        return new EnumOption(null, id, name, 0, false);
    }

    private boolean canRead(IPObject pObject) {
        // Delegates the read check to the data service's persistence policy for this object
        // instance.
        return getTrackerService().getDataService().getPersistencePolicy().canReadInstance(pObject);
    }

    @NotNull
    private ITrackerService getTrackerService() {
        return this.pageParameters.getTrackerService();
    }
}
