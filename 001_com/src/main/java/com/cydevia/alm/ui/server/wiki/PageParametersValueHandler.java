/*
 * Converts one raw string value of a page parameter into a typed object, chosen by the
 * configuration's type string. Strings pass through, booleans are parsed, and dates, time points,
 * users, enum options and projects are resolved through the tracker service. Conversion records
 * side information on the configuration. Values that cannot be resolved go into
 * unResolvableValues. Values that PageParameters.isCurrent recognises resolve to the current
 * project, user or time point, or to the present moment, and the objects except the date are added
 * to currentValues. A resolvable persistent object the reader may not read is returned as null.
 */
package com.cydevia.alm.ui.server.wiki;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITimePointsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.internal.EnumType;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the values of the parameters.
 *
 */
class PageParametersValueHandler {

    @NotNull
    private PageParameters pageParameters;

    public PageParametersValueHandler(@NotNull PageParameters pageParameters) {
        this.pageParameters = pageParameters;
    }

    /**
     * Handle provided value for provided parameter configuration.
     *
     * @param conf  parameter configuration
     * @param value value to handle.
     * @return handled value.
     */
    @Nullable
    Object handleValue(@NotNull ParameterMacroConfiguration conf, @Nullable String value) {
        // A null value yields null without recording anything on the configuration.
        if (value == null) {
            return null;
        }
        String type = conf.getType();
        Object result = null;

        if ("string".equals(type)) {
            result = value;
        }
        else if ("boolean".equals(type)) {
            result = Boolean.parseBoolean(value);
        }
        else if ("date".equals(type)) {
            result = handleDateType(conf, value);
        }
        else if ("timePoint".equals(type)) {
            result = handleTimePointType(conf, value);
        }
        else if ("user".equals(type)) {
            result = handleUserType(conf, value);
        }
        else if ("enum".equals(type)) {
            result = handleEnumType(conf, value);
        }
        else if ("project".equals(type)) {
            result = handleProjectType(conf, value);
        }
        // The read check applies only to resolvable objects. Unresolvable objects are returned as
        // they are, with their local object name recorded.
        if (result instanceof IPObject) {
            IPObject pObject = (IPObject) result;
            if (!pObject.isUnresolvable() && !canRead(pObject)) {
                return null;
            }
            if (pObject.isUnresolvable()) {
                conf.unResolvableValues.add(pObject.getLocalId().getObjectName());
            }
        }
        return result;
    }

    @Nullable
    private IProject handleProjectType(@NotNull ParameterMacroConfiguration conf, @NotNull String value) {
        IProject project = null;
        try {
            // A "current" project resolves to the configuration's project id. If that id is empty,
            // null is returned and nothing is recorded.
            if (this.pageParameters.isCurrent(value, "project")) {
                if (!JSSharedUtil.isEmptyString(conf.getProjectId())) {
                    project = getTrackerService().getProjectsService().getProject(conf.getProjectId());
                    conf.currentValues.add(project);
                }
            }
            else {
                // An empty value yields null instead of a lookup.
                if (!JSSharedUtil.isEmptyString(value)) {
                    project = getTrackerService().getProjectsService().getProject(value);
                }
            }
        }
        catch (Exception e) {
            // Any failure of the lookups records the raw value as unresolvable, and null is
            // returned.
            conf.unResolvableValues.add(value);
        }
        return project;
    }

    @Nullable
    private IEnumOption handleEnumType(@NotNull ParameterMacroConfiguration conf, @NotNull String value) {
        IEnumOption enumOption = null;
        IContextId contextId = PObjectDataProvider.scopeToContextId(conf.getScope());
        String enumValue = conf.getEnum();

        if (enumValue == null) {
            // Without an enum id, the value is matched by option id against the static options
            // from getAllowedValues. A value with no match returns null but is not recorded as
            // unresolvable.
            List<Object> allowedValues = this.pageParameters.getAllowedValues(conf.getId());
            for (Object allowedValue : allowedValues) {
                if (StringUtils.areEqual(((IEnumOption) allowedValue).getId(), value)) {
                    enumOption = (IEnumOption) allowedValue;
                    break;
                }
            }
        }
        else {
            String controlValue = this.pageParameters.getControlValue(conf, contextId);
            if (controlValue != null) {
                // Uses the same "-" trimming as the allowed-values handler, so both resolve the
                // same enumeration for a given control value.
                enumValue = enumValue.substring(enumValue.indexOf("-") + 1);
            }

            IEnumeration enumeration = getTrackerService().getDataService().getEnumerationForEnumId(new EnumType(enumValue), contextId);
            IEnumOption option = enumeration.wrapOption(value, controlValue);

            // A phantom option means the value is not in the enumeration. It is recorded as
            // unresolvable and null is returned.
            if (!option.isPhantom()) {
                enumOption = option;
            }
            else {
                conf.unResolvableValues.add(value);
            }
        }

        return enumOption;
    }

    @Nullable
    private ITrackerUser handleUserType(@NotNull ParameterMacroConfiguration conf, @NotNull String value) {
        ITrackerUser user = null;
        try {
            if (this.pageParameters.isCurrent(value, "user")) {
                user = this.pageParameters.getCurrentUser();
                conf.currentValues.add(user);
            }
            else {
                // A null result from getTrackerUser passes through as null without being recorded.
                user = getTrackerService().getTrackerUser(value);
            }
        }
        catch (Exception e) {
            conf.unResolvableValues.add(value);
        }
        return user;
    }

    @Nullable
    private Date handleDateType(@NotNull ParameterMacroConfiguration conf, @NotNull String value) {
        Date date = null;
        if (this.pageParameters.isCurrent(value, "date")) {
            // "Current" dates resolve to the moment of this call. Nothing is added to
            // currentValues.
            date = new Date();
        }
        else {
            try {
                JSDate parsedDate = JSDate.parseDate(value);
                // A null parse result yields null without being recorded. Only
                // NumberFormatException is caught below, so other exceptions propagate to the
                // caller.
                date = parsedDate != null ? parsedDate.getDate() : null;
            }
            catch (NumberFormatException e) {
                conf.unResolvableValues.add(value);
            }
        }
        return date;
    }

    @Nullable
    private ITimePoint handleTimePointType(@NotNull ParameterMacroConfiguration conf, @NotNull String value) {
        ITimePointsManager timePointsManager = getTrackerService().getTimePointsManager();
        IContextId contextId = PObjectDataProvider.scopeToContextId(conf.getScope());
        ITimePoint timePoint = null;
        if (this.pageParameters.isCurrent(value, "timePoint")) {
            // A "current" time point is resolved in the configuration's scope and recorded in
            // currentValues.
            timePoint = this.pageParameters.getCurrentTimePoint(timePointsManager, contextId);
            conf.currentValues.add(timePoint);
        }
        else {
            try {
                timePoint = timePointsManager.getTimePoint(contextId, value, true);
            }
            catch (Exception e) {
                // Any lookup failure records the raw value as unresolvable, and null is returned.
                conf.unResolvableValues.add(value);
            }
        }
        return timePoint;
    }

    @NotNull
    private ITrackerService getTrackerService() {
        return this.pageParameters.getTrackerService();
    }

    private boolean canRead(@NotNull IPObject pObject) {
        return getTrackerService().getDataService().getPersistencePolicy().canReadInstance(pObject);
    }
}
