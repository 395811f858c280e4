/*
 * Builds the in-memory structure for build event data: the persistence layer hands over a
 * structure type, and the factory picks BuildEvents or BuildEvent by that type's id.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class BuildEventsFactory extends DefaultStructureFactory {

    @Override
    public IStructure createStructure(IPObject pObject, IStructType struct, boolean isProxy, Map values) {
        // Putting the constant first means a null type id does not throw here. It falls through
        // both checks to the IllegalArgumentException, whose message then reads "Unknown structure
        // null".
        if ("BuildEvents".equals(struct.getStructTypeId())) {
            return new BuildEvents(pObject, struct, isProxy, values);
        }
        if ("BuildEvent".equals(struct.getStructTypeId())) {
            return new BuildEvent(pObject, struct, isProxy, values);
        } else {
            throw new IllegalArgumentException("Unknown structure " + struct.getStructTypeId());
        }
    }
}
