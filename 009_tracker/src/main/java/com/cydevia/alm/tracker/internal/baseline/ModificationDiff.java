/*
 * Serializable record of one changed object and its field changes. At construction it keeps the
 * object's raw data object and wraps each field diff in a BaselineFieldDiff bound to that object.
 * getObject rebuilds a live object by asking the data service for an instance with the stored id
 * and attaching the stored data to it. The data service is transient and is looked up from the
 * platform on first use, which also covers instances read back from serialization.
 */
package com.cydevia.alm.tracker.internal.baseline;

import com.cydevia.alm.tracker.model.IModificationDiff;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.io.Serializable;

public class ModificationDiff implements IModificationDiff, Serializable {
    private static final long serialVersionUID = 4324477815153032020L;

    private final IDataObject dao;
    private final IFieldDiff[] diffs;
    private transient IDataService dataService;

    /**
     * The object must be a PObject, because its raw data is read through that class.
     */
    public ModificationDiff(IPObject object, IFieldDiff[] diffs) {
        dao = ((PObject) object).getData();
        this.diffs = modifyDiffs(object, diffs);
    }

    /**
     * Builds a new array of the same length, so the caller's array is not changed.
     */
    private IFieldDiff[] modifyDiffs(IPObject object, IFieldDiff[] original) {
        IFieldDiff[] converted = new IFieldDiff[original.length];
        for (int i = 0; i < original.length; i++) {
            IFieldDiff fieldDiff = original[i];
            converted[i] = new BaselineFieldDiff(object, fieldDiff);
        }

        return converted;
    }

    @Override
    public IPObject getObject() {
        PObject pobject = (PObject) getDataService().getInstance(dao.getId());
        pobject.setDao(dao);

        return pobject;
    }

    private IDataService getDataService() {
        if (dataService == null) {
            dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        }

        return dataService;
    }

    @Override
    public IFieldDiff[] getDeltas() {
        // Sets this instance as the owner of every BaselineFieldDiff on each call before the array
        // is returned.
        for (IFieldDiff fieldDiff : diffs) {
            if (fieldDiff instanceof BaselineFieldDiff) {
                BaselineFieldDiff baselineFieldDiff = (BaselineFieldDiff) fieldDiff;
                baselineFieldDiff.setOwner(this);
            }
        }
        return diffs;
    }
}
