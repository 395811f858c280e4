/*
 * Publishes a persistent object as its SubterraURI and resolves a URI back into the object through
 * the data service. The published field name comes from UriNameRule. The data service is looked up
 * only when the first reverse mapping happens, so the forward direction does not depend on it.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.NameMappingRule;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

/**
 * A Mapping object, which maps a pobject to an uri.
 * 
 *
 */
public class PObjectUriMapping implements FieldMapping {
    private static final IType resultType = TypeFactory.getInstance().getPrimitiveType(SubterraURI.class);
    /**
     * Each instance has its own name rule object; ObjectMapping reads it through
     * getNameMappingRule when the field is registered.
     */
    public NameMappingRule nameRule = new UriNameRule();

    private IDataService dataService;

    public NameMappingRule getNameMappingRule() {
        return nameRule;
    }

    public IType mapIType(IType subterraType) throws MappingException {
        return resultType;
    }

    /**
     * Only IPObject values are accepted; any other type raises a MappingException naming the class
     * that was found.
     */
    public Object mapValue(Object value) throws MappingException {
        if (value instanceof IPObject) {
            IPObject pobject = (IPObject) value;
            return pobject.getUri();
        } else {
            throw new MappingException("Invalid mapping: Expected  " + IPObject.class + ", but found "
                    + value.getClass());
        }
    }

    /**
     * Looked up once from the platform and cached in the field for later calls.
     */
    private IDataService getDataService() {
        if (dataService == null) {
            dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        }
        return dataService;
    }

    /**
     * Null stays null; a URI is turned back into the object through the data service's
     * getInstance, and any other type raises a MappingException.
     */
    public Object reverseMapping(Object newValue, Object oldValue) throws MappingException {
        if (newValue == null) {
            return null;
        }
        if (newValue instanceof SubterraURI) {
            return getDataService().getInstance((SubterraURI) newValue);
        } else {
            throw new MappingException("Invalid mapping: Expected  " + SubterraURI.class + ", but found "
                    + newValue.getClass());
        }
    }
}
