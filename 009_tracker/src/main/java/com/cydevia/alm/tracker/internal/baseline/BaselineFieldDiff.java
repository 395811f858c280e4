/*
 * Holds one field's change between two object revisions in a serializable form. The constructor
 * turns the before and after values, or the added and removed items for collection fields, into
 * plain data through ValueHelper. The getters turn that data back into typed values against the
 * object of the owning IModificationDiff. The owner is transient, so setOwner must be called
 * before any value getter, including after deserialization.
 */
package com.cydevia.alm.tracker.internal.baseline;

import com.cydevia.alm.tracker.model.IModificationDiff;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.ValueHelper;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class BaselineFieldDiff implements IFieldDiff, Serializable {

    private static final long serialVersionUID = -537663053035836248L;

    /**
     * Filled lazily from the platform by getDataService on first use and then shared by all
     * instances; only extractData needs it.
     */
    private static transient IDataService dataService;

    static IDataService getDataService() {
        if (dataService == null) {
            dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        }
        return dataService;
    }

    /**
     * Supplies the object that stored data is wrapped against; while unset, getPObject logs an
     * error and the value getters yield null.
     */
    private transient IModificationDiff owner;
    private final boolean collection;
    private final String fieldName;
    private final IType fieldType;
    /**
     * For collection fields this holds the unwrapped added items, otherwise the unwrapped before
     * value.
     */
    private final Object value01;
    /**
     * For collection fields this holds the unwrapped removed items, otherwise the unwrapped after
     * value.
     */
    private final Object value02;
    private final boolean custom;

    public BaselineFieldDiff(IPObject object, IFieldDiff fieldDiff) {
        assert fieldDiff != null;
        final IPrototype prototype = object.getPrototype();
        fieldName = fieldDiff.getFieldName();
        // A field that is not declared as a key of the prototype counts as a custom field, which
        // selects the custom-field type lookup here and the custom-field variants of ValueHelper
        // later.
        custom = !prototype.isKeyDefined(fieldName);
        collection = fieldDiff.isCollection();
        final IType type = !custom ? prototype.getKeyType(fieldName) : object.getCustomFieldPrototype(fieldName).getType();
        if (collection) {
            // For collections the item type is kept, because data is unwrapped and wrapped one
            // element at a time.
            fieldType = ((IListType) type).getItemType();
            value01 = extractData(fieldDiff.getAdded());
            // Only the first element is checked for Serializable, and only when assertions are
            // enabled.
            assert (((Collection) value01).isEmpty() || ((Collection) value01).iterator()
                    .next() instanceof Serializable) : "Field: " + fieldName;

            value02 = extractData(fieldDiff.getRemoved());
            assert (((Collection) value02).isEmpty() || ((Collection) value02).iterator()
                    .next() instanceof Serializable) : "Field: " + fieldName;
        } else {
            fieldType = type;
            value01 = extractData(fieldDiff.getBefore());
            assert value01 == null || value01 instanceof Serializable : "Field: " + fieldName;
            value02 = extractData(fieldDiff.getAfter());
            assert value02 == null || value02 instanceof Serializable : "Field: " + fieldName;
        }
    }

    protected void setOwner(IModificationDiff modificationDiff) {
        owner = modificationDiff;
    }

    private IPObject getPObject() {
        if (owner == null) {
            Logger.getLogger(this)
                    .error("INTERNAL ERROR: modificationDiff is not set - trying to recover - field '" + fieldName + "' will be ignored in baseline comparison");
            return null;
        }
        return owner.getObject();
    }

    @Override
    public Collection getAdded() {
        // Each stored item is wrapped separately; with no owner set, the result keeps the stored
        // size but holds only nulls, so two added items come back as [null, null].
        return createTypedCollection((Collection) value01);
    }

    @Override
    public Object getAfter() {
        return createTypedObject(value02);
    }

    @Override
    public Object getBefore() {
        return createTypedObject(value01);
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public Collection getRemoved() {
        return createTypedCollection((Collection) value02);
    }

    private Object createTypedObject(Object data) {
        IPObject pobject = getPObject();
        if (pobject == null) {
            return null;
        }
        return custom ? ValueHelper.wrapCustomField(pobject, null, fieldType, data) : ValueHelper.wrap(pobject, null,
                fieldType, data);
    }

    private Collection createTypedCollection(Collection data) {
        Collection result = new ArrayList(data.size());
        final Iterator iterator = data.iterator();
        while (iterator.hasNext()) {
            final Object object = createTypedObject(iterator.next());
            result.add(object);
        }
        return result;
    }

    /**
     * Custom fields use the custom-field unwrap; both paths go through the shared data service
     * from getDataService.
     */
    private Object extractData(Object object) {
        return custom ? ValueHelper.unwrapCustomField(getDataService(), fieldType, object) : ValueHelper.unwrap(
                getDataService(), fieldType, object);
    }

    private Collection extractData(Collection objects) {
        Collection result = new ArrayList(objects.size());
        final Iterator iterator = objects.iterator();
        while (iterator.hasNext()) {
            final Object object = extractData(iterator.next());
            result.add(object);
        }
        return result;
    }

    @Override
    public boolean isCollection() {
        return collection;
    }

}
