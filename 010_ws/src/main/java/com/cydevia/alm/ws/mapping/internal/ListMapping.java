/*
 * Maps list fields by applying an item mapping to each element, publishing a list type built from
 * the item's mapped type. On the way back, it edits the existing list in place rather than
 * returning a new one, reverse-mapping new items against the old items at the same position. The
 * name rule is supplied separately from the item mapping, so the list's field name does not come
 * from the item mapping.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.NameMappingRule;
import com.cydevia.platform.persistence.model.IChangeListener;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Mapping for lists, which maps the items individually
 * 
 * 
 */
public class ListMapping implements FieldMapping {
    /**
     * Filled on the first mapIType call and then reused.
     */
    private IType mappedType;
    private FieldMapping itemMapping;
    private NameMappingRule nameMappingRule;

    /**
     * For example, ObjectMapping passes an enum item mapping with the empty rule, and
     * ProjectIdListMapping passes a project id mapping with its own rule.
     */
    public ListMapping(FieldMapping itemMapping, NameMappingRule nameMappingRule) {
        this.itemMapping = itemMapping;
        this.nameMappingRule = nameMappingRule;
    }

    public NameMappingRule getNameMappingRule() {
        return nameMappingRule;
    }

    /**
     * The type built from the first argument is cached, so later calls return it regardless of the
     * type passed in.
     */
    public IType mapIType(IType subterraType) throws MappingException {
        if (mappedType == null) {
            IListType listType = (IListType) subterraType;
            mappedType = TypeFactory.getInstance().getListType("", itemMapping.mapIType(listType.getItemType()));
        }
        return mappedType;
    }

    /**
     * Returns a new ArrayList in the collection's iteration order; the source collection is left
     * untouched and null stays null.
     */
    public Object mapValue(Object value) throws MappingException {
        if (value == null) {
            return null;
        }
        Collection collection = (Collection) value;
        Collection result = new ArrayList(collection.size());
        for (Iterator iter = collection.iterator(); iter.hasNext();) {
            result.add(itemMapping.mapValue(iter.next()));
        }
        return result;
    }

    /**
     * Example: old [a, b, c] and new [x, y] reverse-map x against a and y against b, replace an
     * item only where the result differs, then remove c; new [x, y, z] against old [a] also
     * appends the reverse of y and z with a null old value.
     */
    public Object reverseMapping(Object newValue, Object oldValue) throws MappingException {
        List oldList = ((List) oldValue);
        List newList = ((List) newValue);
        if (newList != null) {
            //lists are edited in place
            ListIterator newIter = newList.listIterator();
            ListIterator oldIter = oldList.listIterator();

            while (oldIter.hasNext()) {
                if (newIter.hasNext()) {
                    Object oldItemValue = oldIter.next();
                    Object newItemValue = itemMapping.reverseMapping(newIter.next(), oldItemValue);
                    // Only in-place replacements call markChanged on a list implementing
                    // IChangeListener; removals and appends below rely on the list's own remove
                    // and add.
                    if (!oldItemValue.equals(newItemValue)) {
                        oldIter.set(newItemValue);
                        if (oldList instanceof IChangeListener) {
                            IChangeListener changeListener = (IChangeListener) oldList;
                            changeListener.markChanged();
                        }
                    }
                } else { //remove remaining old links
                    while (oldIter.hasNext()) {
                        oldIter.next();
                        oldIter.remove();
                    }
                    break;
                }
            }

            //add remaining new links
            while (newIter.hasNext()) {
                oldList.add(itemMapping.reverseMapping(newIter.next(), null));
            }

            return oldList;
        } else {
            // A null new list means "no items": the old list is emptied and still returned, so
            // callers keep the same list object.
            oldList.clear();
            return oldList;
        }
    }
}
