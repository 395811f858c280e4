/*
 * Describes the form layout for a work item type: a tree of layout sections, the ordered ids of
 * read-only fields, the configuration location, the raw XML and the work item type. It travels
 * through GWT serialization, so a no-argument constructor exists and the type and XML are filled
 * in afterwards. Callers get an independent copy through cloneBeforeUse. toString renders
 * localized HTML for an information dialog.
 */
package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Source layout - contains all information necessary to provide information about fields of
 * layout form.
 */
public class SourceLayout implements IsSerializable {

    public static final String LAYOUT_FILE_NAME = "form-layout.xml";

    private String type;

    private ILayoutSection rootSection;

    /**
     * The LinkedHashSet keeps the ids in insertion order. toString and cloneBeforeUse both keep
     * that order.
     */
    private LinkedHashSet<String> readOnlyMetaFieldsIds;

    private String debugLocation;

    /**
     * This field is public and outside equals and hashCode. Only cloneBeforeUse carries it over.
     */
    public String xmlContent;

    /**
     * Leaves every field null. type and xmlContent stay null until they are set directly or
     * through setWorkItemType.
     */
    public SourceLayout() {
        this(null, null, null);
    }

    public SourceLayout(ILayoutSection theObject, LinkedHashSet<String> readOnlyMetaFieldsIds,
            String configLocation) {
        debugLocation = configLocation;
        rootSection = theObject;
        this.readOnlyMetaFieldsIds = readOnlyMetaFieldsIds;
    }

    public Set getReadOnlyMetaFieldsIds() {
        return readOnlyMetaFieldsIds;
    }

    public ILayoutSection getRootSection() {
        return rootSection;
    }

    public String getConfigLocation() {
        return debugLocation;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("<h2>");
        builder.append(Localization.getString("dialog.layoutsAndFilterInfo.label.sourceLayout"));
        builder.append("</h2> ");
        builder.append("<ul>");
        builder.append("<li>");
        builder.append(Localization.getString("dialog.layoutsAndFilterInfo.label.location"));
        builder.append(" = ").append(getConfigLocation()).append("</li>");

        builder.append("<li>");
        builder.append(Localization.getString("dialog.layoutsAndFilterInfo.label.readOnlyFields"));
        builder.append(" = ").append(getReadOnlyMetaFieldsIds().toString());
        builder.append("</li>");

        builder.append("</ul>");
        return builder.toString();
    }

    /**
     * Only the read-only ids and the root section count here, as in equals. Type, location and XML
     * are ignored, so two layouts with equal sections and ids are equal and hash alike.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((readOnlyMetaFieldsIds == null) ? 0 : readOnlyMetaFieldsIds.hashCode());
        result = prime * result + ((rootSection == null) ? 0 : rootSection.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof SourceLayout) {
            SourceLayout other = (SourceLayout) obj;
            if (readOnlyMetaFieldsIds == null) {
                if (other.readOnlyMetaFieldsIds != null)
                    return false;
            } else if (!readOnlyMetaFieldsIds.equals(other.readOnlyMetaFieldsIds))
                return false;
            if (rootSection == null) {
                if (other.rootSection != null)
                    return false;
            } else if (!rootSection.equals(other.rootSection))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Copies field by field into a fresh instance. The root section is cloned through its own
     * cloneBeforeUse, and the ids are copied into a new LinkedHashSet in the same order, so adding
     * or removing ids in the clone does not touch this object. The strings are shared, and a null
     * section or set stays null.
     */
    public SourceLayout cloneBeforeUse() {
        SourceLayout clone = new SourceLayout();
        clone.type = this.type;
        clone.rootSection = rootSection != null ? this.rootSection.cloneBeforeUse() : null;
        clone.readOnlyMetaFieldsIds = readOnlyMetaFieldsIds != null ? new LinkedHashSet<String>(readOnlyMetaFieldsIds)
                : null;
        clone.debugLocation = debugLocation;
        clone.xmlContent = xmlContent;
        return clone;
    }

    public void setWorkItemType(String type) {
        this.type = type;
    }

    public String getWorkItemType() {
        return this.type;
    }

}
