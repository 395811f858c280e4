package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ILinkedRevisionStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

/**
 * Structure view of a revision linked to a work item, with its repository and log message.
 */
public class LinkedRevisionStruct extends Structure implements ILinkedRevisionStruct {

    public LinkedRevisionStruct(IPObject pobject, IStructType prototype, boolean readOnly, @SuppressWarnings("rawtypes") Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public String getRevision() {
        // The stored value must be a String, or the cast fails.
        return (String) getValue(KEY_REVISION);
    }

    @Override
    public String getMessage() {
        return (String) getValue(KEY_MESSAGE);
    }

    @Override
    public String getRepositoryName() {
        return (String) getValue(KEY_REPOSITORY_NAME);
    }

    @Override
    public boolean isRemoved() {
        // Only a stored Boolean.TRUE counts; a missing value reads as not removed.
        return Boolean.TRUE.equals(getValue(KEY_REMOVED));
    }
}
