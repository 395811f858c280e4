/*
 * A single name/value parameter of a workflow operation. WFOperationInfo writes it as a param
 * element with name and value attributes. The JSUIListObject rendering and cloning hooks return
 * null or false, or do nothing.
 */
package com.cydevia.portal.shared.workflowdesigner;

import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;

public class WFParamInfo extends JSUIListObject {
    public String name;
    public String value;

    public WFParamInfo() {
        // void
    }

    public WFParamInfo(final String name, final String value) {
        super();
        this.name = name;
        this.value = value;
    }

    public void buildXML(final XMLBuilder builder) {
        // Removed parameters and parameters without a name produce no output, so the enclosing
        // operation simply lists fewer params.
        if (isRemoved()) {
            return;
        }
        if (name == null) {
            return;
        }
        builder.addBelow("param");
        builder.addAttribute("name", name);
        // A null value is written as an empty string, so every param element carries both
        // attributes. For example, name x with value null gives name="x" value="".
        builder.addAttribute("value", value != null ? value : "");
        builder.upOneLevel();
    }

    @Override
    public Object myClone() {
        // not supported
        return null;
    }

    @Override
    public String getLabel() {
        // not needed for this class
        return null;
    }

    @Override
    public boolean isModified() {
        // not needed for this class
        return false;
    }

    @Override
    public String getPrototypeName() {
        // not needed for this class
        return null;
    }

    @Override
    public Object cloneForRendering() {
        // not needed for this class
        return null;
    }

    @Override
    public String getIconUrl() {
        // not needed for this class
        return null;
    }

    @Override
    public String getTooltip() {
        // not supported
        return null;
    }

    @Override
    public List getFieldIdsForRendering() {
        // not supported
        return null;
    }

    @Override
    public void render(final IHTMLBuilder builder, final boolean withLink,
            final boolean withTooltip) {
        // not supported
    }

    @Override
    public void renderTableEnd(final IHTMLBuilder builder) {
        // not supported
    }

    @Override
    public void renderTableStart(final IHTMLBuilder builder) {
        // not supported
    }

}
