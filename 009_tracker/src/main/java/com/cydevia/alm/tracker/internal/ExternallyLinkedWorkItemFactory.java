/*
 * Supplies the persistence layer with ExternallyLinkedWorkItemStruct instances: it keeps the
 * inherited factory behaviour and overrides only createStructure, so each structure built through
 * this factory gets that concrete class.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.ExternallyLinkedWorkItemStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class ExternallyLinkedWorkItemFactory extends DefaultStructureFactory {

    @Override
    public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        return new ExternallyLinkedWorkItemStruct(pobject, prototype,readOnly, data);
    }
}
