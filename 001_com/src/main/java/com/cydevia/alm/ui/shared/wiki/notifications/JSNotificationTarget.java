/*
 * Represents one notification recipient, identified by a type id such as project-lead or
 * single-email. Any extra settings are stored as further string fields in the inherited value map.
 * getOptionalField tells an editor which single extra field a recipient type needs. buildXML
 * writes the recipient as an XML element named by its id, with those fields as attributes. The
 * except flag sits in the same map as a Boolean but is never written as an attribute.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.Iterator;
import java.util.List;

public class JSNotificationTarget extends JSUIListObject {
    
    public static final String KEY_ID = "id";
    public static final String KEY_EXCEPT = "except";
    
    /**
     * Recipient type ids, matched exactly against getId.
     */
    public static final String CURRENT_ASSIGNEE = "current-assignee";
    public static final String CURRENT_USER = "current-user";
    public static final String CURRENT_AUTHOR = "current-author";
    public static final String SINGLE_EMAIL = "single-email";
    public static final String SINGLE_USER = "single-user";
    public static final String ALL_WATCHERS = "all-watchers";
    public static final String PROJECT_LEAD = "project-lead";
    public static final String PROJECT_MEMBERS = "project-members";
    public static final String COMMENT_THREAD_PARTICIPANT = "comment-thread-participant";
    public static final String NEW_ASSIGNEE = "new-assignee";
    public static final String OLD_ASSIGNEE = "old-assignee";
    public static final String GLOBAL_ROLE = "global-role";
    public static final String PROJECT_ROLE = "project-role";
    
    /**
     * Names of the extra field a recipient type needs, as returned by getOptionalField and written
     * as XML attributes.
     */
    public static final String USER_ID = "user-id";
    public static final String EMAIL = "email";
    public static final String ROLE = "role";
    
    public JSNotificationTarget() {
    }
    
    public JSNotificationTarget(String id) {
        setValue(KEY_ID, id);
    }
    
    public String getId() {
        return (String) getValue(KEY_ID);
    }
    
    /**
     * An unset flag reads as false, so a new target is not marked except.
     */
    public boolean isExcept() {
        return getValue(KEY_EXCEPT) != null
                ? (Boolean) getValue(KEY_EXCEPT)
                : false;
    }
    
    public void setExcept(boolean except) {
        setValue(KEY_EXCEPT, except);
    }
    
    /**
     * single-email needs email, single-user needs user-id, and global-role and project-role need
     * role. Any other id, or null, gets null.
     */
    public String getOptionalField() {
        String id = (String) getValue(KEY_ID);
        if (SINGLE_EMAIL.equals(id)) {
            return EMAIL;
        } else if (SINGLE_USER.equals(id)) {
            return USER_ID;
        } else if (GLOBAL_ROLE.equals(id) || PROJECT_ROLE.equals(id)) {
            return ROLE;
        }
        return null;
    }
    
    @Override
    public Object myClone() {
        return null;
    }
    
    @Override
    public boolean isModified() {
        return modified;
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
    public void render(IHTMLBuilder builder,
            boolean withTooltipForFullText,
            boolean renderDefaultTypeIcon) {
        JSIconLabelTooltipRenderer.render(builder,
                null,
                getLabel(),
                false,
                getLabel(),
                null,
                null,
                false);
    }
    
    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        // Closes in reverse order of renderTableStart. That method must have run first for the
        // markup to stay balanced.
        builder.appendElementEnd("tbody"); //$NON-NLS-1$
        builder.appendElementEnd("table"); //$NON-NLS-1$
    }
    
    @Override
    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendElementStart("table", null, null, null); //$NON-NLS-1$
        builder.appendElementStart("tbody", null, null, null); //$NON-NLS-1$
    }
    
    public IAllowedValues getPossibleTargets() {
        return null;
    }
    
    /**
     * Tracked outside the value map, so it is neither rendered nor written by buildXML.
     */
    private boolean modified;
    
    public void setModified(boolean modified) {
        this.modified = modified;
    }
    
    /**
     * Writes the target as a child named by its id, with every other field as an attribute. For
     * example, single-email with email set yields a single-email element with an email attribute.
     * A removed target, or one without an id, writes nothing.
     */
    public void buildXML(XMLBuilder xmlBuilder) {
        if (isRemoved() || getId() == null) {
            return;
        }
        xmlBuilder.addBelow(getId());
        for (Iterator<String> iter = getFieldIds().iterator(); iter.hasNext();) {
            String fieldId = iter.next();
            // Skipping except keeps its Boolean away from the String cast below, which would throw
            // ClassCastException. id is skipped because it already names the element.
            if (KEY_EXCEPT.equals(fieldId) || KEY_ID.equals(fieldId)) {
                continue;
            }
            // Every remaining field must hold a String, or the cast throws. Attribute order
            // follows getFieldIds.
            xmlBuilder.addAttribute(fieldId, (String) getValue(fieldId));
        }
        xmlBuilder.upOneLevel();
    }
    
    @Override
    public void renderTableDataRow(IHTMLBuilder builder,
            List fieldKeys,
            boolean renderDefaultTypeIcons,
            boolean renderLinkForString) {
        // Each target renders as one row with a single cell showing its label, whatever fieldKeys
        // holds.
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td",
                this.getDataTableRowStyle(),
                Styles.TABLE_CELL_STYLE,
                null);
        JSRendererFactory.getInstance().render(builder,
                getLabel(),
                false,
                true);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
    }
    
    /**
     * Writes no header row, so a target table has only data rows.
     */
    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder,
            List fieldKeys,
            boolean renderDefaultTypeIcons) {
    }
    
}
