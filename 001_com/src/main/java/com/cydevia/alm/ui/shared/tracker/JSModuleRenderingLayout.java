/*
 * Describes how one work item type is rendered in a document: label, type, layouter, template HTML
 * and a string-to-string properties map. The setters store the start, end and sidebar field lists
 * in properties as comma-joined strings. parseFieldsProperty reads such a string back into field
 * ids, each with an optional "as <style>" suffix. myClone returns a copy with its own properties
 * map, type and layouter, and createWorkItemLayoutProxy wraps either this object or such a copy.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayoutProxy;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.FieldRenderType;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.JSListItem;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSModuleRenderingLayout extends JSListItem implements IsSerializable {

    /**
     * The one separator used when splitting in parseFields and parseFieldsProperty and when
     * joining in setPropertyValue.
     */
    public static final String FIELDS_SEPARATOR = ",";
    public static final String PROPERTY_FIELDS_AT_START = "fieldsAtStart";
    public static final String PROPERTY_FIELDS_AT_END = "fieldsAtEnd";
    public static final String PROPERTY_SIDEBAR_WORK_ITEM_FIELDS = "sidebarWorkItemFields";
    public static final String PROPERTY_FIELDS_AT_END_AS_TABLE = "fieldsAtEndAsTable";
    public static final String PROPERTY_HIDDEN = "hidden";
    public static final String PROPERTY_NO_PAGE_BREAK = "noPageBreak";
    public static final String PROPERTY_TYPE_NOT_IN_PROJECT = "typeNotInProject";

    /**
     * Marks a render style in a field entry, as in "status as <style>". It is matched against the
     * lower-cased entry.
     */
    public static final String AS = " as ";

    public String label;
    public JSEnumOption type;
    public String layouterName;
    public JSModulePageLayouter layouter;
    public String workItemTemplate;
    public String templateDescriptionHtml;
    public String templateTestStepsHtml;
    /**
     * Null after the no-arg constructor. setHidden, setTypeNotInProject and setFieldsAtEndAsTable
     * then throw, while setPropertyValue creates the map on demand.
     */
    public LinkedHashMap<String, String> properties;
    @NotNull
    public ImmutableStrictList<String> richTextCustomFields = ImmutableStrictList.EMPTY;

    public JSModuleRenderingLayout() {}

    public JSModuleRenderingLayout(final String label, final JSEnumOption type, final String layouter) {
        this.label = label;
        this.type = type;
        this.layouterName = layouter;
        this.properties = new LinkedHashMap<>();
    }

    @NotNull
    public WorkItemLayout createWorkItemLayoutProxy(final boolean clone) {
        return (clone ? new WorkItemLayoutProxy(this.myClone()) : new WorkItemLayoutProxy(this));
    }

    @Override
    public JSModuleRenderingLayout myClone() {
        final JSModuleRenderingLayout result = new JSModuleRenderingLayout();
        super.copyValuesTo(result);
        result.label = this.label;
        result.type = this.type != null ? (JSEnumOption) this.type.myClone() : null;
        result.layouterName = this.layouterName;
        result.layouter = this.layouter != null ? this.layouter.myClone() : null;
        result.workItemTemplate = this.workItemTemplate;
        result.templateDescriptionHtml = this.templateDescriptionHtml;
        result.templateTestStepsHtml = this.templateTestStepsHtml;
        result.richTextCustomFields = this.richTextCustomFields;
        result.properties = this.properties != null ? new LinkedHashMap<>(this.properties) : null;
        return result;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        final JSModuleRenderingLayout other = (JSModuleRenderingLayout) obj;
        if (this.label == null) {
            if (other.label != null)
                return false;
        } else if (!this.label.equals(other.label))
            return false;
        if (this.layouter == null) {
            if (other.layouter != null)
                return false;
        } else if (!this.layouter.equals(other.layouter))
            return false;
        if (this.layouterName == null) {
            if (other.layouterName != null)
                return false;
        } else if (!this.layouterName.equals(other.layouterName))
            return false;
        if (this.properties == null) {
            if (other.properties != null)
                return false;
        } else if (!this.properties.equals(other.properties))
            return false;
        if (this.type == null) {
            if (other.type != null)
                return false;
        } else if (!this.type.equals(other.type))
            return false;
        return true;
    }

    public boolean hasDescription() {
        // Every layouter except "titleTestSteps" has a description, and so does a null
        // layouterName.
        return !"titleTestSteps".equals(this.layouterName);
    }

    public boolean isHeadingLayout() {
        // Throws NullPointerException when type is null.
        return "heading".equals(this.type.getId());
    }

    /**
     * Turns a string like "severity, status as <style>" into an ordered map from field id to
     * render style, with a null style where no known suffix matches. Blank input gives an empty
     * map, and empty entries between commas are skipped. A repeated id keeps its first position
     * but takes the later style.
     */
    public static Map<String, FieldRenderType> parseFieldsProperty(final String s) {
        final Map<String, FieldRenderType> map = new LinkedHashMap<>();
        if (!StringUtils.isEmptyTrimmed(s)) {
            final String[] fields = s.split(FIELDS_SEPARATOR);
            for (final String field : fields) {
                final String fieldId = resolveFieldId(field);
                FieldRenderType style = null;
                if (fieldId != null) {
                    style = resolveRenderingStyle(field);
                    map.put(fieldId, style);
                }
            }
        }
        return map;
    }

    /**
     * Trims the entry and takes the text up to the first space, so "status as x" gives "status".
     * Returns null for an entry that is blank after trimming.
     */
    private static String resolveFieldId(String field) {
        field = field.trim();
        if (!field.isEmpty()) {
            final int idx = field.indexOf(' ');
            if (idx > 0) {
                return field.substring(0, idx);
            } else {
                return field;
            }
        } else {
            return null;
        }
    }

    /**
     * The entry is lower-cased before the check but the style value is not. The first style in
     * enum order whose " as <value>" suffix matches wins.
     */
    private static FieldRenderType resolveRenderingStyle(String field) {
        field = field.trim();
        if (!field.isEmpty()) {
            for (final FieldRenderType style : FieldRenderType.values()) {
                if (field.toLowerCase().endsWith(AS + style.getValue())) {
                    return style;
                }
            }
        }
        return null;
    }

    @NotNull
    private StrictList<String> parseFields(@NotNull final String fields) {
        final StrictListImpl<String> list = new StrictListImpl<>(fields.split(FIELDS_SEPARATOR));
        return list;
    }

    /**
     * Creates properties if needed, then stores the list joined with commas, replacing any earlier
     * value under that name.
     */
    private void setPropertyValue(@NotNull final String propertyName, @NotNull final StrictList<String> fields) {
        if (this.properties == null) {
            this.properties = new LinkedHashMap<>();
        }
        this.properties.put(propertyName, StringUtils.join(fields, FIELDS_SEPARATOR));
    }

    public void setFieldsAtStartProperties(@NotNull final String fields) {
        setFieldsAtStartProperties(parseFields(fields));
    }

    public void setFieldsAtStartProperties(@NotNull final StrictList<String> fields) {
        setPropertyValue(PROPERTY_FIELDS_AT_START, fields);
    }

    public void setFieldsAtEndProperties(@NotNull final String fields) {
        setFieldsAtEndProperties(parseFields(fields));
    }

    public void setFieldsAtEndProperties(@NotNull final StrictList<String> fields) {
        setPropertyValue(PROPERTY_FIELDS_AT_END, fields);
    }

    public void setSidebarWorkItemFields(@NotNull StrictList<String> fields) {
        // An empty list is stored as the joined form of two empty strings rather than as an empty
        // value.
        if (fields.isEmpty()) {
            // Special value for default fields customization initialization.
            fields = new StrictListImpl<>(new String[] {"", ""});
        }
        setPropertyValue(PROPERTY_SIDEBAR_WORK_ITEM_FIELDS, fields);
    }

    public void setSidebarWorkItemFields(@NotNull final String fields) {
        setSidebarWorkItemFields(parseFields(fields));
    }

    public void setHidden(final boolean hidden) {
        // Stored as "true" or "false"; properties must already be non-null.
        this.properties.put(PROPERTY_HIDDEN, new Boolean(hidden).toString());
    }

    public void setTypeNotInProject(final boolean typeNotInProject) {
        this.properties.put(PROPERTY_TYPE_NOT_IN_PROJECT, new Boolean(typeNotInProject).toString());
    }

    public void setLabel(@NotNull final String label) {
        this.label = label;
    }

    public void setFieldsAtEndAsTable(final boolean asTable) {
        this.properties.put(PROPERTY_FIELDS_AT_END_AS_TABLE, new Boolean(asTable).toString());
    }

    public void setType(@NotNull final JSEnumOption type) {
        this.type = type;
    }

    public void setLayouter(@NotNull final JSModulePageLayouter layouter) {
        this.layouter = layouter;
    }

    @NotNull
    public static String getDefaultFields() {
        // A default field list in the same comma-separated form that the setters store.
        return "severity,status";
    }

    public void setRichTextCustomFields(@NotNull ImmutableStrictList<String> richTextCustomFields) {
        this.richTextCustomFields = richTextCustomFields;
    }

    @NotNull
    public ImmutableStrictList<String> getRichTextCustomFields() {
        return this.richTextCustomFields;
    }
}
