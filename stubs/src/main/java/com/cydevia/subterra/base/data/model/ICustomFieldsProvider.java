// Stand-in for the host's custom field definitions as the persistence engine gives them.
package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface ICustomFieldsProvider {

    /** The key whose value selects the custom fields of objects of the prototype, or null. */
    String getControlField(String prototypeName);

    /** The custom field of objects of the prototype in the context with the control value, or null. */
    ICustomField getCustomField(String fieldId, String prototypeName, IContextId contextId, Object controlValue);
}
