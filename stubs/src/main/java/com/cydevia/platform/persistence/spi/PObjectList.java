// Stand-in for the host's list of persistent objects (an unmodifiable list where it wraps one).
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.ArrayList;
import java.util.List;
import com.cydevia.subterra.base.SubterraURI;

public class PObjectList<T extends IPObject> extends ArrayList<T> implements IPObjectList<T> {

    private static final long serialVersionUID = 1L;

    private final transient IDataService dataService;
    private boolean readOnly;

    public PObjectList(IDataService dataService, List<T> objects) {
        super(objects);
        this.dataService = dataService;
    }

    @Override
    public IDataService getDataService() {
        return dataService;
    }

    @Override
    public List<SubterraURI> getUrisList() {
        List<SubterraURI> uris = new ArrayList<>(size());
        for (T object : this) {
            uris.add(object.getUri());
        }
        return uris;
    }

    /** With readOnly, the list refuses changes. */
    public PObjectList(IDataService dataService, List<T> objects, boolean readOnly) {
        this(dataService, objects);
        this.readOnly = readOnly;
    }

    public static <T extends IPObject> PObjectList<T> getEmptyReadOnlyList(IDataService dataService) {
        return new PObjectList<>(dataService, new ArrayList<T>(), true);
    }

    private void checkWritable() {
        if (readOnly) {
            throw new UnsupportedOperationException("The list is read-only");
        }
    }

    @Override
    public boolean add(T object) {
        checkWritable();
        return super.add(object);
    }

    @Override
    public void add(int index, T object) {
        checkWritable();
        super.add(index, object);
    }

    @Override
    public boolean addAll(java.util.Collection<? extends T> objects) {
        checkWritable();
        return super.addAll(objects);
    }

    @Override
    public T remove(int index) {
        checkWritable();
        return super.remove(index);
    }

    @Override
    public boolean remove(Object object) {
        checkWritable();
        return super.remove(object);
    }

    @Override
    public T set(int index, T object) {
        checkWritable();
        return super.set(index, object);
    }

    @Override
    public void clear() {
        checkWritable();
        super.clear();
    }

    @Override
    public void resolveAll() {
        for (T object : this) {
            object.resolve();
        }
    }
}
