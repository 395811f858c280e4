/*
 * Describes one notification event type by its string id and works out from that id which optional
 * settings a rule for it accepts. getOptionalFields, hasFilterField and hasLayoutField decide
 * partly by exact id comparisons and partly by substring tests. Because of the substring tests, a
 * new id containing words such as workitem or updated changes their answers with no further code.
 * The field names returned equal the JSNotificationElement key strings, so they work directly as
 * that class's field ids for labels and attributes. Rendering shows the id as a bold label.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.List;

public class JSNotificationEvent extends JSUIListObject {
    
    public static final String KEY_ID = "id";
    
    /**
     * Event ids that getId is compared against exactly.
     */
    public static final String WORKITEM_LINKED = "workitem-linked";
    public static final String WORKITEM_STATUS_CHANGED = "workitem-status-changed";
    public static final String DOCUMENT_STATUS_CHANGED = "document-status-changed";
    public static final String LINKED_WORKITEM_UPDATED = "linked-workitem-updated";
    public static final String BACKLINKED_WORKITEM_UPDATED = "backlinked-workitem-updated";
    public static final String WORKITEM_APPROVAL_CHANGED = "workitem-approval-changed";
    public static final String WORKITEM_APPROVAL_ADDED = "workitem-approval-added";
    public static final String WORKITEM_APPROVAL_REMOVED = "workitem-approval-removed";
    public static final String WORK_ITEM_ATTACHMENT_ADDED = "workitem-attachment-added";
    public static final String WORK_ITEM_ATTACHMENT_UPDATED = "workitem-attachment-updated";
    public static final String WORK_ITEM_ATTACHMENT_REMOVED = "workitem-attachment-removed";
    
    /**
     * These values equal the KEY_ strings in JSNotificationElement (statusFrom, statusTo, roles,
     * fields, exceptFields, status), which is what links an event's optional fields to an
     * element's stored values.
     */
    public static final String WORKITEM_STATUS_FROM = "statusFrom";
    public static final String WORKITEM_STATUS_TO = "statusTo";
    public static final String PLAN_WORKITEM_ADDED = "plan-workitem-added";
    public static final String PLAN_WORKITEM_REMOVED = "plan-workitem-removed";
    public static final String ROLES = "roles";
    public static final String FIELDS = "fields";
    public static final String EXCEPT_FIELDS = "exceptFields";
    
    public static final String STATUS = "status";
    
    public JSNotificationEvent() {
    }
    
    /**
     * Builds a new list on every call by appending names for each matching id group. A null id
     * yields an empty list. Example: linked-workitem-updated gives roles, then fields and
     * exceptFields. workitem-approval-changed gives only statusFrom and statusTo, because its id
     * lacks updated.
     */
    public ArrayList<String> getOptionalFields() {
        ArrayList<String> fields = new ArrayList<String>();
        String id = getId();
        if (WORKITEM_STATUS_CHANGED.equals(id)
                || DOCUMENT_STATUS_CHANGED.equals(id)
                || WORKITEM_APPROVAL_CHANGED.equals(id)) {
            fields.add(WORKITEM_STATUS_FROM);
            fields.add(WORKITEM_STATUS_TO);
        }
        if (WORKITEM_LINKED.equals(id)) {
            fields.add(ROLES);
        }
        if (LINKED_WORKITEM_UPDATED.equals(id)
                || BACKLINKED_WORKITEM_UPDATED.equals(id)) {
            fields.add(ROLES);
        }
        if (WORKITEM_APPROVAL_ADDED.equals(id)
                || WORKITEM_APPROVAL_REMOVED.equals(id)) {
            fields.add(STATUS);
        }
        // Appended after the id-specific names, so fields and exceptFields always come last when
        // present.
        if (hasFieldsAndExceptFields()) {
            fields.add(FIELDS);
            fields.add(EXCEPT_FIELDS);
        }
        
        return fields;
    }
    
    /**
     * True for ids containing both workitem and updated, except workitem-attachment-updated. For
     * example, backlinked-workitem-updated gives true and workitem-attachment-added gives false.
     */
    public boolean hasFieldsAndExceptFields() {
        String id = getId();
        if (id == null) {
            return false;
        }
        if (id.contains("workitem") && id.contains("updated")
                && !WORK_ITEM_ATTACHMENT_UPDATED.equals(id)) {
            return true;
        }
        return false;
    }
    
    /**
     * Ids containing workitem qualify unless they contain watcher or vote or are one of the two
     * plan ids. For example, workitem-attachment-removed gives true and plan-workitem-added gives
     * false.
     */
    public boolean hasFilterField() {
        String id = getId();
        if (id == null) {
            return false;
        }
        if (id.contains("workitem") && !id.contains("watcher")
                && !id.contains("vote")
                && !PLAN_WORKITEM_ADDED.equals(id)
                && !PLAN_WORKITEM_REMOVED.equals(id)) {
            return true;
        }
        return false;
    }
    
    /**
     * Same test as hasFilterField but without the watcher and vote exclusions, so such ids that
     * contain workitem get a layout but no filter.
     */
    public boolean hasLayoutField() {
        String id = getId();
        if (id == null) {
            return false;
        }
        if (id.contains("workitem")
                && !PLAN_WORKITEM_ADDED.equals(id)
                && !PLAN_WORKITEM_REMOVED.equals(id)) {
            return true;
        }
        return false;
    }
    
    public JSNotificationEvent(String id) {
        setValue(KEY_ID, id);
    }
    
    public String getId() {
        return (String) getValue(KEY_ID);
    }
    
    public void setId(String id) {
        setValue(KEY_ID, id);
    }
    
    @Override
    public Object myClone() {
        return null;
    }
    
    /**
     * Events always report unmodified. Only elements and targets track a modified flag.
     */
    @Override
    public boolean isModified() {
        return false;
    }
    
    @Override
    public Object cloneForRendering() {
        return null;
    }
    
    @Override
    public List getFieldIdsForRendering() {
        return null;
    }
    
    /**
     * The id doubles as the display label.
     */
    @Override
    public String getLabel() {
        return (String) getValue(KEY_ID);
    }
    
    @Override
    public String getPrototypeName() {
        return null;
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
        // Renders the id with an inline bold style. The id fills both text arguments of the
        // renderer.
        JSIconLabelTooltipRenderer.render(builder,
                null,
                getId(),
                false,
                getId(),
                "font-weight:bold;",
                null,
                false);
    }
    
}
