/*
 * Describes one custom field and writes it as a "field" XML element. The type string drives enum
 * handling: a type starting with "enum:" names an enumeration, optionally followed by a bracketed
 * parameter. getEnumType resolves that name against the list given to setValidEnumTypes. myClone
 * rebuilds the instance through the full constructor and then applies copyValuesTo.
 */
package com.cydevia.portal.shared;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Definition of a custom field (id, name, type, default value, enumeration dependency).
 */

public class CustomFieldInfo extends EnumerationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;

    public String type;

    public boolean multi;

    @Nullable
    public String defaultValue;

    public boolean required;

    @Nullable
    public String dependsOnFieldId;

    @Nullable
    public String mappingId;

    @NotNull
    private transient ArrayList<EnumTypeData> enumTypes = new ArrayList<EnumTypeData>();

    public CustomFieldInfo() {
    }

    public CustomFieldInfo(String id, String name, String description, String type, boolean multi, String defaultValue, boolean required) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.multi = multi;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    public CustomFieldInfo(String id, String name, String description, String type, boolean multi, String defaultValue, boolean required, String dependsOnFieldId, String mappingId) {
        this(id, name, description, type, multi, defaultValue, required);
        
        this.dependsOnFieldId = dependsOnFieldId;
        this.mappingId = mappingId;
    }

    public boolean isEnum() {
        // This prefix test alone decides enum status, and getEnumType, getEnumParameterValue and
        // buildXML all rely on it.
        return StringUtils.getNotNull(type).startsWith("enum:");
    }

    /**
     * Sets information about enumeration attached to this field (if any)
     * 
     * @param enumTypes information about all enumerations
     */
    public void setValidEnumTypes(@NotNull ArrayList<EnumTypeData> enumTypes) {
        this.enumTypes = enumTypes;
    }

    @Nullable
    public EnumTypeData getEnumType() {
        if (enumTypes != null && isEnum()) {
            // The id runs from after the prefix to the first '[' or the end, so "enum:prio[x]"
            // gives "prio" and "enum:status" gives "status".
            int startIndex = "enum:".length();
            int indexOfBracket = type.indexOf("[");
            int entIndex = indexOfBracket != -1 ? indexOfBracket : type.length();
            String enumId = type.substring(startIndex, entIndex);
            // The first entry with a matching id is returned; when none matches, the result is
            // null.
            for (EnumTypeData enumType : enumTypes) {
                if (enumId.equals(enumType.getId())) {
                    return enumType;
                }
            }
        }
        return null;
    }

    @Nullable
    public String getEnumParameterValue() {
        if (isEnum()) {
            int indexOfBracket = type.indexOf("[");
            int indexOfEndBracket = type.indexOf("]");
            // Both brackets must be present: "enum:prio[x]" gives "x", while "enum:prio" gives
            // null.
            if (indexOfBracket != -1 && indexOfEndBracket != -1) {
                return type.substring(indexOfBracket + 1, indexOfEndBracket);
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object object) {
        // Equality requires the superclass result plus every field declared here; enumTypes is not
        // compared.
        boolean superResult = super.equals(object);
        try {
            // An argument of another type makes the cast throw, and the catch turns that into
            // false.
            CustomFieldInfo other = (CustomFieldInfo) object;
            if (superResult 
                    && JSSharedUtil.areEqual(id, other.id)
                    && JSSharedUtil.areEqual(name, other.name)
                    && JSSharedUtil.areEqual(description, other.description) 
                    && JSSharedUtil.areEqual(type, other.type)
                    && JSSharedUtil.areEqual(multi, other.multi)
                    && JSSharedUtil.areEqual(defaultValue, other.defaultValue)
                    && JSSharedUtil.areEqual(dependsOnFieldId, other.dependsOnFieldId)
                    && JSSharedUtil.areEqual(mappingId, other.mappingId)
                    && JSSharedUtil.areEqual(required, other.required)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getLabel() {
        // Falls back to id when no name is set.
        return name == null ? id : name;
    }

    @Override
    public void buildXML(XMLBuilder builder) {
        // Removed fields and fields lacking id or name write nothing at all.
        if (!isRemoved() && id != null && name != null) {
            builder.addBelow("field");
            builder.addAttribute("id", id);
            builder.addAttribute("name", name);
            if (!JSSharedUtil.isEmptyString(type)) {
                builder.addAttribute("type", type);
            } else {
                // An empty type is written as "string", so the attribute is always present.
                builder.addAttribute("type", "string");
            }
            if (!JSSharedUtil.isEmptyString(description)) {
                builder.addAttribute("description", description);
            }
            if (!JSSharedUtil.isEmptyString(defaultValue)) {
                builder.addAttribute("default", defaultValue);
            }
            // The multi flag is written only for enum fields, and is dropped for other types.
            if (multi && isEnum()) {
                builder.addAttribute("multi", "true");
            }
            if (required) {
                builder.addAttribute("required", "true");
            }
            // Both dependency ids must be non-blank, or neither is written.
            if (isEnum() && !StringUtils.isEmptyTrimmed(dependsOnFieldId) && !StringUtils.isEmptyTrimmed(mappingId)) {
                builder.addAttribute("dependsOn", dependsOnFieldId);
                builder.addAttribute("mapping", mappingId);
            }
            // Child elements go inside this field element, and upOneLevel then closes it to
            // balance the earlier addBelow.
            buildChildXML(builder);
            builder.upOneLevel();
        }
    }

    @Override
    public Object myClone() {
        // The constructor copies only the fields declared here; copyValuesTo is then applied to
        // the new instance.
        CustomFieldInfo result = new CustomFieldInfo(id, name, description, type, multi, defaultValue, required, dependsOnFieldId, mappingId);
        copyValuesTo(result);
        return result;
    }
}
