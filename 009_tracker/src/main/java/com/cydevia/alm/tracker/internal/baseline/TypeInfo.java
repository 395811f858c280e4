/*
 * Serializable summary of how one type changed: created and deleted objects are kept as raw data
 * objects, while the set of modified diffs is kept as given. At construction each created or
 * deleted object is resolved through the data service, and unresolvable ones are dropped. The
 * getters wrap the stored data in a WrappingList inside a PObjectList, and each element is turned
 * back into a live object only when it is read. The data service is static, looked up once, and
 * shared by every instance and by WrappingList.
 */
package com.cydevia.alm.tracker.internal.baseline;

import com.cydevia.alm.tracker.model.ITypeInfo;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TypeInfo implements ITypeInfo, Serializable {

    private static final long serialVersionUID = 893925569137844887L;

    private static transient IDataService dataService;
    private final List created;
    private final List deleted;
    private final Set modified;

    static IDataService getDataService() {
        if (dataService == null) {
            dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        }

        return dataService;
    }

    /**
     * Example: a created set of three objects, one of which cannot be resolved, gives a created
     * list of two data objects.
     */
    public TypeInfo(Set created, Set deleted, Set modified) {
        this.created = extractData(created);
        this.deleted = extractData(deleted);
        this.modified = modified;
    }

    /**
     * Each element must be a PObject. It is resolved first, because only resolvable objects have
     * their data copied into the result.
     */
    private List extractData(Set objects) {
        List result = new LinkedList();
        Iterator iterator = objects.iterator();
        while (iterator.hasNext()) {
            PObject object = (PObject) iterator.next();
            getDataService().resolve(object);
            if (!object.isUnresolvable()) {
                result.add(object.getData());
            }
        }

        return result;
    }

    public IPObjectList getCreatedObjects() {
        return (IPObjectList) new PObjectList(getDataService(), new WrappingList(created));
    }

    public IPObjectList getDeletedObjects() {
        return (IPObjectList) new PObjectList(getDataService(), new WrappingList(deleted));
    }

    public Set getModifiedDiffs() {
        return modified;
    }

    /**
     * Read-only list view over stored data objects. Every get or next call creates a fresh
     * instance from the data service and attaches the stored data, and none of the results are
     * cached.
     */
    static class WrappingList extends AbstractList {
        private final List daos;

        WrappingList(List daos) {
            super();
            this.daos = daos;
        }

        @Override
        public int size() {
            return daos.size();
        }

        @Override
        public Iterator iterator() {
            final Iterator daoIterator = daos.iterator();
            return new Iterator() {
                @Override
                public void remove() {
                    //noinspection ProhibitedExceptionThrown
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean hasNext() {
                    return daoIterator.hasNext();
                }

                @Override
                public Object next() {
                    return resolvePObject((IDataObject) daoIterator.next());
                }
            };
        }

        @Override
        public Object get(int index) {
            IDataObject next = (IDataObject) daos.get(index);
            return resolvePObject(next);
        }

        final PObject resolvePObject(IDataObject dao) {
            PObject pobject = (PObject) getDataService().getInstance(dao.getId());
            pobject.setDao(dao);
            return pobject;
        }
    }

}
