/*
 * A JSUIObject that carries only an id, stored under KEY_ID through setValue, and a label kept in
 * its own field; its clone, rendering and lookup methods return null or do nothing.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;

public class JSCurrentValue extends JSUIObject {

    public static final String KEY_ID = "id";
    private String label;

    public JSCurrentValue() {
    }

    /**
     * The id goes into the inherited value store rather than a field, so it is read back by the
     * key KEY_ID, while getLabel returns the label field.
     */
    public JSCurrentValue(String id, String label) {
        this.label = label;
        setValue(KEY_ID, id);
    }

    public Object myClone() {
        return null;
    }

    public Object cloneForRendering() {
        return null;
    }

    public List getFieldIdsForRendering() {
        return null;
    }

    public String getLabel() {
        return this.label;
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

    public void render(IHTMLBuilder builder, boolean isHeader, boolean mainFieldOfHeader) {
        // do nothing
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        // do nothing
    }

    public void renderTableStart(IHTMLBuilder builder) {
        // do nothing
    }

}
