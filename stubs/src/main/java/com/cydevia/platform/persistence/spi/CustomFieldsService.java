// Stand-in for the host's custom field definitions: fields defined per prototype, context (null: every context) and object type (null: every type).
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomFieldsService implements ICustomFieldsService {

    private static final class Definition {
        final String prototypeName;
        final IContextId contextId;
        final String typeId;
        final ICustomField field;

        Definition(String prototypeName, IContextId contextId, String typeId, ICustomField field) {
            this.prototypeName = prototypeName;
            this.contextId = contextId;
            this.typeId = typeId;
            this.field = field;
        }

        boolean matches(String prototype, IContextId context) {
            return prototypeName.equals(prototype) && (contextId == null || contextId.equals(context));
        }
    }

    private final List<Definition> definitions = new CopyOnWriteArrayList<>();

    /** Stand-in only: defines the custom field for objects of the prototype (context and type may be null for all). */
    public void defineCustomField(String prototypeName, IContextId contextId, String typeId, ICustomField field) {
        definitions.add(new Definition(prototypeName, contextId, typeId, field));
    }

    private static String typeId(Object type) {
        if (type instanceof IEnumOption) {
            return ((IEnumOption) type).getId();
        }
        return type == null ? null : type.toString();
    }

    @Override
    public ICustomField getCustomField(String fieldId, String prototypeName, IContextId contextId, Object type) {
        for (ICustomField field : getCustomFields(prototypeName, contextId, type)) {
            if (field.getId().equals(fieldId)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public Collection<ICustomField> getCustomFields(String prototypeName, IContextId contextId, Object type) {
        Map<String, ICustomField> result = new LinkedHashMap<>();
        for (ICustomField field : getDefinedCustomFields(prototypeName, contextId, null)) {
            result.put(field.getId(), field);
        }
        if (type != null) {
            for (ICustomField field : getDefinedCustomFields(prototypeName, contextId, type)) {
                result.put(field.getId(), field);
            }
        }
        return new ArrayList<>(result.values());
    }

    @Override
    public List<ICustomField> getDefinedCustomFields(String prototypeName, IContextId contextId, Object type) {
        String typeId = typeId(type);
        List<ICustomField> result = new ArrayList<>();
        for (Definition d : definitions) {
            if (d.matches(prototypeName, contextId) && Objects.equals(d.typeId, typeId)) {
                result.add(d.field);
            }
        }
        return result;
    }

    @Override
    public List<ICustomField> getAllCustomFields(String prototypeName, IContextId contextId) {
        List<ICustomField> result = new ArrayList<>();
        for (Definition d : definitions) {
            if (d.matches(prototypeName, contextId)) {
                result.add(d.field);
            }
        }
        return result;
    }

    @Override
    public boolean isCustomFieldDefined(String fieldId, String prototypeName, IContextId contextId, Object type) {
        return getCustomField(fieldId, prototypeName, contextId, type) != null;
    }

    @Override
    public Collection<String> getValidCustomFieldIds(IPObject object) {
        Object type = object.getValue("type");
        List<String> ids = new ArrayList<>();
        for (ICustomField field : getCustomFields(object.getPrototype().getName(), object.getContextId(), type)) {
            ids.add(field.getId());
        }
        return ids;
    }
}
