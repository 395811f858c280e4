// Stand-in for the host's service of custom field definitions per object type and context.
package com.cydevia.platform.persistence;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import java.util.Collection;
import java.util.List;
import com.cydevia.platform.persistence.model.IPObject;

public interface ICustomFieldsService {

    /** The custom field with the id defined for objects of the prototype of the given type (null: for all types) in the context, or null. */
    ICustomField getCustomField(String fieldId, String prototypeName, IContextId contextId, Object type);

    /** The custom fields that objects of the type (null: of no particular type) have in the context. */
    Collection<ICustomField> getCustomFields(String prototypeName, IContextId contextId, Object type);

    /** The custom fields defined for exactly the type (null: the ones for all types) in the context. */
    List<ICustomField> getDefinedCustomFields(String prototypeName, IContextId contextId, Object type);

    /** The custom fields of all types in the context. */
    List<ICustomField> getAllCustomFields(String prototypeName, IContextId contextId);

    boolean isCustomFieldDefined(String fieldId, String prototypeName, IContextId contextId, Object type);

    /** The ids of the custom fields that the object has (by its prototype, context and type). */
    Collection<String> getValidCustomFieldIds(IPObject object);

    /** The plain value types that custom fields of objects of the prototype may have (enumerations are named by "enum:<id>"). */
    Collection<ICustomFieldType> getCustomFieldTypesFor(String prototypeName);
}
