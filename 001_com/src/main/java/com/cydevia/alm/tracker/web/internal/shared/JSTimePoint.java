/*
 * Client-side model of a time point stored in the inherited value map, with getters and setters
 * for id, name, description, project, time, closed flag and earliest planned start. The label
 * combines the name with the formatted date and is passed, with the id and a localized type name,
 * to the inherited getLabel helper. Rendering shows that label with the description as tooltip and
 * no icon or link, and table rendering produces nothing.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * JavaScript implementation of <code>TimePoint</code> prototype.
 */
public class JSTimePoint extends JSUIListObject {

    public static final String PROTO = "TimePoint";

    public static final String KEY_ID = "id";
    public static final String KEY_PROJECT = "project";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_TIME = "time";
    public static final String KEY_CLOSED = "closed";
    public static final String KEY_EARLIEST_PLANNED_START = "earliestPlannedStart";
    public static final String KEY_SCOPE = "scope";

    /**
     * Lazily filled cache of default rendering field ids, shared by all instances and only
     * returned as copies.
     */
    private static List renderingIds;

    public JSTimePoint() {
    }

    public JSTimePoint(String uri_, Map map_) {
        super(uri_, map_);

    }

    @Override
    public Object myClone() {
        JSTimePoint clone = new JSTimePoint();
        super.copyValuesTo(clone);

        return clone;
    }

    public Boolean getClosed() {
        return (Boolean) getValue(KEY_CLOSED);
    }

    public void setClosed(Boolean closed) {
        setValue(KEY_CLOSED, closed);
    }

    public String getDescription() {
        return (String) getValue(KEY_DESCRIPTION);
    }

    public void setDescription(String description) {
        setValue(KEY_DESCRIPTION, description);
    }

    public String getId() {
        return (String) getValue(KEY_ID);
    }

    public void setId(String id) {
        setValue(KEY_ID, id);
    }

    public String getName() {
        return (String) getValue(KEY_NAME);
    }

    public void setName(String name) {
        setValue(KEY_NAME, name);
    }

    public JSProject getProject() {
        return ((JSProject) (getValue(KEY_PROJECT)));
    }

    public void setProject(JSProject project) {
        setValue(KEY_PROJECT, project);
    }

    /**
     * Public field outside the value map, so it is neither read from KEY_SCOPE nor copied by
     * myClone.
     */
    public IScope scope;

    @Nullable
    public JSDateOnly getTime() {
        // A java.util.Date is parsed into a date-only value, a JSDate is reduced to its date part,
        // and any other value gives null.
        Object value = getValue(KEY_TIME);
        if (value instanceof java.util.Date) {
            return JSDateOnly.parseDate((java.util.Date) value);
        }
        if (value instanceof JSDate) {
            return ((JSDate) value).getJSDateOnly();
        }
        return null;
    }

    public void setTime(JSDateOnly time) {
        setValue(KEY_TIME, time);
    }

    /**
     * Unlike getTime, casts straight to java.util.Date, so the stored value must be a Date or
     * null.
     */
    public Date getEarliestPlannedStart() {
        return (Date) getValue(KEY_EARLIEST_PLANNED_START);
    }

    public void setEarliestPlannedStart(Date date) {
        setValue(KEY_EARLIEST_PLANNED_START, date);
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getLabel() {
        // Name plus " (date)" only when both exist, e.g. name "Beta" with a date gives "Beta (" +
        // formatted date + ")"; with either missing the name passes on as it is.
        String label = getName();
        JSDateOnly date = getTime();
        if (label != null && date != null) {
            label += " (" + date.formatDateOnly() + ")";
        }
        return getLabel(label, getId(), Localization.getString("definition.timePoint"));
    }

    @Override
    public String getTooltip() {
        return getDescription();
    }

    @Override
    public void render(IHTMLBuilder builder_, boolean createLink_, boolean createTooltip_) {
        // The icon URL is null, the tooltip is the description rather than getTooltip's label, and
        // no link is made even when createLink_ is true.
        JSIconLabelTooltipRenderer.render(builder_, getIconUrl(), getLabel(), false, createTooltip_ ? getDescription() : null, getStyleForUnresolvable(), null, false);
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder_, List fieldIds_, boolean shortenedList_, boolean hideTooltip_) {
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder_) {
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder_, List fieldIds_, boolean shortenedList_) {
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder_) {
    }

    @Override
    public List getFieldIdsForRendering() {
        // Fills the cache once with id, name, description and time, then returns a fresh copy each
        // call.
        if (renderingIds == null) {
            renderingIds = new ArrayList();
            renderingIds.add(KEY_ID);
            renderingIds.add(KEY_NAME);
            renderingIds.add(KEY_DESCRIPTION);
            renderingIds.add(KEY_TIME);
        }
        return new ArrayList(renderingIds);
    }

    @Override
    public String getPrototypeName() {
        return PROTO;
    }

    /**
     * Always reports unmodified.
     */
    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public Object cloneForRendering() {
        return null;
    }
}
