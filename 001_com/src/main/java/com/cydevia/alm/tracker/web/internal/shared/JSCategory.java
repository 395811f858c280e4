/*
 * Models a category definition as a key-value list object and renders it as a single-cell table
 * row that shows its label. Values live in the superclass map under the KEY_* names, and the
 * getters cast them back. Table rendering relies on two static caches shared by all instances: the
 * row and cell opening markup, built on first use, and the list of field ids offered for
 * rendering.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents 'category' definition entry.
 */
public class JSCategory extends JSUIListObject {

    public final static String PROTO = "Category";

    /**
     * Keys into the superclass value map used by the getters and setters below; id, name and
     * description also form the list returned by getFieldIdsForRendering.
     */
    public final static String KEY_ID          = "id";
    public final static String KEY_PROJECT     = "project";
    public final static String KEY_NAME        = "name";
    public final static String KEY_DESCRIPTION = "description";

    /**
     * Filled on the first call to getFieldIdsForRendering and not changed afterwards; callers only
     * ever receive copies.
     */
    private static ArrayList renderingIds;

    /**
     * Row and cell opening markup cached by prepareHTML; once set it is reused for every category,
     * whichever builder renders it.
     */
    private static String     html0;

    public JSCategory() {
        // empty
    }
    
    public JSCategory(String uri, Map values) {
        super(uri, values);
    }

    public JSCategory(String id, String name, String description) {
    }

    /**
     * Creates an empty category and lets the superclass copy this object's values into it.
     */
    public Object myClone() {
        JSCategory result=new JSCategory();
        super.copyValuesTo(result);
        return result;
    }
    
    public String getDescription() {
        return (String) getValue(KEY_DESCRIPTION);
    }
    
    public void setDescription(String description) {
        setValue(KEY_DESCRIPTION,description);
    }

    public String getId() {
        return (String) getValue(KEY_ID);
    }
    
    public void setId(String id) {
        setValue(KEY_ID,id);
    }

    public String getName() {
        return (String) getValue(KEY_NAME);
    }
    
    public void setName(String name) {
        setValue(KEY_NAME,name);
    }

    public JSProject getProject() {
        return (JSProject) getValue(KEY_PROJECT);
    }
    
    public void setProject(JSProject project) {
        setValue(KEY_PROJECT,project);
    }

    
    public String getIconUrl() {
        return null;
    }

    public String getLabel() {
        return getLabel(getName(), getId(), Localization.getString("definition.category"));
    }

    public String getTooltip() {
        return getDescription();
    }
    
    /**
     * Only the label and, when asked, the description as tooltip are rendered; withLink has no
     * effect and no icon is passed, so the output does not depend on getIconUrl.
     */
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        JSIconLabelTooltipRenderer.render(builder, null, getLabel(), false, (withTooltip ? getDescription() : null), getStyleForUnresolvable(), null, false, false, null);
    }
    
    
    /**
     * Builds the markup once, using a fresh builder from the first caller, and stores it in html0;
     * later calls return at once.
     */
    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        if (html0 == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.clear();
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), "padding:2px;white-space:normal;" + Styles.FONT_STYLE, null);
            html0 = builder.toString();
        }
    }
    
    /**
     * Appends the cached row and cell start, the label as text, then closes the cell and row;
     * keys, withLinks and wrap are not used, so every row has exactly one cell.
     */
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        prepareHTML(builder);
        builder.appendHTML(html0);
        builder.appendText(getLabel());
        builder.appendHTML("</td></tr>");
    }
    
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
    }

    public boolean isModified() {
        return false;
    }

    /**
     * Returns a new list on each call so a caller can change it without altering the shared cached
     * ids, which stay in the order id, name, description.
     */
    public List getFieldIdsForRendering() {        
        if (renderingIds==null) {
            renderingIds=new ArrayList();
            renderingIds.add(KEY_ID);
            renderingIds.add(KEY_NAME);
            renderingIds.add(KEY_DESCRIPTION);
        }
        return new ArrayList(renderingIds);
    }

    public String getPrototypeName() {
        return PROTO;
    }

    public Object cloneForRendering() {
        return null;
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    /**
     * Opens a full-width table with collapsed borders; the rows from renderTableDataRow go inside
     * it and renderTableEnd closes it.
     */
    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendTable("0","0",null,"width:100%;border-collapse:collapse");
    }

}
