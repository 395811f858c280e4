// Stand-in for the host's prototype of persistent objects (e.g. "User", "Project").
package com.cydevia.platform.persistence.model;

import com.cydevia.subterra.base.data.model.IType;

import java.util.Collection;

public interface IPrototype {

    String getName();

    /** The names of the prototype's fields. */
    Collection<String> getKeyNames();

    /** The type of the field, or null for an unknown one. */
    IType getKeyType(String key);

    boolean isKeyDefined(String key);

    /** The name shown to users. */
    String getLabel();

    /** The first value of the annotation of the prototype, or null. */
    String getAnnotationValue(String name);

    /** The values of the annotation of the prototype (empty for none). */
    Collection<String> getAnnotationValues(String name);

    /** The URI of the prototype (as the data prototype's id). */
    com.cydevia.subterra.base.SubterraURI getUri();

    /** Whether objects of the prototype may hold custom fields; in the stand-in, where the start registered the annotation "allowsCustomFields" as "true". */
    default boolean allowsCustomFields() {
        return "true".equals(getAnnotationValue("allowsCustomFields"));
    }

    /** Whether the field may not be set by clients; in the stand-in, where the start registered the key under the annotation "readOnlyKey". */
    default boolean isKeyReadOnly(String key) {
        return getAnnotationValues("readOnlyKey").contains(key);
    }

    /** Whether the field must hold a value; in the stand-in, where the start registered the key under the annotation "requiredKey". */
    default boolean isKeyRequired(String key) {
        return getAnnotationValues("requiredKey").contains(key);
    }

    /** The custom field of objects of the prototype defined for all contexts, or null where there is none. */
    default com.cydevia.subterra.base.data.model.ICustomField getCustomFieldPrototype(String key) {
        com.cydevia.platform.persistence.IDataService dataService = com.cydevia.platform.core.PlatformContext.getPlatform()
                .lookupService(com.cydevia.platform.persistence.IDataService.class);
        for (com.cydevia.subterra.base.data.model.ICustomField field : dataService.getCustomFieldsService().getAllCustomFields(getName(), null)) {
            if (field.getId().equals(key)) {
                return field;
            }
        }
        return null;
    }
}
