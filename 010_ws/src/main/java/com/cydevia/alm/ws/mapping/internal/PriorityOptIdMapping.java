/*
 * Specializes the enum option mapping for the "priority" enumeration, which ObjectMapping selects
 * by enumeration id. Values are published as PriorityOptionId with their own primitive type, while
 * the reverse direction is inherited, so ids still resolve to options through the context-bound
 * enumeration.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.ws.encoding.enumerations.PriorityOptionId;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

public class PriorityOptIdMapping extends EnumOptionIDMapping {
    /**
     * Hides the parent's static field of the same name; mapIType below is overridden so this one
     * is returned.
     */
    private static final IType resultType = TypeFactory.getInstance().getPrimitiveType(PriorityOptionId.class); 

    public PriorityOptIdMapping(IDataService dataService, IEnumType enumType) {
        super(dataService, enumType);
    }

    @Override
    public IType mapIType(IType subterraType) throws MappingException {
        return resultType;
    }

    /**
     * Expects IPriorityOpt values; a different option type would fail on the cast, and null stays
     * null.
     */
    @Override
    public Object mapValue(Object value) throws MappingException {
        if (value == null) {
            return null;
        }
        IPriorityOpt priority = (IPriorityOpt) value;
        return new PriorityOptionId(priority.getId());
    }
}
