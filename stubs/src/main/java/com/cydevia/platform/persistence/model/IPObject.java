// Stand-in for the host's persistent object: values by name, ids, save.
package com.cydevia.platform.persistence.model;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.location.ILocation;
import java.util.Collection;
import java.util.Set;

public interface IPObject extends IHasValues {

    IDataService getDataSvc();

    IPrototype getPrototype();

    /** Null until saved. */
    SubterraURI getUri();

    IObjectId getObjectId();

    IContextId getContextId();

    ILocalId getLocalId();

    Object getValue(String key);

    void setValue(String key, Object value);

    boolean isPersisted();

    /** True for a persisted id whose data does not exist. */
    boolean isUnresolvable();

    /** The revision a historical instance was read in (null for the head of an object and for new objects). */
    String getRevision();

    /** The revision of the object's last change. */
    String getLastRevision();

    void save();

    IPObjectPermissions can();

    /** A new, empty structure of the type that the field (key) holds (not yet set on the object). */
    default IStructure createStructureForKey(String key) {
        return getDataSvc().createStructureForKey(this, key, new java.util.HashMap());
    }

    /** Drops the values read so far; the next read loads them again. */
    void forget();

    /** Whether the values are read. */
    boolean isResolved();

    /** Reads the values now. */
    void resolve();

    /** Whether the object has changes that are not saved. */
    boolean isModified();

    /** Marks the object as changed. */
    void markChanged();

    /** The revision of the data the object holds. */
    String getDataRevision();

    Object getCustomField(String key);

    void setCustomField(String key, Object value);

    /** The definition of the object's custom field, or null. */
    ICustomField getCustomFieldPrototype(String key);

    /** The ids of the custom fields the object has. */
    Collection<String> getCustomFieldsList();

    /** The ids of values the object holds that are neither fields of its prototype nor its custom fields. */
    Collection<String> getIncompatibleCustomFieldsList();

    /** The type of the field or custom field, or null. */
    IType getFieldType(String key);

    String getFieldLabel(String key);

    /** The option with the id of the enumeration of the field. */
    IEnumOption getEnumerationOptionForField(String key, String optionId);

    /** Sets the field to the option with the id of its enumeration. */
    void setEnumerationValue(String key, String optionId);

    /** Where the object is kept in the repository, or null. */
    ILocation getLocation();

    /**
     * Copies the values to dest: the given keys (null: all fields), less the excluded ones; with copyCustomFields
     * also the custom fields dest has (the others are added to notCopiedCustomFields when given).
     */
    void copyTo(IPObject dest, Set<String> keys, Set<String> excludeKeys, boolean copyCustomFields,
            Set<String> notCopiedCustomFields, Set<String> convertedCopiedCustomFields);

    /** The object seen as the class (e.g. a project as a tracker project), or null. */
    Object adapt(Class adapterClass);

    /** Reads the object's values again from the stored data. */
    void update();

    /** The definition of a field the object holds a value of that its type no longer has: the custom field of that id defined for another type, or null. */
    default ICustomField getIncompatibleCustomFieldPrototype(String key) {
        for (ICustomField field : getDataSvc().getCustomFieldsService().getAllCustomFields(getPrototype().getName(), getContextId())) {
            if (field.getId().equals(key)) {
                return field;
            }
        }
        return null;
    }

    /** The value the object holds of a field its type no longer has. */
    default Object getIncompatibleCustomField(String key) {
        return getValue(key);
    }
}
