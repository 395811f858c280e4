/*
 * Serves as the base for field collections of one persistent object: beyond the fixed accessors
 * passed to the superclass, it builds proxy fields for custom fields on demand. getCustomField
 * looks in a per-instance cache and otherwise creates a proxy chosen from the custom field's
 * declared type. Primitive types are chosen by their Java class name, struct types by their struct
 * type id, and lists only when their items are enums; enum and code types map directly. Ids that
 * are prototype keys become undefined fields, as do ids with no definition unless they hold a
 * string value. Subclasses supply the attachments field that rich-text and test-steps proxies
 * receive.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.server.api.model.attachment.ProxyAttachmentBasesField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionsField;
import com.cydevia.alm.server.api.model.features.ProxyFeatureSelectionField;
import com.cydevia.alm.server.api.model.ts.ProxyTestStepsField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.model.ICodeType;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProxyFieldsWithCustomFields<T extends IPObject> extends AbstractFields {

    /**
     * Every created proxy receives this same object and transaction.
     */
    @NotNull
    protected final T pObject;
    @NotNull
    protected final InternalReadOnlyTransaction transaction;

    /**
     * Created proxies by id, so repeated requests for an id return the same instance; a type that
     * throws UnsupportedOperationException leaves nothing cached.
     */
    @NotNull
    private final StrictMap<String, Field> customFields = new StrictMapImpl<>();


    protected ProxyFieldsWithCustomFields(@NotNull FieldAccessor[] fields, @NotNull T pObject,
            @NotNull InternalReadOnlyTransaction transaction) {
        super(fields);
        this.pObject = pObject;
        this.transaction = transaction;
    }


    @NotNull
    @Override
    protected StrictHashSet<String> customFieldIds() {
        // Ids come from the object's custom field list; the hash set drops any duplicates in that
        // list.
        return new StrictHashSet<>(pObject.getCustomFieldsList());
    }

    @NotNull
    protected final Field getCustomField(@NotNull String id) {
        // On a miss the proxy is created and stored, so a second call with the same id returns the
        // cached instance without re-inspecting the type.
        Field field = customFields.get(id);
        if (field == null) {
            field = createCustomField(id);
            customFields.put(id, field);
        }
        return field;
    }

    @NotNull
    private Field createCustomField(@NotNull String id) {
        // An id that is a regular prototype key is not treated as a custom field, so it yields an
        // UndefinedField even if a custom definition exists for it.
        if (pObject.getPrototype().isKeyDefined(id)) {
            return new UndefinedField(id);
        }
        com.cydevia.subterra.base.data.model.ICustomField fieldPrototype = pObject.getCustomFieldPrototype(id);
        // Without a custom field definition, the stored value decides the proxy instead of a
        // declared type.
        if (fieldPrototype == null) {
            return createUndefinedCustomField(id);
        }
        IType type = fieldPrototype.getType();
        if (type instanceof IPrimitiveType) {
            return createPrimitiveCustomField(id, (IPrimitiveType) type);
        } else if (type instanceof IEnumType) {
            return new ProxyEnumOptionField(id, pObject, pObject, transaction);
        } else if (type instanceof IStructType) {
            return createStructCustomField(id, (IStructType) type);
        } else if (type instanceof IListType) {
            return createListCustomField(id, (IListType) type);
        } else if (type instanceof ICodeType) {
            return new ProxyCodeField(id, pObject, transaction);
        }
        // Any other kind of type throws, naming the type's class.
        throw new UnsupportedOperationException("Unsupported field type: " + type.getClass());
    }

    @NotNull
    private Field createUndefinedCustomField(@NotNull String id) {
        // For example, an undefined id holding "abc" becomes a string field, while a null value or
        // a value of any other type gives an UndefinedField.
        Object value = pObject.getValue(id);
        if (value instanceof String) {
            return new ProxyStringField(id, pObject, transaction);
        }
        return new UndefinedField(id);
    }

    @NotNull
    private Field createPrimitiveCustomField(@NotNull String id, @NotNull IPrimitiveType type) {
        // The type is matched by fully qualified class name, for example "java.lang.Integer"
        // selects ProxyIntegerField. Text types are split further by subtype: "html" gives a
        // rich-text field wired to the attachments field, and any other subtype, including null,
        // gives plain text.
        String typeName = type.getTypeName();
        if (String.class.getName().equals(typeName)) {
            return new ProxyStringField(id, pObject, transaction);
        } else if (com.cydevia.core.util.types.Text.class.getName().equals(typeName)) {
            String subtype = type.getSubtype();
            if ("html".equals(subtype)) {
                return new ProxyRichTextField(id, pObject, transaction, getAttachmentsField());
            } else {
                return new ProxyPlainTextField(id, pObject, transaction);
            }
        } else if (DateOnly.class.getName().equals(typeName)) {
            return new ProxyDateOnlyField(id, pObject, transaction);
        } else if (Date.class.getName().equals(typeName)) {
            return new ProxyDateField(id, pObject, transaction);
        } else if (TimeOnly.class.getName().equals(typeName)) {
            return new ProxyTimeOnlyField(id, pObject, transaction);
        } else if (Boolean.class.getName().equals(typeName)) {
            return new ProxyBooleanField(id, pObject, transaction);
        } else if (DurationTime.class.getName().equals(typeName)) {
            return new ProxyDurationField(id, pObject, transaction);
        } else if (Float.class.getName().equals(typeName)) {
            return new ProxyFloatField(id, pObject, transaction);
        } else if (Integer.class.getName().equals(typeName)) {
            return new ProxyIntegerField(id, pObject, transaction);
        } else if (Long.class.getName().equals(typeName)) {
            return new ProxyLongField(id, pObject, transaction);
        } else if (Currency.class.getName().equals(typeName)) {
            return new ProxyCurrencyField(id, pObject, transaction);
        }
        // A type name matching none of the listed classes throws, naming that type name.
        throw new UnsupportedOperationException("Unsupported primitive field type: " + typeName);
    }

    /**
     * May return null; the value is passed unchanged to the rich-text and test-steps proxies.
     */
    @Nullable
    protected abstract ProxyAttachmentBasesField getAttachmentsField();

    @NotNull
    private Field createStructCustomField(@NotNull String id, @NotNull IStructType type) {
        // Struct kinds are told apart by struct type id. Both supported kinds cast pObject to
        // IWorkItem, so they require the object to be a work item.
        if (type.getStructTypeId().equals("TestSteps")) {
            return new ProxyTestStepsField(id, (IWorkItem) pObject, transaction, getAttachmentsField());
        } else if (type.getStructTypeId().equals("FeatureSelection")) {
            return new ProxyFeatureSelectionField(id, (IWorkItem) pObject, transaction);
        }
        throw new UnsupportedOperationException("Unsupported struct field type with item type : " + type.getStructTypeId());
    }

    @NotNull
    private Field createListCustomField(@NotNull String id, @NotNull IListType type) {
        // Only lists whose item type is an enum are supported; any other item type throws, naming
        // the item type's class.
        IType itemType = type.getItemType();
        if (itemType instanceof IEnumType) {
            return new ProxyEnumOptionsField(id, pObject, transaction);
        }
        throw new UnsupportedOperationException("Unsupported list field type with item type : " + itemType.getClass());
    }


}
