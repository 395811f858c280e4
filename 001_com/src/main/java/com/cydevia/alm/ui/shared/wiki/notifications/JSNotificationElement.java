/*
 * Holds one notification rule for a single event in the value map inherited from JSUIListObject,
 * and writes that rule out as XML. Every getter and setter reads or writes the map under a KEY_
 * constant. The same strings also serve as field ids for getLabel and as attribute names in
 * buildXML. The modified flag is a plain field outside that map, so buildXML never writes it. The
 * caller passes in the TargetsEditor whose output becomes the recipients nested inside the event's
 * XML element.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class JSNotificationElement extends JSUIListObject {
    
    /**
     * Each key string is a map key, an XML attribute name written by buildXML and a field id for
     * getLabel, so renaming one changes the saved XML as well as the lookups.
     */
    public static final String KEY_EVENT = "event";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_LAYOUT = "layout";
    public static final String KEY_FILTER = "filter";
    public static final String KEY_EXCEPT_FIELDS = "exceptFields";
    public static final String KEY_FIELDS = "fields";
    public static final String KEY_STATUS_FROM = "statusFrom";
    public static final String KEY_STATUS_TO = "statusTo";
    public static final String KEY_TARGETS = "targets";
    public static final String KEY_ROLES = "roles";
    public static final String KEY_STATUS = "status";
    public static final String EXCEPT_CONFIG = "except";
    
    public JSNotificationElement() {
    }
    
    /**
     * This cast is unchecked. A value under KEY_TARGETS that is not an ArrayList throws
     * ClassCastException here. A list holding other element types fails only later, when its items
     * are read.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<IJSListItem> getTargets() {
        return (ArrayList<IJSListItem>) getValue(KEY_TARGETS);
    }
    
    public void setTargets(ArrayList<IJSListItem> targets) {
        setValue(KEY_TARGETS, targets);
    }
    
    /**
     * The event's id names this element's XML child. Passing null makes buildXML write nothing.
     */
    public void setEvent(JSNotificationEvent event) {
        setValue(KEY_EVENT, event);
    }
    
    public JSNotificationEvent getEvent() {
        return (JSNotificationEvent) getValue(KEY_EVENT);
    }
    
    public String getPriority() {
        return (String) getValue(KEY_PRIORITY);
    }
    
    public void setPriority(String priority) {
        setValue(KEY_PRIORITY, priority);
    }
    
    public String getLayout() {
        return (String) getValue(KEY_LAYOUT);
    }
    
    public void setLayout(String layout) {
        setValue(KEY_LAYOUT, layout);
    }
    
    public String getExceptFields() {
        return (String) getValue(KEY_EXCEPT_FIELDS);
    }
    
    public void setExceptFields(String exceptFields) {
        setValue(KEY_EXCEPT_FIELDS, exceptFields);
    }
    
    public String getFields() {
        return (String) getValue(KEY_FIELDS);
    }
    
    public void setFields(String fields) {
        setValue(KEY_FIELDS, fields);
    }
    
    public String getSubject() {
        return (String) getValue(KEY_SUBJECT);
    }
    
    public void setSubject(String subject) {
        setValue(KEY_SUBJECT, subject);
    }
    
    public String getFilter() {
        return (String) getValue(KEY_FILTER);
    }
    
    public void setFilter(String filter) {
        setValue(KEY_FILTER, filter);
    }
    
    public String getStatusFrom() {
        return (String) getValue(KEY_STATUS_FROM);
    }
    
    public void setStatusFrom(String statusFrom) {
        setValue(KEY_STATUS_FROM, statusFrom);
    }
    
    public String getStatusTo() {
        return (String) getValue(KEY_STATUS_TO);
    }
    
    public void setStatusTo(String statusTo) {
        setValue(KEY_STATUS_TO, statusTo);
    }
    
    /**
     * Status and roles have no setter in this class. They carry a value only if something stores
     * one in the map under KEY_STATUS or KEY_ROLES.
     */
    public String getStatus() {
        return (String) getValue(KEY_STATUS);
    }
    
    public String getRoles() {
        return (String) getValue(KEY_ROLES);
    }
    
    @Override
    public Object myClone() {
        return null;
    }
    
    @Override
    public Object cloneForRendering() {
        return null;
    }
    
    @Override
    public List getFieldIdsForRendering() {
        return null;
    }
    
    @Override
    public String getLabel() {
        return null;
    }
    
    @Override
    public String getLabel(String fieldId) {
        // Covers each of the six names that JSNotificationEvent.getOptionalFields can return.
        // Other keys, such as subject, layout, filter or priority, get null.
        if (KEY_STATUS_FROM.equals(fieldId)) {
            return Localization
                    .getString("administration.notifications.fromStatus"); //$NON-NLS-1$
        } else if (KEY_STATUS_TO.equals(fieldId)) {
            return Localization
                    .getString("administration.notifications.toStatus"); //$NON-NLS-1$
        } else if (KEY_STATUS.equals(fieldId)) {
            return Localization.getString("definition.status"); //$NON-NLS-1$
        } else if (KEY_FIELDS.equals(fieldId)) {
            return Localization.getString("definition.fields"); //$NON-NLS-1$
        } else if (KEY_EXCEPT_FIELDS.equals(fieldId)) {
            return Localization
                    .getString("administration.notifications.exceptFields"); //$NON-NLS-1$
        } else if (KEY_ROLES.equals(fieldId)) {
            return Localization.getString("definition.roles"); //$NON-NLS-1$
        }
        return null;
    }
    
    @Override
    public String getPrototypeName() {
        return "notification_element"; //$NON-NLS-1$
    }
    
    @Override
    public String getIconUrl() {
        return null;
    }
    
    @Override
    public String getTooltip() {
        return null;
    }
    
    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
    }
    
    @Override
    public void renderTableStart(IHTMLBuilder builder) {
    }
    
    @Override
    public void render(IHTMLBuilder builder,
            boolean withTooltipForFullText,
            boolean renderDefaultTypeIcon) {
    }
    
    /**
     * Kept outside the value map, so buildXML does not write it. isModified reports it.
     */
    private boolean modified;
    
    public void setModified(boolean modified) {
        this.modified = modified;
    }
    
    @Override
    public boolean isModified() {
        return modified;
    }
    
    /**
     * Writes the rule as a child element named by the event id. For example, an event
     * workitem-status-changed with statusFrom set produces a workitem-status-changed element with
     * a statusFrom attribute. A removed element, or one without an event, writes nothing and
     * leaves the builder where it was.
     */
    public void buildXML(XMLBuilder xmlBuilder, TargetsEditor targetsEditor) {
        if (isRemoved() || getEvent() == null) {
            return;
        }
        // addBelow opens the child element. The attributes and targets below attach to it until
        // upOneLevel.
        xmlBuilder.addBelow(getEvent().getId());
        // Attributes go out in this fixed order. Each one is written only when
        // JSSharedUtil.isEmptyString does not report its value empty.
        if (!JSSharedUtil.isEmptyString(getRoles())) {
            xmlBuilder.addAttribute(KEY_ROLES, getRoles());
        }
        if (!JSSharedUtil.isEmptyString(getStatus())) {
            xmlBuilder.addAttribute(KEY_STATUS, getStatus());
        }
        if (!JSSharedUtil.isEmptyString(getStatusFrom())) {
            xmlBuilder.addAttribute(KEY_STATUS_FROM, getStatusFrom());
        }
        if (!JSSharedUtil.isEmptyString(getStatusTo())) {
            xmlBuilder.addAttribute(KEY_STATUS_TO, getStatusTo());
        }
        if (!JSSharedUtil.isEmptyString(getPriority())) {
            xmlBuilder.addAttribute(KEY_PRIORITY, getPriority());
        }
        if (!JSSharedUtil.isEmptyString(getFields())) {
            xmlBuilder.addAttribute(KEY_FIELDS, getFields());
        }
        if (!JSSharedUtil.isEmptyString(getExceptFields())) {
            xmlBuilder.addAttribute(KEY_EXCEPT_FIELDS, getExceptFields());
        }
        if (!JSSharedUtil.isEmptyString(getSubject())) {
            xmlBuilder.addAttribute(KEY_SUBJECT, getSubject());
        }
        if (!JSSharedUtil.isEmptyString(getLayout())) {
            xmlBuilder.addAttribute(KEY_LAYOUT, getLayout());
        }
        if (!JSSharedUtil.isEmptyString(getFilter())) {
            xmlBuilder.addAttribute(KEY_FILTER, getFilter());
        }
        // Targets must be serialized before upOneLevel so they nest inside this event element
        // rather than beside it.
        targetsEditor.serializeToXML(xmlBuilder);
        // Returns the builder to the parent level, balancing the addBelow above.
        xmlBuilder.upOneLevel();
    }
    
}
