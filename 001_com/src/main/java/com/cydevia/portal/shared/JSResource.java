/*
 * Models a repository resource whose properties (name, full path, folder, permission inheritance
 * source, user and role assignments, effective readers and writers, subfolder overrides) are kept
 * in the inherited value map through getValue and setValue under the KEY_ constants. Each typed
 * getter casts what is stored under its key, so the setters and getters must agree on the types.
 * For table output it renders one column holding the label (the name) as plain text. The header
 * row and the opening of each data row are built once into static fragments and reused by every
 * instance.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JSResource extends JSUIListObject {
    public final static String PROTO = "Resource"; 
    /**
     * Resource name
     */
    public final static String KEY_NAME = "name";
    public final static String KEY_FULLPATH = "fullPath";
    public final static String KEY_FOLDER = "folder";

    public final static String KEY_PERMS_INHERITED_FROM = "permissionsInheritedFrom";
    public final static String KEY_USERS_ASSIGNMENT = "usersAssignment"; // List of JSUserAssignment
    public final static String KEY_ROLES_ASSIGNMENT = "rolesAssignment"; // List of JSRoleAssignment
    public final static String KEY_EFFECTIVE_RW_USERS = "usersAndRolesWithReadAndWritePermission"; // List of JSUser
    public final static String KEY_EFFECTIVE_R_USERS = "usersAndRolesWithReadPermission"; // List of JSUser
    public final static String KEY_OVERRIDEN_IN_SUBFOLDERS = "overridenInSubfolders"; // List of JSResources
    
    public JSResource() {
        super();
    }

    public JSResource(String uri, Map values) {
        super(uri, values);
    }
    
    @Override
    public Object myClone() {
        // A fresh empty instance is created first, and the base class then copies this object's
        // values into it, so the clone holds the same keyed entries.
        JSResource ri = new JSResource();
        super.copyValuesTo(ri);
        return ri;
    }

    @Override
    public Object cloneForRendering() {
        return null;
    }
    @Override
    public List getFieldIdsForRendering() {
        return null;
    }

    public String getName() {
        // The stored value is cast to String, so anything else stored under KEY_NAME makes this
        // throw ClassCastException.
        return (String)getValue(KEY_NAME);
    }
    public void setName(String name) {
        setValue(KEY_NAME, name);
    }
    public String getFullPath() {
        return (String)getValue(KEY_FULLPATH);
    }
    public void setFullPath(String fullPath) {
        setValue(KEY_FULLPATH, fullPath);
    }
    public String getFolder() {
        return (String)getValue(KEY_FOLDER);
    }
    public void setFolder(String folder) {
        setValue(KEY_FOLDER, folder);
    }
    
    /**
     * The label is the name, so both render and the data row show the name.
     */
    public String getLabel() {
        return getName();
    }
    
    public void setPermsInheritedFrom(String fromUri) {
        setValue(KEY_PERMS_INHERITED_FROM, fromUri);
    }
    public String getPermsInheritedFrom() {
        return (String)getValue(KEY_PERMS_INHERITED_FROM);
    }
    
    /**
     * The cast is unchecked, so a list holding other element types only fails later, when an
     * element is read as JSUserAssignment.
     */
    public ArrayList<JSUserAssignment> getUsersAssignment() {
        return (ArrayList<JSUserAssignment>)getValue(KEY_USERS_ASSIGNMENT);
    }

    public void setUsersAssignment(ArrayList<JSUserAssignment> usersAssignment) {
        setValue(KEY_USERS_ASSIGNMENT, usersAssignment);
    }
    
    public ArrayList<JSRoleAssignment> getRolesAssignment() {
        return (ArrayList<JSRoleAssignment>)getValue(KEY_ROLES_ASSIGNMENT);
    }

    public void setRolesAssignment(ArrayList<JSRoleAssignment> rolesAssignment) {
        setValue(KEY_ROLES_ASSIGNMENT, rolesAssignment);
    }
    
    public ArrayList<JSUser> getEffectiveRWUsers() {
        return (ArrayList<JSUser>)getValue(KEY_EFFECTIVE_RW_USERS);
    }

    public void setEffectiveRWUsers(ArrayList<JSUser> users) {
        setValue(KEY_EFFECTIVE_RW_USERS, users);
    }
    
    public ArrayList<JSUser> getEffectiveRUsers() {
        return (ArrayList<JSUser>)getValue(KEY_EFFECTIVE_R_USERS);
    }

    public void setEffectiveRUsers(ArrayList<JSUser> users) {
        setValue(KEY_EFFECTIVE_R_USERS, users);
    }
    
    public ArrayList<JSResource> getOverridenInSubfolders() {
        return (ArrayList<JSResource>)getValue(KEY_OVERRIDEN_IN_SUBFOLDERS);
    }

    public void setOverridenInSubfolders(ArrayList<JSResource> subfolders) {
        setValue(KEY_OVERRIDEN_IN_SUBFOLDERS, subfolders);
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
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        // withLink and withTooltip are ignored, so the output is the label as text with no link or
        // tooltip.
        builder.appendText(getLabel());
    }
    @Override
    public void renderTableStart(IHTMLBuilder builder) {
        // Full-width table. Its single column fills it because the header cell is styled
        // width:100%.
        builder.appendTable("0", "0", null, "width:100%");
    }
    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    // Cached HTML fragments for table rendering
    private static String headerHTML;
    private static String html0;
    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        // Both fragments are built in the same block, so a null headerHTML also means html0 still
        // has to be built.
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("resource.label"));
            builder.appendHTML("</th></tr>");
            headerHTML = builder.toString();
            // The builder is cleared so that html0 starts at "<tr>" rather than carrying the
            // header text.
            builder.clear();
            
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            // html0 leaves the td element open. renderTableDataRow writes the label into it and
            // then closes it with "</td></tr>".
            html0 = builder.toString();
        }
    }
    
    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        // keys, withLinks and wrap do not affect the output. The label is rendered without a link.
        prepareHTML(builder);
        builder.appendHTML(html0);
        render(builder, false, true);
        builder.appendHTML("</td></tr>");
    }
    
    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        // The header is the same single localized column whatever keys are passed.
        prepareHTML(builder);
        builder.appendHTML(headerHTML);
    }
    
    public boolean isModified() {
        return false;
    }
}
