/*
 * Models a role whose id and user list are kept in the inherited value map, with the id also
 * serving as its label. For table output it renders one localized "role" column containing the id
 * as plain text. The header row and the opening of each data row are built once into static
 * fragments shared by every instance.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;
import java.util.Map;

public class JSRole extends JSUIListObject {
    public final static String PROTO = "Role";

    public final static String KEY_ID = "id";
    public final static String KEY_USERS = "users";
    public final static String KEY_DEFAULT_HAT = "defaultView";
    
    public JSRole() {
        super();
    }

    public JSRole(String uri, Map values) {
        super(uri, values);
    }
    
    @Override
    public Object myClone() {
        // The new instance receives this role's values through the base class copy.
        JSRole lr = new JSRole();
        super.copyValuesTo(lr);
        return lr;
    }

    @Override
    public Object cloneForRendering() {
        return null;
    }
    @Override
    public List getFieldIdsForRendering() {
        return null;
    }

    public String getId() {
        return (String)getValue(KEY_ID);
    }
    public void setId(String id) {
        setValue(KEY_ID, id);
    }
    public List getUsers() {
        // Returns the stored list as a raw List, with no check on its element types.
        return (List)getValue(KEY_USERS);
    }
    public void setUsers(List users) {
        setValue(KEY_USERS, users);
    }
    
    public String getLabel() {
        return getId();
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
        // The link and tooltip flags are ignored, and only the id is written as text.
        builder.appendText(getLabel());
    }
    @Override
    public void renderTableStart(IHTMLBuilder builder) {
        // Unlike the other overload, this call also hands the inherited debugId to the table
        // builder.
        builder.appendTable("0", "0", null, "width:100%", debugId);
    }
    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    // Cached HTML fragments for table rendering
    private static String headerHTML;
    private static String html0;
    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        // A single null check guards both fragments because they are filled together. The builder
        // is cleared between them, so html0 holds only "<tr>" and an open cell.
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.role"));
            builder.appendHTML("</th></tr>");
            headerHTML = builder.toString();
            builder.clear();
            
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            html0 = builder.toString();
        }
    }
    
    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        prepareHTML(builder);
        builder.appendHTML(html0);
        // The id is written into the cell that html0 left open, and the next line closes the cell
        // and row.
        render(builder, false, true);
        builder.appendHTML("</td></tr>");
    }
    
    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        // The shared prepare step builds the data-row fragment too, so a header call also readies
        // later data rows.
        prepareHTML(builder);
        builder.appendHTML(headerHTML);
    }
    
    public boolean isModified() {
        return false;
    }
}
