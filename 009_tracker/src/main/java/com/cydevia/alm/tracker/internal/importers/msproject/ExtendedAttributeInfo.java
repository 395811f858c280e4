/*
 * Wraps one extended-attribute definition element and exposes its FieldID, FieldName and Alias as
 * raw text, each null when that child is missing; ExtendedAttribute looks these up by FieldID and
 * uses FieldName to pick a value type.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.platform.jobs.ILogger;

import org.w3c.dom.Element;

public class ExtendedAttributeInfo extends AbstractProjectElement {

    private static final String FIELD_ID = "FieldID";

    private static final String FIELD_NAME = "FieldName";

    private static final String ALIAS = "Alias";

    public ExtendedAttributeInfo(Element extAttrEl, ILogger log) {
        super(extAttrEl, log);
    }

    /**
     * Extended attribute information does not provide UID.
     */
    @Override
    protected String getUID() {
        return "none";
    }

    public String getFieldID() {
        return getValue(FIELD_ID);
    }

    public String getFieldName() {
        return getValue(FIELD_NAME);
    }

    public String getAlias() {
        return getValue(ALIAS);
    }

}
