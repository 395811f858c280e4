/*
 * A configured workflow operation, used for conditions, functions and the signature policy, made
 * of a name and a parameter list. buildXML writes it under a tag name chosen by the caller, with a
 * name attribute and one child per parameter written by WFParamInfo.buildXML. The JSUIListObject
 * rendering and cloning hooks return null or false, or do nothing.
 */
package com.cydevia.portal.shared.workflowdesigner;

import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.xmlbuilder.CollectionElementBuilder;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WFOperationInfo extends JSUIListObject {

    public String name;
    public ArrayList<WFParamInfo> params;

    public WFOperationInfo() {
        // void
    }

    public WFOperationInfo(final @NotNull String name,
            final @NotNull ArrayList<WFParamInfo> params) {
        this.name = name;
        this.params = params;
    }

    /**
     * The caller picks tagName, for example condition, function or signature-policy, so the same
     * object can be written under different element names.
     */
    public void buildXML(final XMLBuilder builder, final String tagName) {
        if (removed) {
            return;
        }
        // Without a name or a parameter list, nothing is written. An empty list still opens the
        // element, so it carries only its name attribute.
        if (name == null || params == null) {
            return;
        }
        builder.addBelow(tagName);
        builder.addAttribute("name", name);
        builder.addCollection(params, new CollectionElementBuilder() {

            @Override
            public void buildElement(final Object element) {
                // Null entries are passed over. Catching per parameter lets the remaining
                // parameters and the closing upOneLevel still run, so the builder's nesting stays
                // balanced.
                WFParamInfo info = (WFParamInfo) element;
                if (info != null) {
                    try {
                        info.buildXML(builder);
                    } catch (Exception ex) {
                        // a param that fails to build is skipped
                    }
                }
            }
        });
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
