/*
 * Publishes a project as its id string, with the field renamed by IdNameRule when this mapping is
 * registered directly. Reverse mapping is not supported, so fields using it are one-way.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.NameMappingRule;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

public class ProjectIdMapping implements FieldMapping {
    
    /**
     * When wrapped in ProjectIdListMapping this rule is not consulted, because the list reports
     * its own rule.
     */
    private NameMappingRule nameMapping = new IdNameRule();
    
    private static final IType resultType = TypeFactory.getInstance().getPrimitiveType(String.class);
    
    public NameMappingRule getNameMappingRule() {
        return nameMapping;
    }

    public IType mapIType(IType subterraType) throws MappingException {
        return resultType;
    }

    /**
     * Only IProject values are accepted; anything else raises a MappingException naming the class
     * that was found.
     */
    public Object mapValue(Object value) throws MappingException {
        if (value instanceof IProject) {
            IProject project = (IProject) value;
            return project.getId();
        } else {
            throw new MappingException("Invaslid mapping: Expected  " + IProject.class + ", but found "
                + value.getClass());
        }
    }

    /**
     * Always throws, so any write-back through this mapping fails.
     */
    public Object reverseMapping(Object newValue, Object oldValue) throws MappingException
    {
        //not supported
        throw new UnsupportedOperationException();
    }
    

}
