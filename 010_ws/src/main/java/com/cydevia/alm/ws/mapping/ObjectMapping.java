package com.cydevia.alm.ws.mapping;

import com.cydevia.alm.ws.mapping.internal.EnumOptionIDMapping;
import com.cydevia.alm.ws.mapping.internal.ListMapping;
import com.cydevia.alm.ws.mapping.internal.PriorityOptIdMapping;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Mapping between prototype and fields
 * 
 * 
 */
public class ObjectMapping {
    /**
     * Field name to FieldMapping. Filled up front by the registry and lazily by getFieldMapping.
     */
    private Map fieldMappings = new HashMap();
    /**
     * Original name to mapped name; fieldNameReverseMappings holds the same pairs swapped, and
     * both are written together in addFieldNameMapping.
     */
    private Map fieldNameMappings = new HashMap();
    private Map fieldNameReverseMappings = new HashMap();
    private Collection ignoredFields = new HashSet();
    /**
     * Looked up once per ObjectMapping and passed to every enum mapping it creates.
     */
    private IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

    /**
     * Returns the mapping registered for the field. If none is registered, a mapping is derived from the field type
     * (enum or list) or the empty mapping is used, and it is registered for the field.
     * 
     * @param fieldName field for which a mapping is requested
     * @param fieldType type of the field
     * @return
     */
    public FieldMapping getFieldMapping(String fieldName, IType fieldType) {
        FieldMapping result = (FieldMapping) fieldMappings.get(fieldName);
        boolean addMapping = false;
        if (result == null) {
            // A registered mapping always wins over the type; only unregistered fields are derived
            // from the field type.
            if (fieldType instanceof IEnumType) {
                IEnumType enumType = (IEnumType) fieldType;
                result = getEnumTypeMapping(enumType);
                addMapping = true;
            } else if (fieldType instanceof IListType) {
                IListType listType = (IListType) fieldType;
                IType itemType = listType.getItemType();
                if (itemType instanceof IEnumType) {
                    // The list mapping keeps the field name; renaming would require a different
                    // rule.
                    result = new ListMapping(getEnumTypeMapping((IEnumType) itemType),NameMappingRule.EMPTY);
                } else {
                    result = new ListMapping(FieldMapping.EMPTY, NameMappingRule.EMPTY);
                }
                addMapping = true;
            }
        }
        if (result == null) {
            // Every other type falls back to the identity mapping. Caching it means later calls
            // skip the type checks.
            result = getEmptyMapping(fieldName);
            addMapping = true;
        }
        if (addMapping) {
            // Caching on the first call ties the field to the type seen then; a different
            // fieldType given later for the same name has no effect.
            addFieldMapping(fieldName, result);
        }
        return result;
    }

    private FieldMapping getEnumTypeMapping(IEnumType enumType) {
        String enumId = enumType.getEnumerationId();
        FieldMapping result;
        // Priority enums get a subclass that yields PriorityOptionId instead of EnumOptionId. An
        // enumeration id of null would throw here.
        if (enumId.equals("priority")) {
            result = new PriorityOptIdMapping(dataService, enumType);
        } else {
            result = new EnumOptionIDMapping(dataService, enumType);
        }
        return result;
    }

    private FieldMapping getEmptyMapping(String fieldName) {
        return FieldMapping.EMPTY;
    }

    public boolean isIgnored(String fieldName) {
        return ignoredFields.contains(fieldName);
    }

    /**
     * Returns the original field name. This is supposed to map the WS field (query field) to the internal name.
     * 
     * @param mappedName mapped name
     * @return original name
     */
    public String getOriginalName(String mappedName) {
        String result = (String) fieldNameReverseMappings.get(mappedName);
        // Names without a registered mapping map to themselves in both directions.
        return result == null ? mappedName : result;
    }

    /**
     * Get the mapped name for the given field.
     * 
     * @param originalName
     * @return mapped field name
     */
    public String getMappedName(String originalName) {
        String result = (String) fieldNameMappings.get(originalName);
        return result == null ? originalName : result;
    }

    // internal functions
    void addFieldMapping(String fieldName, FieldMapping mapping) {
        fieldMappings.put(fieldName, mapping);
        String name = fieldName;
        // The mapping's name rule derives the exposed name, and both directions are stored.
        this.addFieldNameMapping(name, mapping.getNameMappingRule().mapName(name));
    }

    void addIgnore(String fieldName) {
        ignoredFields.add(fieldName);
    }

    private void addFieldNameMapping(String originalName, String mappedName) {
        fieldNameMappings.put(originalName, mappedName);
        // If two fields map to the same name, the last one registered wins the reverse lookup.
        fieldNameReverseMappings.put(mappedName, originalName);
    }
}
