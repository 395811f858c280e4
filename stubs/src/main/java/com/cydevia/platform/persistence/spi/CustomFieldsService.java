// Stand-in for the host's custom field definitions: fields defined per prototype, context (null: every context) and object type (null: every type), and the fields of the configuration "CustomFieldsConfig.<prototype>" (custom-fields.xml, "<type>-custom-fields.xml") of the context and its parents.
package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldType;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.internal.customfields.CustomFieldsConfiguration;
import com.cydevia.platform.persistence.internal.customfields.ICustomFieldDefinition;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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

    /** The custom fields of the configuration file of the context (the merged plain files; with a type, the innermost "<type>-" file). */
    private static List<ICustomField> configuredFields(String prototypeName, IContextId contextId, String typeId) {
        List<ICustomField> result = new ArrayList<>();
        String configId = "CustomFieldsConfig." + prototypeName;
        IRepositoryConfigService configService;
        IContextService contextService;
        try {
            configService = PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
            contextService = PlatformContext.getPlatform().lookupService(IContextService.class);
        } catch (IllegalStateException e) {
            return result; // no repository configuration
        }
        if (contextId == null || !configService.isConfigurationDefined(configId)) {
            return result;
        }
        Object data = null;
        if (typeId == null) {
            data = configService.getReadConfiguration(configId, contextId).getData();
        } else {
            for (IContextId id = contextId; id != null && data == null; id = contextService.getParentContextId(id)) {
                data = configService.getConfigurationForUpdate(configId, typeId, id);
            }
        }
        if (data != null) {
            for (ICustomFieldDefinition definition : ((CustomFieldsConfiguration) data).getCustomFieldDefinitions()) {
                result.add(new ConfiguredField(definition, contextId));
            }
        }
        return result;
    }

    /** The type ids of the configuration file ("<type>-custom-fields.xml") of the context and its parents. */
    @SuppressWarnings("unchecked")
    private static Collection<String> configuredTypes(String prototypeName, IContextId contextId) {
        String configId = "CustomFieldsConfig." + prototypeName;
        try {
            IRepositoryConfigService configService = PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
            if (contextId != null && configService.isConfigurationDefined(configId)) {
                return (Collection<String>) configService.getExistingPrefixes(configId, contextId).getData();
            }
        } catch (IllegalStateException e) {
            // no repository configuration
        }
        return new ArrayList<>();
    }

    /** A field of a custom-fields.xml file; its type by the file's type id ("string", "integer", "enum:<id>" …). */
    private static final class ConfiguredField implements ICustomField {
        private final ICustomFieldDefinition definition;
        private final IType type;
        private final IContextId contextId;

        ConfiguredField(ICustomFieldDefinition definition, IContextId contextId) {
            this.definition = definition;
            this.contextId = contextId;
            this.type = type(definition.getType(), definition.isMulti());
        }

        private static IType type(String typeId, boolean multi) {
            TypeFactory types = TypeFactory.getInstance();
            if (typeId.startsWith("enum:")) {
                int bracket = typeId.indexOf('[');
                IType option = types.getEnumType(typeId.substring("enum:".length(), bracket == -1 ? typeId.length() : bracket));
                return multi ? types.getListType(typeId, option) : option;
            }
            if (typeId.startsWith("struct:")) {
                return types.getStructType(typeId.substring("struct:".length()));
            }
            switch (typeId) {
            case "string":
                return types.getPrimitiveType(String.class);
            case "text":
                return types.getPrimitiveType(Text.class, "text/plain");
            case "text/html":
                return types.getPrimitiveType(Text.class, "text/html");
            case "integer":
                return types.getPrimitiveType(Integer.class);
            case "float":
                return types.getPrimitiveType(Float.class);
            case "boolean":
                return types.getPrimitiveType(Boolean.class);
            case "date":
                return types.getPrimitiveType(DateOnly.class);
            case "date-time":
                return types.getPrimitiveType(Date.class);
            default:
                throw new IllegalArgumentException("Unknown custom field type " + typeId);
            }
        }

        @Override
        public String getId() {
            return definition.getId();
        }

        @Override
        public String getName() {
            return definition.getName();
        }

        @Override
        public IType getType() {
            return type;
        }

        @Override
        public boolean isRequired() {
            return definition.isRequired();
        }

        @Override
        public String getDescription() {
            return definition.getDescription();
        }

        @Override
        public String getDependsOn() {
            return definition.getDependsOn();
        }

        @Override
        public boolean isMulti() {
            return definition.isMulti();
        }

        /** The file's default: of an enumeration field the option of the context's enumeration, else the text. */
        @Override
        public Object getDefaultValue() {
            String value = definition.getDefaultValue();
            IType itemType = type instanceof IListType ? ((IListType) type).getItemType() : type;
            if (value == null || !(itemType instanceof IEnumType)) {
                return value;
            }
            IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
            return dataService.getEnumerationForEnumId((IEnumType) itemType, contextId).wrapOption(value);
        }
    }

    /** The plain types that ConfiguredField reads, with the names shown for them. */
    private static final String[][] PLAIN_TYPES = { { "string", "String" }, { "text", "Text" }, { "text/html", "Rich Text" },
            { "integer", "Integer" }, { "float", "Float" }, { "boolean", "Boolean" }, { "date", "Date" }, { "date-time", "Date Time" } };

    /** The same plain types for every prototype. */
    @Override
    public Collection<ICustomFieldType> getCustomFieldTypesFor(String prototypeName) {
        List<ICustomFieldType> result = new ArrayList<>();
        for (final String[] type : PLAIN_TYPES) {
            result.add(new ICustomFieldType() {
                @Override
                public String getName() {
                    return type[1];
                }

                @Override
                public String getTypeId() {
                    return type[0];
                }
            });
        }
        return result;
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
        result.addAll(configuredFields(prototypeName, contextId, typeId));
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
        result.addAll(configuredFields(prototypeName, contextId, null));
        for (String typeId : configuredTypes(prototypeName, contextId)) {
            result.addAll(configuredFields(prototypeName, contextId, typeId));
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
