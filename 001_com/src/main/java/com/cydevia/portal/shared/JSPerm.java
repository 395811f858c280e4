/*
 * Represents one permission node whose data lives in the inherited key/value store, read and
 * written through getValue/setValue under the KEY_ constants. Children form a tree of further
 * nodes, and isGranted answers for a user by scanning the applicable role assignments. Table
 * rendering shares static HTML fragments that prepareHTML builds on first use and every instance
 * then reuses. Several flags and the role-modify map are plain fields kept outside the store, and
 * myClone does not set them itself.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPerm extends JSUIListObject {

    // data keys:
    public static final String PROTO              = "Perm";
    /**
     * Keys into the inherited value store; canBeSet is kept there as the string "true" or "false",
     * not as a Boolean.
     */
    public static final String KEY_ID             = "id";
    public static final String KEY_LABEL          = "label";
    public static final String KEY_DESCRIPTION    = "description";
    public static final String KEY_CANBESET       = "canBeSet";
    public static final String KEY_CHILDREN       = "children";
    public static final String KEY_APPLICABLE_ROLES = "applicableRoles";

    public static final String KEY_CUSTOM_SET = "customSet";
    public static final String KEY_PROTOTYPE  = "prototype";
    public static final String KEY_QUERY      = "query";
    public static final String KEY_TITLE      = "title";

    /**
     * Shared by all instances; both are built in the same prepareHTML call, so checking headerHTML
     * alone is enough to know html0 exists too.
     */
    private static String headerHTML;
    private static String html0;

    /**
     * Builds a one-column header row with a full-width th holding the localized
     * "permissions.label", then the opening of a data row and cell; renderTableDataRow closes that
     * cell and row itself.
     */
    private static void prepareHTML(IHTMLBuilder theBuilder) {
        if (headerHTML == null) {
            IHTMLBuilder builder = theBuilder.createNewBuilder();

            builder.appendHTML("<tr>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;"
                                       + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("permissions.label"));
            builder.appendHTML("</th></tr>");
            headerHTML = builder.toString();

            // Clearing reuses the same builder so html0 holds only the row and cell start, not the
            // header markup.
            builder.clear();
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            html0 = builder.toString();
        }
    }

    public JSPerm() {
    }

    public JSPerm(String proto, Map map) {
        super(proto, map);
    }

    /**
     * Only what copyValuesTo transfers reaches the copy; the plain fields such as isGlobal or the
     * role-modify map are not set here.
     */
    public Object myClone() {
        JSPerm copy = new JSPerm();

        super.copyValuesTo(copy);
        return copy;
    }

    public Object cloneForRendering() {
        return null;
    }

    public List getFieldIdsForRendering() {
        return null;
    }

    public String getId() {
        return (String) getValue(KEY_ID);
    }

    public void setId(String id) {
        setValue(KEY_ID, id);
    }

    public String getLabel() {
        return (String) getValue(KEY_LABEL);
    }

    public void setLabel(String label) {
        setValue(KEY_LABEL, label);
    }

    public String getDescription() {
        return (String) getValue(KEY_DESCRIPTION);
    }

    public void setDescription(String description) {
        setValue(KEY_DESCRIPTION, description);
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case, so a missing value or any
     * other string reads as false.
     */
    public boolean getCanBeSet() {
        return Boolean.valueOf((String) getValue(KEY_CANBESET));
    }

    public void setCanBeSet(boolean canBeSetValue) {
        setValue(KEY_CANBESET, String.valueOf(canBeSetValue));
    }

    @SuppressWarnings("unchecked")
    public ArrayList<JSPerm> getChildren() {
        return (ArrayList<JSPerm>) getValue(KEY_CHILDREN);
    }

    public void setChildren(ArrayList<JSPerm> children) {
        setValue(KEY_CHILDREN, children);
    }

    /**
     * Scans the applicable roles in list order and the first assignment whose user id equals theId
     * decides; a null id or no match gives false. The role list must already be set, since it is
     * iterated without a null check.
     */
    public boolean isGranted(String theId) {
        if (theId != null) {
            for (JSPermRoleAssignment pass : getEffectiveRoles()) {
                if (theId.equals(pass.getUserId())) {
                    return pass.isGranted();
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<JSPermRoleAssignment> getEffectiveRoles() {
        return (ArrayList<JSPermRoleAssignment>) getValue(KEY_APPLICABLE_ROLES);
    }

    public void setEffectiveRoles(ArrayList<JSPermRoleAssignment> effectiveRoles) {
        setValue(KEY_APPLICABLE_ROLES, effectiveRoles);
    }

    public String getPrototypeName() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public String getTooltip() {
        return null;
    }

    /**
     * Only the label is appended as text; links and tooltips are not used.
     */
    public void render(IHTMLBuilder builder, boolean showLinks, boolean showTooltips) {
        builder.appendText(getLabel());
    }

    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendTable("0", "0", null, "width:100%");
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    /**
     * Emits the cached row and cell start, the label, then closes cell and row; fieldIds and both
     * flags have no effect on the output.
     */
    public void renderTableDataRow(IHTMLBuilder builder, List fieldIds, boolean showLinks, boolean showTooltips) {
        prepareHTML(builder);

        builder.appendHTML(html0);

        render(builder, false, true);

        builder.appendHTML("</td></tr>");
    }

    /**
     * Must pair with renderTableDataRow, since both share the one-column layout built by
     * prepareHTML.
     */
    public void renderTableHeaderRow(IHTMLBuilder builder, List fieldIds, boolean showTooltips) {
        prepareHTML(builder);
        builder.appendHTML(headerHTML);
    }

    public boolean hasModifyPermission;

    public boolean isModified() {
        return false;
    }

    @Nullable
    public String getCustomSet() {
        return (String) getValue(KEY_CUSTOM_SET);
    }

    public void setCustomSet(@Nullable String customSet) {
        setValue(KEY_CUSTOM_SET, customSet);
    }

    /**
     * This flag and the ones below are plain fields, not entries in the value store.
     */
    private boolean isCustomSetParentNode;

    /**
     * Can only switch the flag on; nothing here resets it to false.
     */
    public void setCustomSetParentNode() {
        this.isCustomSetParentNode = true;
    }

    public boolean isCustomSetParentNode() {
        return isCustomSetParentNode;
    }

    @Nullable
    public String getPrototype() {
        return (String) getValue(KEY_PROTOTYPE);
    }

    public void setPrototype(@Nullable String prototype) {
        setValue(KEY_PROTOTYPE, prototype);
    }

    private boolean isGlobal;

    public boolean isGlobal() {
        return this.isGlobal;
    }

    public void setGlobal(boolean isGlobal) {
        this.isGlobal = isGlobal;
    }

    @Nullable
    public String getQuery() {
        return (String) getValue(KEY_QUERY);
    }

    public void setQuery(@Nullable String query) {
        setValue(KEY_QUERY, query);
    }

    @Nullable
    public String getTitle() {
        return (String) getValue(KEY_TITLE);
    }

    public void setTitle(@Nullable String title) {
        setValue(KEY_TITLE, title);
    }

    /**
     * Stays null until set, in which case every role counts as able to modify.
     */
    private Map<String, Boolean> canModifyByRoleMap = null;
    private boolean              isFieldPermissionNode;

    public void setCanModifyByRoleMap(@NotNull Map<String, Boolean> requisiteCanModifyByRolesMap) {
        this.canModifyByRoleMap = requisiteCanModifyByRolesMap;
    }

    /**
     * Roles missing from the map, or any role while the map is null, default to true; e.g. with
     * {"admin"=false}, "admin" gives false and "user" gives true.
     */
    public boolean canBeModifiedBy(@Nullable String role) {
        if (canModifyByRoleMap != null && canModifyByRoleMap.containsKey(role)) {
            return canModifyByRoleMap.get(role);
        }

        return true;
    }

    public boolean isFieldPermissionNode() {
        return this.isFieldPermissionNode;
    }

    public void setIsFieldPermissionNode(boolean isFieldPermissionNode) {
        this.isFieldPermissionNode = isFieldPermissionNode;
    }
}
