/*
 * Holds one extended-attribute value element and converts its Value text to a Java object whose
 * kind depends on the attribute's definition. The constructor reads FieldID, asks the project for
 * the matching ExtendedAttributeInfo, and picks a type from the prefix of that definition's
 * FieldName. After that, type and value are only read through getters. A missing definition, a
 * missing FieldName or an unrecognised prefix each logs a warning and keeps the raw text as a
 * string.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.platform.jobs.ILogger;

import org.w3c.dom.Element;

/**
 * <ExtendedAttribute>
 *   <FieldID>188743731</FieldID>
 *   <Value>New & Enhancement</Value>
 *   <UID>1</UID>
 * </ExtendedAttribute>
 */
public class ExtendedAttribute extends AbstractProjectElement {

    private static final String UID = "UID";

    private static final String FIELD_ID = "FieldID";

    private static final String VALUE = "Value";

    /**
     * These type names double as the FieldName prefixes matched in the constructor, so FieldName
     * "Text3" becomes TYPE_TEXT and "Number12" becomes TYPE_NUMBER.
     */
    public static final String TYPE_TEXT = "Text";

    public static final String TYPE_START = "Start";

    public static final String TYPE_FINISH = "Finish";

    public static final String TYPE_DATE = "Date";

    public static final String TYPE_FLAG = "Flag";

    public static final String TYPE_NUMBER = "Number";

    public static final String TYPE_DURATION = "Duration";

    public static final String TYPE_COST = "Cost";

    private ExtendedAttributeInfo info;

    private String type = null;

    /**
     * The boxed class follows type: String for text, Date for start, finish and date, Duration for
     * duration, Boolean for flag, Float for number and Double for cost. Text, date and duration
     * kinds are null when the Value child is absent or, for the dates and durations, unparsable.
     */
    private Object value = null;

    public ExtendedAttribute(Element extAttrEl, Project project, ILogger log) {
        super(extAttrEl, log);
        String fieldId = getFieldID();
        this.info = project.getExtendedAttrInfo(fieldId);
        if (this.info == null) {
            log
                    .warn("Extended attribute with FieldID " + fieldId
                            + " is not defined; string type is assumed.");
            this.type = TYPE_TEXT;
            this.value = getValue(VALUE);
            return;
        }
        String fieldName = this.info.getFieldName();
        if (fieldName == null) {
            log
                    .warn("Extended attribute with FieldID " + fieldId
                            + " has no FieldName defined; string type is assumed.");
            this.type = TYPE_TEXT;
            this.value = getValue(VALUE);
            return;
        }
        // The prefixes are tested with startsWith in this fixed order, and the first match wins.
        // The order only matters if one prefix ever begins with another.
        if (fieldName.startsWith(TYPE_TEXT)) {
            this.type = TYPE_TEXT;
            this.value = getValue(VALUE);
        } else if (fieldName.startsWith(TYPE_START)) {
            this.type = TYPE_START;
            this.value = getDateTime(VALUE, null);
        } else if (fieldName.startsWith(TYPE_FINISH)) {
            this.type = TYPE_FINISH;
            this.value = getDateTime(VALUE, null);
        } else if (fieldName.startsWith(TYPE_DATE)) {
            this.type = TYPE_DATE;
            this.value = getDateTime(VALUE, null);
        } else if (fieldName.startsWith(TYPE_DURATION)) {
            this.type = TYPE_DURATION;
            this.value = getDuration(VALUE, null);
        } else if (fieldName.startsWith(TYPE_FLAG)) {
            this.type = TYPE_FLAG;
            this.value = getBoolean(VALUE, false);
        } else if (fieldName.startsWith(TYPE_NUMBER)) {
            this.type = TYPE_NUMBER;
            this.value = new Float(getNumber(VALUE, 0));
        } else if (fieldName.startsWith(TYPE_COST)) {
            this.type = TYPE_COST;
            // Cost is parsed with getNumber, as Number is, and the float result is widened to
            // Double. A missing or unparsable value gives 0.0.
            this.value = new Double(getNumber(VALUE, 0));
        } else {
            log.warn("Unknown type of extended attribute with FieldName " + fieldName + "; string type is assumed.");
            this.type = TYPE_TEXT;
            this.value = getValue(VALUE);
        }
    }

    @Override
    protected String getUID() {
        return getValue(UID);
    }

    public String getFieldID() {
        return getValue(FIELD_ID);
    }

    public String getFieldName() {
        return this.info != null ? this.info.getFieldName() : null;
    }

    public String getAlias() {
        return this.info != null ? this.info.getAlias() : null;
    }

    public String getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }

}
